/*
 * Calls a profiled column an identifier when every non-missing row holds a distinct value and
 * there are enough such rows. It then picks the kind from ColumnInfo's flags: text, consecutive
 * whole numbers, or other whole numbers.
 */
package com.valsafen.data.table;

/** Tells identifier columns: a distinct value in every row, so nothing to learn from. */
public final class RowIdentity {

    /** Fewer rows than this are too few to call a column an identifier. */
    static final int MIN_ROWS = 20;

    /** The kinds of identifier column. */
    public enum Kind {
        /** Whole numbers counting up by one, row after row. */
        ROW_NUMBER("rowNumber"),
        /** A different whole number in every row: a code or an id. */
        CODE("code"),
        /** A different text in every row, such as a name or a key. */
        TEXT("text");

        private final String key;

        Kind(String key) {
            this.key = key;
        }

        /** The name used in issue facts. */
        public String key() {
            return key;
        }
    }

    private RowIdentity() {
    }

    /** Whether a categorical column has a state per row: as many states as rows with a value. */
    public static boolean isStatePerRow(int states, int rows) {
        // 25 rows with 25 distinct values qualify; 19 of 19 do not, being under the minimum.
        return rows >= MIN_ROWS && states == rows;
    }

    /**
     * The kind of identifier a column is, or null when it is none. Numbers with fractions are
     * measurements, however many distinct values they have.
     */
    public static Kind of(ColumnInfo column) {
        // Missing rows are left out of the count, so a column with blanks is still an identifier
        // when every filled row differs.
        if (!isStatePerRow(column.getDistinctCount(), column.getTotalCount() - column.getMissingCount())) {
            return null;
        }
        if (!column.isNumeric()) return Kind.TEXT;
        if (!column.isWholeNumbers()) return null;
        return column.isRowNumbers() ? Kind.ROW_NUMBER : Kind.CODE;
    }
}

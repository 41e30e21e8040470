/*
 * Profiles each column of a CsvTable in one pass over its rows, treating blank cells as missing.
 * It records the counts, the distinct trimmed values and three nested numeric flags. A numeric
 * column with more distinct values than the state limit is continuous and keeps no state list;
 * every other column keeps its distinct values as states. RowIdentity reads the whole-number and
 * row-number flags to tell identifier columns.
 */
package com.valsafen.data.table;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A column's profile: its counts, its values, and whether it reads as numbers. */
public final class ColumnInfo {

    /**
     * A numeric column needs more distinct values than this to be continuous: one with 10 or
     * fewer is read as categories by default.
     */
    public static final int MAX_DISCRETE_STATES = 10;

    private final String name;
    private final int index;
    private final int totalCount;
    private final int missingCount;
    private final int distinctCount;
    private final List<String> states;
    private final boolean numeric;
    private final boolean wholeNumbers;
    private final boolean rowNumbers;

    private ColumnInfo(String name, int index, int totalCount, int missingCount, Set<String> distinct,
                       boolean numeric, boolean wholeNumbers, boolean rowNumbers) {
        this.name = name;
        this.index = index;
        this.totalCount = totalCount;
        this.missingCount = missingCount;
        this.distinctCount = distinct.size();
        this.numeric = numeric;
        // The flags nest whatever the caller passed: row numbers imply whole numbers, which imply
        // numeric.
        this.wholeNumbers = numeric && wholeNumbers;
        this.rowNumbers = numeric && wholeNumbers && rowNumbers;
        // isContinuous reads numeric and distinctCount, so both must be set before this line.
        this.states = isContinuous() ? null : new ArrayList<>(distinct);
    }

    /** The profile of every column of a table, blank cells being missing. */
    public static List<ColumnInfo> of(CsvTable table) {
        // Always uses the defaults, so marker text such as "n/a" counts as a value here.
        // StrayText, by contrast, takes its MissingValues from the caller.
        MissingValues missing = MissingValues.defaults();
        List<ColumnInfo> out = new ArrayList<>();
        for (int c = 0; c < table.columnCount(); c++) {
            Set<String> distinct = new LinkedHashSet<>();
            int absent = 0;
            boolean numeric = true;
            boolean whole = true;
            boolean consecutive = true;
            double offset = Double.NaN;
            for (int r = 0; r < table.rowCount(); r++) {
                String cell = table.cell(r, c);
                if (missing.isMissing(cell)) {
                    absent++;
                    continue;
                }
                distinct.add(cell.trim());
                // A cell that is not a finite number becomes NaN. That clears numeric, and it
                // clears whole too, because isInteger(NaN) is false.
                double x = JsCompat.isFiniteNumber(cell) ? JsCompat.toNumber(cell) : Double.NaN;
                numeric &= !Double.isNaN(x);
                whole &= JsCompat.isInteger(x);
                // A row number counts up by one a row: the same offset from the row's place throughout,
                // across blank rows too.
                if (Double.isNaN(offset)) offset = x - r;
                // The first value fixes the offset. Values 5, 6, 7 in rows 0, 1, 2 all give offset
                // 5. Values 5 and 7 in rows 0 and 1 give 7 - 1 = 6 for the second, which clears
                // the flag. A NaN value fails the comparison, since NaN equals nothing.
                consecutive &= x - r == offset;
            }
            // A column with no value at all has nothing to read as a number.
            out.add(new ColumnInfo(table.header(c), c, table.rowCount(), absent, distinct,
                    numeric && !distinct.isEmpty(), whole, consecutive));
        }
        return out;
    }

    /** The header. */
    public String getName() {
        return name;
    }

    /** The column's place in the table, from 0. */
    public int getIndex() {
        return index;
    }

    /** Every row, with a value or not. */
    public int getTotalCount() {
        return totalCount;
    }

    /** The rows with no value. */
    public int getMissingCount() {
        return missingCount;
    }

    /** The distinct values, trimmed, missing ones left out. */
    public int getDistinctCount() {
        return distinctCount;
    }

    /** The distinct values in order of first appearance, or null for a continuous column. */
    public List<String> getStates() {
        return states;
    }

    /** Whether every value reads as a finite number (JavaScript's reading). */
    public boolean isNumeric() {
        return numeric;
    }

    /** Numeric with more distinct values than {@link #MAX_DISCRETE_STATES}: a measurement. */
    public boolean isContinuous() {
        // Only numeric columns can be continuous; a text column keeps every value as a state
        // however many there are.
        return numeric && distinctCount > MAX_DISCRETE_STATES;
    }

    /** Numeric, every value a whole number. */
    boolean isWholeNumbers() {
        return wholeNumbers;
    }

    /** Whole numbers counting up by one a row. */
    boolean isRowNumbers() {
        return rowNumbers;
    }
}

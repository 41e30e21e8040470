/*
 * Checks how columns are profiled: which cells count as missing, how values are counted and read
 * as numbers, which columns look like row identifiers, and which few texts stand out in a numeric
 * column. Each case is built as a one-column table from a row-index function.
 */
package com.valsafen.data.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;

/** Column profiles, missing markers, identifier kinds and stray text. */
class ColumnRulesTest {

    /** One column of n rows, the values made by f. */
    private static CsvTable column(int n, IntFunction<String> f) {
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < n; r++) rows.add(Arrays.asList(f.apply(r)));
        return CsvTable.of(Arrays.asList("x"), rows);
    }

    private static ColumnInfo info(int n, IntFunction<String> f) {
        // ColumnInfo.of profiles every column, and these tables have only column x.
        return ColumnInfo.of(column(n, f)).get(0);
    }

    @Test
    void missingMarkersAreBlankUnlessNamed() {
        MissingValues defaults = MissingValues.defaults();
        // By default, whitespace-only text and null count as missing, but a written marker such as
        // "n/a" does not.
        assertTrue(defaults.isMissing(" \t"));
        assertTrue(defaults.isMissing(null));
        assertFalse(defaults.isMissing("n/a"));
        MissingValues marked = MissingValues.of(Arrays.asList(" n/a "));
        // Named markers are matched after trimming on both sides, and the match is case-sensitive.
        assertTrue(marked.isMissing("n/a "));
        assertFalse(marked.isMissing("N/A"));
    }

    @Test
    void profilesCountAndReadNumbers() {
        // Row 0 is blank, so it counts as missing. Rows 1 to 11 give r % 10, which is 1 to 9, then
        // 0, then 1: ten distinct values, each read as a number despite its spaces.
        ColumnInfo ten = info(12, r -> r == 0 ? " " : " " + r % 10 + " ");
        assertEquals(12, ten.getTotalCount());
        assertEquals(1, ten.getMissingCount());
        assertEquals(10, ten.getDistinctCount());
        assertTrue(ten.isNumeric());
        // Ten distinct values stay categorical; eleven make a measurement, with no state list.
        assertFalse(ten.isContinuous());
        // The states are trimmed, and "0" is not first, so they are sorted neither as numbers nor
        // as text.
        assertEquals("1", ten.getStates().get(0));
        // Eleven rows from 0.0 to 5.0 in steps of 0.5 give eleven distinct values.
        ColumnInfo eleven = info(11, r -> String.valueOf(r * 0.5));
        assertTrue(eleven.isContinuous());
        assertNull(eleven.getStates());
        // One text among numbers makes a column non-numeric, and so does a column with no values
        // at all.
        assertFalse(info(3, r -> r == 1 ? "a" : "1").isNumeric());
        assertFalse(info(3, r -> "").isNumeric());
    }

    @Test
    void identifierKinds() {
        assertEquals(RowIdentity.Kind.ROW_NUMBER, RowIdentity.of(info(25, r -> String.valueOf(r + 1))));
        // A blank row between is skipped; the count still goes up by one.
        assertEquals(RowIdentity.Kind.ROW_NUMBER, RowIdentity.of(info(25, r -> r == 5 ? "" : String.valueOf(r))));
        // Because 7 and 25 share no factor, (r * 7) % 25 + 100 covers 100 to 124 once each, but
        // out of order. Distinct whole numbers that do not count up by one are a code.
        assertEquals(RowIdentity.Kind.CODE, RowIdentity.of(info(25, r -> String.valueOf((r * 7) % 25 + 100))));
        assertEquals(RowIdentity.Kind.TEXT, RowIdentity.of(info(25, r -> "id" + r)));
        assertEquals("rowNumber", RowIdentity.Kind.ROW_NUMBER.key());
        // Fractions are measurements, a repeat is no identifier, and 19 rows are too few.
        assertNull(RowIdentity.of(info(25, r -> r + ".5")));
        // Row 3 repeats "id0", so the values are not distinct.
        assertNull(RowIdentity.of(info(25, r -> r == 3 ? "id0" : "id" + r)));
        assertNull(RowIdentity.of(info(19, r -> "id" + r)));
        // 20 of 20 passes as a state per row, while 19 of 20 does not.
        assertTrue(RowIdentity.isStatePerRow(20, 20));
        assertFalse(RowIdentity.isStatePerRow(19, 20));
    }

    @Test
    void strayTextIsTheFewTextsAmongNumbers() {
        // Rows 0 to 2 hold " ? ", row 3 holds "n/a", row 4 is blank, and rows 5 to 11 are seven
        // numbers.
        CsvTable t = column(12, r -> r < 3 ? " ? " : r == 3 ? "n/a" : r == 4 ? "" : String.valueOf(r));
        List<StrayText.Value> stray = StrayText.of(t, 0, MissingValues.defaults());
        // The blank row is missing and not stray, and "?" is trimmed and counted once per row.
        assertEquals(2, stray.size());
        assertEquals("?", stray.get(0).getValue());
        assertEquals(3, stray.get(0).getRows());
        assertEquals("n/a", StrayText.toJson(stray).getJSONObject(1).getString("value"));
        assertEquals(1, StrayText.toJson(stray).getJSONObject(1).getInt("rows"));
        // Naming "?" as a missing marker leaves "n/a" as the only stray text.
        assertEquals(1, StrayText.of(t, 0, MissingValues.of(Arrays.asList("?"))).size());
        // Four distinct texts, or as much text as numbers, make a text column.
        assertTrue(StrayText.of(column(12, r -> r < 4 ? "t" + r : "1"), 0, MissingValues.defaults()).isEmpty());
        // Two texts against two numbers is as much text as numbers, so nothing is stray.
        assertTrue(StrayText.of(column(4, r -> r < 2 ? "a" : "1"), 0, MissingValues.defaults()).isEmpty());
        assertTrue(StrayText.of(column(4, r -> "1"), 0, MissingValues.defaults()).isEmpty());
    }
}

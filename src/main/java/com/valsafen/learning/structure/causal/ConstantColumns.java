/*
 * Separates a string table's columns into those whose well-formed rows all share one non-blank
 * trimmed value and those that vary. split scans each column and records the constant ones in
 * header order. It returns the kept header with a lazy row view that picks out the kept cells.
 * When nothing is constant, the original header and rows come back unchanged.
 */
package com.valsafen.learning.structure.causal;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A table split into its single-valued columns and the rest. */
public final class ConstantColumns {

    /** The names of the columns that vary, in table order. */
    public final List<String> header;
    /** The rows restricted to the varying columns (a view over the source rows). */
    public final List<List<String>> rows;
    /** Each single-valued column by name, with its one (trimmed) value. */
    public final Map<String, String> constants;

    private ConstantColumns(List<String> header, List<List<String>> rows, Map<String, String> constants) {
        this.header = header;
        this.rows = rows;
        this.constants = constants;
    }

    /**
     * Splits off the columns whose cells all hold the same trimmed value. Rows of the wrong
     * width are passed on whole, so the reader that follows reports them.
     */
    public static ConstantColumns split(List<String> header, List<List<String>> rows) {
        int width = header.size();
        List<String> kept = new ArrayList<>();
        int[] keptAt = new int[width];
        int count = 0;
        Map<String, String> constants = new LinkedHashMap<>();
        for (int v = 0; v < width; v++) {
            String first = null;
            // A table with no rows has no constant column.
            boolean constant = !rows.isEmpty();
            for (List<String> row : rows) {
                // Rows of the wrong width are ignored when judging a column. A column is still
                // constant if every well-formed row agrees, even when some rows are malformed.
                if (row.size() != width) {
                    continue;
                }
                // A null cell counts as blank.
                String cell = row.get(v) == null ? "" : row.get(v).trim();
                if (first == null) {
                    first = cell;
                } else if (!first.equals(cell)) {
                    constant = false;
                    break;
                }
            }
            // A blank column is not a constant: it is missing data, which the reader reports.
            if (constant && first != null && !first.isEmpty()) {
                constants.put(header.get(v), first);
            } else {
                kept.add(header.get(v));
                keptAt[count++] = v;
            }
        }
        if (constants.isEmpty()) {
            return new ConstantColumns(header, rows, Collections.emptyMap());
        }
        int[] at = java.util.Arrays.copyOf(keptAt, count);
        // The view builds each row on demand as a new list, so later changes to the source rows
        // show through. Its cells are left untrimmed; only the recorded constants are trimmed.
        List<List<String>> projected = new AbstractList<List<String>>() {
            @Override
            public List<String> get(int index) {
                List<String> row = rows.get(index);
                if (row.size() != width) {
                    // A malformed row comes back whole, so it is wider than the kept header.
                    return row;
                }
                List<String> out = new ArrayList<>(at.length);
                for (int v : at) {
                    out.add(row.get(v));
                }
                return out;
            }

            @Override
            public int size() {
                return rows.size();
            }
        };
        return new ConstantColumns(kept, projected, Collections.unmodifiableMap(constants));
    }
}

/*
 * Reads CSV text with a single-pass quote-state machine into a header list and data-row lists, or
 * wraps lists given by the caller. Rows may be narrower or wider than the header. columnCount
 * follows the header, and cell reads any position past a row's end as blank, so readers such as
 * ColumnInfo can index every column of every row. selectColumns builds a new table from those
 * padded cells.
 */
package com.valsafen.data.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A CSV table: a header row and data rows of text cells, read with RFC 4180 quoting.
 */
public final class CsvTable {

    private final List<String> headers;
    private final List<List<String>> rows;

    private CsvTable(List<String> headers, List<List<String>> rows) {
        this.headers = headers;
        this.rows = rows;
    }

    /** A table over the given header and rows, which are kept as given. */
    public static CsvTable of(List<String> headers, List<List<String>> rows) {
        return new CsvTable(headers, rows);
    }

    /**
     * Parses CSV text: the first non-blank record is the header, and records whose cells are all
     * blank are skipped. Quoted fields may hold commas, line breaks and doubled quotes.
     */
    public static CsvTable parse(String text) {
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        int n = text.length();
        // Skipping a leading byte-order mark keeps it out of the first header.
        int i = text.startsWith("\uFEFF") ? 1 : 0;
        for (; i < n; i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch != '"') {
                    cell.append(ch);
                } else if (i + 1 < n && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else {
                    // A lone quote ends quoting but not the cell, so what follows joins the same
                    // cell: "ab"c reads as abc.
                    quoted = false;
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',') {
                record.add(cell.toString());
                cell.setLength(0);
            } else if (ch == '\n' || ch == '\r') {
                // CRLF counts as one line break, so Windows text yields no empty record between
                // lines; a lone CR also ends a record.
                if (ch == '\r' && i + 1 < n && text.charAt(i + 1) == '\n') i++;
                record.add(cell.toString());
                cell.setLength(0);
                addUnlessBlank(records, record);
                record = new ArrayList<>();
            } else {
                cell.append(ch);
            }
        }
        // Flushes the last record, since the text need not end with a line break. After a trailing
        // break this record is one empty cell, which addUnlessBlank drops.
        record.add(cell.toString());
        addUnlessBlank(records, record);
        // With no non-blank record, the table has neither header nor rows.
        if (records.isEmpty()) return new CsvTable(new ArrayList<>(), new ArrayList<>());
        // The data rows are copied out of the subList view, so the table does not hold the list
        // that also contains the header.
        return new CsvTable(records.get(0), new ArrayList<>(records.subList(1, records.size())));
    }

    private static void addUnlessBlank(List<List<String>> records, List<String> record) {
        for (String c : record) {
            // A record is kept once any cell has non-white text, so a line of only commas is
            // dropped.
            if (!c.trim().isEmpty()) {
                records.add(record);
                return;
            }
        }
    }

    /** The header row. */
    public List<String> headers() {
        return Collections.unmodifiableList(headers);
    }

    /** The header of column {@code c}. */
    public String header(int c) {
        return headers.get(c);
    }

    /** The number of data rows. */
    public int rowCount() {
        return rows.size();
    }

    /** The number of columns, as the header counts them. */
    public int columnCount() {
        return headers.size();
    }

    /** Data row {@code r} as read; it may be narrower or wider than the header. */
    public List<String> row(int r) {
        return Collections.unmodifiableList(rows.get(r));
    }

    /** The cell at data row {@code r}, column {@code c}; a cell past the row's end is blank. */
    public String cell(int r, int c) {
        List<String> row = rows.get(r);
        // A null cell can only come from a table built by of; it also reads as blank.
        String v = c < row.size() ? row.get(c) : null;
        return v == null ? "" : v;
    }

    /** A table of only the given columns, in the given order. */
    public CsvTable selectColumns(int[] columns) {
        List<String> h = new ArrayList<>(columns.length);
        for (int c : columns) h.add(headers.get(c));
        List<List<String>> out = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            List<String> row = new ArrayList<>(columns.length);
            for (int c : columns) row.add(cell(r, c));
            out.add(row);
        }
        return new CsvTable(h, out);
    }
}

/*
 * Builds the CSV text in one StringBuilder and encodes it as UTF-8 once at the end; whether to
 * quote is decided separately for each cell.
 */
package com.valsafen.api.util;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Writes rows as CSV text (RFC 4180 quoting), one line per row. */
public final class CsvWriter {

    private CsvWriter() {
    }

    /**
     * The rows as UTF-8 CSV. A cell holding the separator, a quote or a line break is quoted,
     * its quotes doubled; null is an empty cell, and an empty row an empty line.
     */
    public static byte[] toBytes(List<? extends List<?>> rows, String separator) {
        StringBuilder out = new StringBuilder();
        for (List<?> row : rows) {
            for (int c = 0; c < row.size(); c++) {
                if (c > 0) out.append(separator);
                Object cell = row.get(c);
                String text = cell == null ? "" : cell.toString();
                // Example: with separator ",", the cell say "hi" is written as "say ""hi""", while
                // a cell of letters and digits alone is written bare.
                if (text.contains(separator) || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0
                        || text.indexOf('\r') >= 0) {
                    text = '"' + text.replace("\"", "\"\"") + '"';
                }
                out.append(text);
            }
            // Every row ends with a line feed, the last one included, and rows of different
            // lengths are written as they are.
            out.append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }
}

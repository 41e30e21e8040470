/*
 * Finds the non-numeric texts of a column in one pass. It counts the finite-number cells and each
 * distinct trimmed text, skipping cells the caller's MissingValues marks as missing. The texts are
 * reported only when there are few of them and they are on fewer rows than numbers, sorted by row
 * count. toJson turns them into a JSON array.
 */
package com.valsafen.data.table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The few text values in an otherwise numeric column, which make it read as categories. */
public final class StrayText {

    /** More distinct texts than this make a text column, not a numeric one with strays. */
    static final int MAX_VALUES = 3;

    /** One stray text and the rows holding it. */
    public static final class Value {
        private final String value;
        private final int rows;

        Value(String value, int rows) {
            this.value = value;
            this.rows = rows;
        }

        /** The text, trimmed. */
        public String getValue() {
            return value;
        }

        /** The rows holding it. */
        public int getRows() {
            return rows;
        }
    }

    private StrayText() {
    }

    /**
     * The stray texts of a column, most rows first, or none when the column is numbers
     * throughout, or when text is not the exception: more than {@link #MAX_VALUES} distinct
     * texts, or as many rows of text as of numbers.
     */
    public static List<Value> of(CsvTable table, int column, MissingValues missing) {
        Map<String, Integer> texts = new LinkedHashMap<>();
        int numbers = 0;
        int textRows = 0;
        for (int r = 0; r < table.rowCount(); r++) {
            String cell = table.cell(r, column);
            if (missing.isMissing(cell)) continue;
            if (JsCompat.isFiniteNumber(cell)) {
                numbers++;
            } else {
                texts.merge(cell.trim(), 1, Integer::sum);
                textRows++;
            }
        }
        List<Value> out = new ArrayList<>();
        // 90 number rows with "?" on 4 rows and "-" on 2 give two values. 3 number rows with 3
        // text rows give none, since text must be on fewer rows than numbers.
        if (texts.size() > MAX_VALUES || textRows >= numbers) return out;
        texts.forEach((v, n) -> out.add(new Value(v, n)));
        // Stable, so texts on as many rows keep the order they first appear in.
        out.sort((a, b) -> b.rows - a.rows);
        return out;
    }

    /** The values as [{"value", "rows"}]. */
    public static JSONArray toJson(List<Value> values) {
        JSONArray out = new JSONArray();
        for (Value v : values) out.put(new JSONObject().put("value", v.value).put("rows", v.rows));
        return out;
    }
}

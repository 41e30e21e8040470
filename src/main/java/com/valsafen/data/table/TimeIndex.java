/*
 * Turns a column of text values into sortable numeric keys by trying a fixed list of parsing
 * families in order, then judges whether the column can serve as an ordered index and how evenly
 * it is spaced. read() trims and lowercases every value, asks each Family to parse all of them
 * into Raw fields, and lets the first family whose resolve() succeeds build a Reading with one key
 * per row, plus LocalDateTime values for dates. groups() and seriesIds() split rows into series by
 * an optional key column. duplicates(), candidate() and steps() then work on each series
 * separately. steps() picks a Measure suited to the data, takes the most common positive
 * difference as the step, and counts missing and uneven spacings against it.
 */
package com.valsafen.data.table;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Recognises time-index columns (dates, times, years and plain numbers),
 * resolves each column as a whole sequence, and reports the step between
 * consecutive values per series.
 */
public final class TimeIndex {

    /** Formats a value can carry. isDate() tells dates/times from plain numbers. */
    public enum Format {
        /**
         * Constants of this enum are labels only; which one a Reading gets is decided by the
         * Family that resolves the column, and isDate() decides whether Measure works on times or
         * on plain numbers.
         */
        NUMBER("number", false),
        YEAR("year", false),
        COMPACT_DATE("compactDate", true),
        ISO_DATE("isoDate", true),
        ISO_DATE_TIME("isoDateTime", true),
        YEAR_MONTH("yearMonth", true),
        DAY_MONTH_YEAR("dayMonthYear", true),
        MONTH_DAY_YEAR("monthDayYear", true),
        DAY_MONTH_NAME_YEAR("dayMonthNameYear", true),
        MONTH_NAME_DAY_YEAR("monthNameDayYear", true),
        MONTH_NAME_YEAR("monthNameYear", true),
        MONTH_NAME_DAY("monthNameDay", true),
        QUARTER("quarter", true),
        WEEK("isoWeek", true),
        /**
         * Counts as a date so that measure() sends it to milliseconds; its date part is fixed by
         * the TIME_OF_DAY family.
         */
        TIME_OF_DAY("timeOfDay", true);

        private final String key;
        private final boolean date;
        Format(String key, boolean date) {
            this.key = key;
            this.date = date;
        }
        /** Name used in the inspection API. */
        public String key() {
            return key;
        }

        /** True when the format carries a date/time (vs a plain number), so consumers branch on type rather than on individual formats. */
        public boolean isDate() {
            return date;
        }
    }

    /** The step units. */
    public enum Unit {
        /**
         * WEEK and QUARTER arise only by folding day and month steps in steps(). YEAR also comes
         * straight from YEAR-format numbers. SECOND, MINUTE and HOUR come from folding millisecond
         * steps, and STEP is the unit of plain numbers.
         */
        MILLISECOND("millisecond"),
        SECOND("second"),
        MINUTE("minute"),
        HOUR("hour"),
        DAY("day"),
        WEEKDAY("weekday"),
        WEEK("week"),
        MONTH("month"),
        QUARTER("quarter"),
        YEAR("year"),
        STEP("step");

        private final String key;
        Unit(String key) {
            this.key = key;
        }

        /** Name used in the inspection API. */
        public String key() {
            return key;
        }

        /** The singular/plural noun for a count of units (used in messages). */
        public String count(long n) {
            // The plural is a bare "s" on the key, so count(1) gives "1 day", while count(3) and
            // count(0) give "3 days" and "0 days".
            return n + " " + key + (n == 1 ? "" : "s");
        }
    }

    /**
     * Fewest values a column needs to be an index candidate; an unordered
     * run of whole numbers needs MIN_COUNTER_ROWS to count as a counter.
     */
    public static final int MIN_ROWS = 3;
    public static final int MIN_COUNTER_ROWS = 10;
    /**
     * Marks a Raw date field that is still unset, and an unknown month name. LocalDateTime.of
     * rejects Integer.MIN_VALUE, so a field left at NONE makes dates() fail.
     */
    private static final int NONE = Integer.MIN_VALUE;

    private TimeIndex() {
    }

    /** A sequence resolved into sortable keys. */
    public static final class Reading {
        private final Format format;
        private final List<String> values;
        private final double[] keys;
        /**
         * Null for plain numbers, which is why every use of times sits behind a date-format check
         * or a date-only Measure kind.
         */
        private final LocalDateTime[] times;
        private final String reading;
        private final boolean ambiguous;

        Reading(Format format, List<String> values, double[] keys, LocalDateTime[] times,
                String reading, boolean ambiguous) {
            this.format = format;
            this.values = values;
            this.keys = keys;
            this.times = times;
            this.reading = reading;
            this.ambiguous = ambiguous;
        }

        /** The format the values follow. */
        public Format getFormat() { return format; }
        /** The values as given, aligned with key(i). */
        public List<String> getValues() {
            // A read-only view over the list that numbers() or dates() copied, so callers cannot
            // change the texts that duplicates() and steps() quote back.
            return Collections.unmodifiableList(values);
        }

        /** Key of row i: seconds since 1970-01-01T00:00:00Z for dates, the number itself otherwise. */
        public double key(int i) {
            // For dates the key includes the fraction of a second, and two spellings of the same
            // instant share one key.
            return keys[i];
        }
        /** The number of rows. */
        public int size() {
            return keys.length;
        }
        /** The reading ("dayFirst"/"monthFirst"/"monthYear"/"monthDay") when ambiguity was resolved. */
        public String getReading() { return reading; }
        /** True when more than one reading fit and one was picked. */

        public boolean isAmbiguous() {
            return ambiguous;
        }

        /** Step analysis of this reading within each series. */
        public Steps steps(List<List<Integer>> groups, List<String> seriesIds) {
            // Delegates to the static steps(); with seriesIds null, largestSeries stays null.
            return TimeIndex.steps(this, groups, seriesIds);
        }
    }

    /**
     * Resolves the sequence, or returns null when no format fits every
     * value.
     */
    public static Reading read(List<String> values) {
        // A null or empty list fails at once, and a single null or blank value below makes the
        // whole column unreadable.
        if (values == null || values.isEmpty()) {
            return null;
        }
        int n = values.size();
        String[] texts = new String[n];
        for (int i = 0; i < n; i++) {
            String v = values.get(i);
            // Lowercasing lets the patterns match month names, the t separator, z, am/pm, q and w
            // in one case only; the Reading keeps the original strings.
            texts[i] = v == null ? "" : v.trim().toLowerCase(Locale.ROOT);
            if (texts[i].isEmpty()) {
                return null;
            }
        }
        // Families are tried in declaration order, and the first that parses every value and
        // resolves wins. Four-digit values from 1000 to 2999 become YEAR before NUMBER is tried.
        // numbers() never returns null, so a column that Double.parseDouble accepts in full stops
        // at NUMBER and never reaches ISO or the later families.
        for (Family family : Family.values()) {
            // raws is rebuilt for each family because a resolve may change the Raw objects in
            // place.
            Raw[] raws = new Raw[n];
            boolean all = true;
            for (int i = 0; i < n && all; i++) {
                raws[i] = family.parse(texts[i]);
                all = raws[i] != null;
            }
            if (all) {
                // A failed resolve falls through to the next family. For example, an eight-digit
                // column whose middle digits are 13 passes COMPACT_DATE parsing, fails in dates(),
                // and ends as NUMBER.
                Reading r = family.resolve(raws, values);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Whether a value matches any time format, well-formed or not ("1925-13") - for warnings. */
    public static boolean looksLikeTime(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        String text = value.trim().toLowerCase(Locale.ROOT);
        // Only the parse stage runs, so field ranges are never checked. NUMBER is one of the
        // families, so any finite number such as 42 also returns true.
        for (Family family : Family.values()) {
            if (family.parse(text) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Partitions row indexes into series by key value (blank is a shared
     * key), in first-appearance order.
     */
    public static List<List<Integer>> groups(List<String> seriesKeys, int n) {
        // LinkedHashMap keeps series in the order their key first appears, and rows within a
        // series stay in row order. With seriesKeys null every row goes under the empty key,
        // giving one group holding 0 to n-1. Keys are trimmed, so "a" and " a " are one series.
        // seriesKeys must hold at least n entries.
        Map<String, List<Integer>> byKey = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String key = seriesKeys == null || seriesKeys.get(i) == null
                    ? "" : seriesKeys.get(i).trim();
            byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
        }
        return new ArrayList<>(byKey.values());
    }

    /** Series identifiers (trimmed key values), in groups order; null when unkeyed. */
    public static List<String> seriesIds(List<String> seriesKeys, int n) {
        if (seriesKeys == null) {
            return null;
        }
        // Reuses groups() so the ids line up index for index with its groups. Each id is the
        // trimmed key of the group's first row, and a null key is reported as empty.
        List<String> ids = new ArrayList<>();
        for (List<Integer> g : groups(seriesKeys, n)) {
            ids.add(seriesKeys.get(g.get(0)) == null ? "" : seriesKeys.get(g.get(0)).trim());
        }
        return ids;
    }

    /** Duplicate time keys within a series. */
    public static final class Duplicates {
        private final int values;
        private final String example;
        private final int exampleRows;
        private final String exampleSeries;

        Duplicates(int values, String example, int exampleRows, String exampleSeries) {
            this.values = values;
            this.example = example;
            this.exampleRows = exampleRows;
            this.exampleSeries = exampleSeries;
        }
        /** Number of repeated values. */
        public int getValues() { return values; }
        /** One repeated value, as written. */
        public String getExample() { return example; }
        /** The number of rows it occurs at. */
        public int getExampleRows() { return exampleRows; }
        /** The series, when keyed. */
        public String getExampleSeries() { return exampleSeries; }
    }

    /**
     * Counts values repeated within a series (by key when read, else by
     * text), or returns null when none.
     */
    public static Duplicates duplicates(List<String> values, Reading reading,
                                        List<List<Integer>> groups, List<String> seriesIds) {
        int repeated = 0;
        String example = null;
        int exampleRows = 0;
        String exampleSeries = null;
        // Holds the smallest first-row index found so far, so the example reported is the repeated
        // value that appears earliest in the column across all series.
        int exampleAt = Integer.MAX_VALUE;
        for (int g = 0; g < groups.size(); g++) {
            // A fresh map per series, so the same value in two different series is not a
            // duplicate.
            Map<Object, int[]> seen = new HashMap<>();
            for (int i : groups.get(g)) {
                String text = values.get(i) == null ? "" : values.get(i).trim();
                if (text.isEmpty()) {
                    continue;
                }
                // With a reading, keys are boxed Doubles, so different spellings of one instant
                // collide, such as with and without leading zeros. Without a reading, only
                // identical trimmed text collides.
                Object key = reading != null ? reading.key(i) : text;
                // The array holds the first row index and the occurrence count; computeIfAbsent
                // records the index only on the first sighting.
                int[] firstAndCount = seen.computeIfAbsent(key, k -> new int[] {i, 0});
                firstAndCount[1]++;
            }
            for (int[] fc : seen.values()) {
                if (fc[1] > 1) {
                    // Counts distinct repeated values, not extra rows: a value found on three rows
                    // adds 1, and exampleRows records the 3.
                    repeated++;
                    if (fc[0] < exampleAt) {
                        exampleAt = fc[0];
                        example = values.get(fc[0]).trim();
                        exampleRows = fc[1];
                        exampleSeries = seriesIds == null ? null : seriesIds.get(g);
                    }
                }
            }
        }
        return repeated == 0 ? null : new Duplicates(repeated, example, exampleRows, exampleSeries);
    }

    /**
     * A column that can serve as the index. Ranked by kind - a date beats
     * a counter beats an increasing sequence.
     */
    public static final class Candidate {
        private final String column;
        private final Reading reading;
        /**
         * One of "date", "counter" or "increasing", as set by candidate().
         */
        private final String order;
        private final Unit unit;

        Candidate(String column, Reading reading, String order, Unit unit) {
            this.column = column;
            this.reading = reading;
            this.order = order;
            this.unit = unit;
        }
        /** The column. */
        public String getColumn() { return column; }
        /** The resolved reading. */
        public Reading getReading() { return reading; }
        /** How the values order (date/counter/increasing). */
        public String getOrder() { return order; }
        /** The step unit. */
        public Unit getUnit() { return unit; }

        /** Ordering the suggestion list: date < counter < increasing. */
        public int rank() {
            // Lower ranks sort first, and any order other than date or counter gets 2.
            return "date".equals(order) ? 0 : "counter".equals(order) ? 1 : 2;
        }

        /** {@code {column, format, order, unit?, reading?}}. */
        public JSONObject toJson() {
            // unit is left out when steps() found no positive step, and reading is left out when
            // the family did not choose between readings.
            JSONObject out = new JSONObject()
                    .put("column", column)
                    .put("format", reading.getFormat().key())
                    .put("order", order);
            if (unit != null) {
                out.put("unit", unit.key());
            }
            if (reading.getReading() != null) {
                out.put("reading", reading.getReading());
            }
            return out;
        }
    }

    /**
     * Decides what kind of index a column could be, or null when it
     * cannot be one: it must be readable, have at least MIN_ROWS values,
     * no duplicate keys within a series, and be dates, strictly
     * increasing, or a counter.
     */
    public static Candidate candidate(String column, List<String> values, List<String> seriesKeys) {
        // Short columns are rejected before read(), so they are never parsed.
        if (values == null || values.size() < MIN_ROWS) {
            return null;
        }
        return candidate(column, read(values), seriesKeys);
    }

    /** candidate() for a column already read (avoids re-reading the values). */
    public static Candidate candidate(String column, Reading reading, List<String> seriesKeys) {
        // reading.size() counts all rows, not the rows in each series.
        if (reading == null || reading.size() < MIN_ROWS) {
            return null;
        }
        List<String> values = reading.values;
        List<List<Integer>> groups = groups(seriesKeys, values.size());
        // seriesIds is passed as null because only the existence of a repeat matters here.
        if (duplicates(values, reading, groups, null) != null) {
            return null;
        }
        String order;
        // Any date format is accepted as "date" even when its rows are out of order; ordering is
        // checked only for plain numbers and years.
        if (reading.getFormat().isDate()) {
            order = "date";
        } else if (increasing(reading, groups)) {
            order = counter(reading, groups) ? "counter" : "increasing";
        } else if (values.size() >= TimeIndex.MIN_COUNTER_ROWS && counter(reading, groups)) {
            // Out of order, but long enough to trust as a gapless counter.
            order = "counter";
        } else {
            return null;
        }
        // The unit is null when no positive difference exists, for instance when every series
        // holds a single row.
        TimeIndex.Steps steps = reading.steps(groups, null);
        return new Candidate(column, reading, order, steps == null ? null : steps.getUnit());
    }

    /** True when every series is strictly increasing in time key. */
    private static boolean increasing(Reading reading, List<List<Integer>> groups) {
        for (List<Integer> g : groups) {
            for (int k = 1; k < g.size(); k++) {
                // Compares rows in row order, not key order, and needs a strict rise. Equal
                // neighbours fail, and a one-row series passes trivially.
                if (!(reading.key(g.get(k)) > reading.key(g.get(k - 1)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when every series is a gapless counter: every key is a whole
     * number and the series spans exactly as many consecutive integers
     * as it has rows. Keyed series are checked separately.
     */
    private static boolean counter(Reading reading, List<List<Integer>> groups) {
        for (List<Integer> g : groups) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (int i : g) {
                double v = reading.key(i);
                // Rejects fractional keys such as 2.5.
                if (v != Math.rint(v)) {
                    return false;
                }
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            // Example: keys 5, 3, 4, 6 give max - min = 3 = size - 1, so they form a counter in
            // any order; keys 1, 2, 4 give 3 against 2.
            if (max - min != g.size() - 1) {
                return false; // a gap or a repeat: not a counter
            }
        }
        return true;
    }


    /** The step analysis of a sequence, within each series. */
    public static final class Steps {
        private final Unit unit;
        /**
         * In the final unit after folding, e.g. 2 for a 14-day step reported in weeks.
         */
        private final double size;
        private final long missing;
        /**
         * Differences that are not a whole multiple of the step, including ones shorter than half
         * a step.
         */
        private final int irregular;
        private final String largestAfter;
        private final String largestSeries;
        private final double largest;

        Steps(Unit unit, double size, long missing, int irregular,
              String largestAfter, String largestSeries, double largest) {
            this.unit = unit;
            this.size = size;
            this.missing = missing;
            this.irregular = irregular;
            this.largestAfter = largestAfter;
            this.largestSeries = largestSeries;
            this.largest = largest;
        }
        /** The step unit. */
        public Unit getUnit() { return unit; }
        /** The step size in that unit. */
        public double getSize() { return size; }
        /** Missing values, counted within each series. */
        public long getMissing() { return missing; }
        /** Uneven spacings. */
        public int getIrregular() { return irregular; }
        /** The value before the largest gap (in steps) that is not a single step, as written. */
        public String getLargestAfter() { return largestAfter; }
        /**
         * The series holding the largest gap, or null when no seriesIds were passed.
         */
        public String getLargestSeries() { return largestSeries; }
        /**
         * The largest non-single gap measured in steps, e.g. 3.0 when one gap spans three steps; 0
         * when no such gap exists.
         */
        public double getLargest() { return largest; }

        /** Whether the spacing is perfectly regular (nothing missing, nothing uneven). */
        public boolean isRegular() {
            return missing == 0 && irregular == 0;
        }

        /** {@code {unit, size, missing, irregular, largestAfter?, largest?, largestSeries?}}. */
        public JSONObject toJson() {
            // largest and largestSeries are written only together with largestAfter.
            JSONObject out = new JSONObject()
                    .put("unit", unit.key())
                    .put("size", size)
                    .put("missing", missing)
                    .put("irregular", irregular);
            if (largestAfter != null) {
                out.put("largestAfter", largestAfter).put("largest", largest);
                if (largestSeries != null) {
                    out.put("largestSeries", largestSeries);
                }
            }
            return out;
        }
    }

    /**
     * Works in four passes. It sorts and de-duplicates each series by key, picks one Measure for
     * the whole column, and collects neighbour differences with a tally by rounded value. It then
     * takes the most frequent positive difference as the step and grades every other difference
     * against it.
     */
    private static Steps steps(Reading reading, List<List<Integer>> groups, List<String> seriesIds) {
        // Each series in key order, repeated keys dropped (so they do not
        // show as zero-length steps).
        List<int[]> sorted = new ArrayList<>();
        for (List<Integer> g : groups) {
            List<Integer> order = new ArrayList<>(g);
            // Sorts a copy, so the caller's group lists keep their row order.
            order.sort((a, b) -> Double.compare(reading.key(a), reading.key(b)));
            List<Integer> kept = new ArrayList<>();
            for (int i : order) {
                if (!kept.isEmpty()
                        && reading.key(kept.get(kept.size() - 1)) == reading.key(i)) {
                    continue;
                }
                kept.add(i);
            }
            sorted.add(kept.stream().mapToInt(Integer::intValue).toArray());
        }
        // The measure is chosen once from all rows, so every series is counted in the same unit.
        Measure measure = measure(reading, sorted);
        List<double[]> diffs = new ArrayList<>();
        List<int[]> from = new ArrayList<>();
        // Tallies are keyed by the rounded difference so float noise cannot split one spacing into
        // two, while d keeps the unrounded difference for grading.
        TreeMap<Double, Integer> counts = new TreeMap<>();
        for (int[] g : sorted) {
            double[] d = new double[Math.max(0, g.length - 1)];
            for (int k = 1; k < g.length; k++) {
                d[k - 1] = measure.between(reading, g[k - 1], g[k]);
                counts.merge(round(d[k - 1]), 1, Integer::sum);
            }
            diffs.add(d);
            // Kept beside diffs so the k-th difference of a series can be traced back to the row
            // it starts at.
            from.add(g);
        }
        // Empty when every series has at most one distinct key.
        if (counts.isEmpty()) {
            return null;
        }
        // The most common difference is the step (smallest wins ties).
        double step = 0;
        int best = 0;
        for (Map.Entry<Double, Integer> e : counts.entrySet()) {
            // Example: tallies {1: 4, 2: 4, 7: 1} give step 1, because 4 for key 2 only equals and
            // does not beat the best so far.
            if (e.getValue() > best && e.getKey() > 0) {
                best = e.getValue();
                step = e.getKey();
            }
        }
        if (step <= 0) {
            return null;
        }
        Unit unit = measure.unit;
        double size = step;
        // Folds the step into a larger unit when it divides evenly. 14 days become 2 weeks, 24
        // months become 2 years, and 6 months become 2 quarters.
        if (unit == Unit.DAY && step % 7 == 0) {
            unit = Unit.WEEK;
            size = step / 7;
        } else if (unit == Unit.MONTH && step % 12 == 0) {
            unit = Unit.YEAR;
            size = step / 12;
        } else if (unit == Unit.MONTH && step % 3 == 0) {
            unit = Unit.QUARTER;
            size = step / 3;
        } else if (unit == Unit.MILLISECOND) {
            // Largest unit first, so 86400000 ms becomes 1 day rather than 24 hours and 7200000 ms
            // becomes 2 hours. A step such as 1500 ms divides none of them and stays in
            // milliseconds.
            for (Object[] u : new Object[][] {
                    {Unit.DAY, 86400000.0}, {Unit.HOUR, 3600000.0},
                    {Unit.MINUTE, 60000.0}, {Unit.SECOND, 1000.0}}) {
                if (step % ((Double) u[1]) == 0) {
                    unit = (Unit) u[0];
                    size = step / ((Double) u[1]);
                    break;
                }
            }
        }
        long missing = 0;
        int irregular = 0;
        double largest = 0;
        String largestAfter = null;
        String largestSeries = null;
        for (int g = 0; g < diffs.size(); g++) {
            double[] d = diffs.get(g);
            for (int k = 0; k < d.length; k++) {
                // The ratio is taken against the rounded step, and the relative tolerance of 1e-6
                // below absorbs the gap between rounded and unrounded values.
                double ratio = d[k] / step;
                long whole = Math.round(ratio);
                // Example with a one-day step: a 3-day difference has ratio 3, is a whole multiple
                // and adds 2 missing. A 1.5-day difference is irregular, and so is a difference
                // under half a step, because it rounds to 0.
                boolean multiple = whole >= 1
                        && Math.abs(ratio - whole) <= 1e-6 * Math.max(1, ratio);
                // Single steps are regular and never count as the largest gap.
                if (multiple && whole == 1) {
                    continue;
                }
                if (multiple) {
                    missing += whole - 1;
                } else {
                    irregular++;
                }
                // Strict > keeps the first gap that reaches the maximum, taken in series order and
                // then key order. largest starts at 0, so even an irregular gap shorter than one
                // step can be recorded.
                if (ratio > largest) {
                    largest = ratio;
                    // from.get(g)[k] is the row just before gap k in key order, so largestAfter
                    // quotes the value written before the gap.
                    largestAfter = reading.values.get(from.get(g)[k]).trim();
                    largestSeries = seriesIds == null ? null : seriesIds.get(g);
                }
            }
        }
        return new Steps(unit, size, missing, irregular, largestAfter, largestSeries,
                largestAfter == null ? 0 : largest);
    }

    /** Rounds to 9 significant digits, absorbing floating-point error. */
    private static double round(double d) {
        // new BigDecimal throws NumberFormatException for NaN and infinities, so those return
        // unchanged, along with zero.
        if (d == 0 || Double.isNaN(d) || Double.isInfinite(d)) {
            return d;
        }
        // new BigDecimal(double) takes the exact binary value, and rounding it to 9 significant
        // digits turns 0.30000000000000004 into 0.3 and 86400000.0000001 into 86400000.
        return new BigDecimal(d).round(new MathContext(9)).doubleValue();
    }

    /** How differences between two rows are counted, per the data's nature. */
    private static final class Measure {
        private final Unit unit;
        /**
         * Selects the branch in between(); unit is the unit of its result before steps() folds it.
         */
        private final int kind;
        private static final int NUMBER = 0;
        private static final int MONTHS = 1;
        private static final int WEEKDAYS = 2;
        private static final int DAYS = 3;
        private static final int MILLIS = 4;

        Measure(Unit unit, int kind) {
            this.unit = unit;
            this.kind = kind;
        }

        /**
         * Gives the difference from row a to row b in this measure's unit. steps() and measure()
         * always pass the earlier row of a sorted series first.
         */
        double between(Reading r, int a, int b) {
            switch (kind) {
                case NUMBER:
                    return r.key(b) - r.key(a);
                case MONTHS:
                    // Calendar month distance that ignores the day, so the last day of one month
                    // to the last day of the next month gives 1.
                    return monthIndex(r.times[b]) - monthIndex(r.times[a]);
                case WEEKDAYS:
                    return weekdaysBetween(
                            r.times[a].toLocalDate(), r.times[b].toLocalDate());
                case DAYS:
                    // Date parts only; this kind is picked only when every time is midnight.
                    return ChronoUnit.DAYS.between(
                            r.times[a].toLocalDate(), r.times[b].toLocalDate());
                default:
                    // Counts between the UTC-shifted times, so zone offsets are already applied.
                    return ChronoUnit.MILLIS.between(r.times[a], r.times[b]);
            }
        }
    }

    /**
     * Picks the measure: plain numbers for non-dates; milliseconds when
     * any value has a time of day; months when all dates share a day of
     * month or are all month ends; weekdays for weekday-only series that
     * skip weekends at a usual step of one working day; else days.
     */
    private static Measure measure(Reading reading, List<int[]> sorted) {
        // YEAR numbers step in years, and all other numbers step in abstract steps.
        if (!reading.getFormat().isDate()) {
            return new Measure(
                    reading.getFormat() == Format.YEAR ? Unit.YEAR : Unit.STEP, Measure.NUMBER);
        }
        boolean midnight = true;
        boolean sameDay = true;
        boolean monthEnds = true;
        boolean weekdays = true;
        Integer day = null;
        // Scans every row, and each flag stays true only if all rows satisfy it.
        for (LocalDateTime t : reading.times) {
            midnight &= t.toLocalTime().toNanoOfDay() == 0;
            if (day == null) {
                // The first row's day of the month is the reference for sameDay.
                day = t.getDayOfMonth();
            }
            sameDay &= t.getDayOfMonth() == day;
            monthEnds &= t.getDayOfMonth() == t.toLocalDate().lengthOfMonth();
            DayOfWeek dow = t.getDayOfWeek();
            weekdays &= dow != DayOfWeek.SATURDAY && dow != DayOfWeek.SUNDAY;
        }
        // One value with a time other than midnight sends the whole column to milliseconds. Times
        // of day always go there, even 0:00, because their date part is fixed.
        if (!midnight || reading.getFormat() == Format.TIME_OF_DAY) {
            return new Measure(Unit.MILLISECOND, Measure.MILLIS);
        }
        // Example: dates all on the 15th, or all on month ends such as the 28th, 31st and 30th,
        // count in months. YEAR_MONTH, QUARTER and month-name-year values all have day 1, so they
        // land here too; quarters then step by 3 months and fold to 1 quarter.
        if (sameDay || monthEnds) {
            return new Measure(Unit.MONTH, Measure.MONTHS);
        }
        if (weekdays) {
            // Weekday-only dates count in weekdays when some step skips a
            // weekend and the usual step is one working day.
            Measure business = new Measure(Unit.WEEKDAY, Measure.WEEKDAYS);
            Map<Double, Integer> counts = new HashMap<>();
            boolean crossesWeekend = false;
            for (int[] g : sorted) {
                for (int k = 1; k < g.length; k++) {
                    double bd = business.between(reading, g[k - 1], g[k]);
                    counts.merge(bd, 1, Integer::sum);
                    // Example: Friday to the following Monday spans 3 calendar days but only 1
                    // weekday, which marks a weekend crossing.
                    crossesWeekend |= ChronoUnit.DAYS.between(
                            reading.times[g[k - 1]].toLocalDate(),
                            reading.times[g[k]].toLocalDate()) > bd;
                }
            }
            double mode = 0;
            int best = 0;
            // A TreeMap copy gives the smallest difference the win on a tie.
            for (Map.Entry<Double, Integer> e : new TreeMap<>(counts).entrySet()) {
                if (e.getValue() > best) {
                    best = e.getValue();
                    mode = e.getKey();
                }
            }
            // Weekly Monday values have a mode of 5 weekdays and so fall to days, where the 7-day
            // step folds to 1 week.
            if (crossesWeekend && mode == 1) {
                return business;
            }
        }
        return new Measure(Unit.DAY, Measure.DAYS);
    }

    /** Running month number (year * 12 + month - 1), for month differences. */
    private static long monthIndex(LocalDateTime t) {
        // Example: month 3 of year y and month 1 of year y + 1 differ by (12y + 12) - (12y + 2) =
        // 10.
        return t.getYear() * 12L + t.getMonthValue() - 1;
    }

    /** Weekdays after a, up to and including b. */
    static long weekdaysBetween(LocalDate a, LocalDate b) {
        // Whole weeks add five weekdays each, and only the remaining zero to six days are walked
        // one by one. Friday to the following Monday is 3 days with no whole week; the walk visits
        // Saturday, Sunday and Monday and counts 1. Friday to the Friday two weeks on is 14 days,
        // giving 10 with no walk.
        long days = ChronoUnit.DAYS.between(a, b);
        long count = days / 7 * 5;
        LocalDate d = a.plusDays(days / 7 * 7);
        while (d.isBefore(b)) {
            d = d.plusDays(1);
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY
                    && d.getDayOfWeek() != DayOfWeek.SUNDAY) {
                count++;
            }
        }
        return count;
    }

    /** A parsed value before the whole sequence is resolved. */
    private static final class Raw {
        /**
         * Date fields start as NONE, so a field a family leaves unset makes LocalDateTime.of fail
         * in dates(). The time fields default to 0, which gives midnight when no time was written.
         */
        int year = NONE;
        int month = NONE;
        int day = NONE;
        /**
         * first and second hold the two leading numbers of a numeric date before day and month are
         * assigned. second also holds the number that follows a month name in MONTH_NAME_TWO.
         */
        int first = NONE;
        int second = NONE;
        boolean twoDigitYear;
        int hour;
        int minute;
        int sec;
        int nano;
        boolean hasTime;
        /**
         * Offset east of UTC in seconds, subtracted in dates().
         */
        int offsetSeconds;
        /**
         * The key for the YEAR and NUMBER families.
         */
        double number;
        int week;
        int weekDay;
    }

    /**
     * Each pattern is applied to trimmed, lowercased text with matches(), so it must cover the
     * whole value.
     */
    private static final Pattern YEAR = Pattern.compile("\\d{4}");
    private static final Pattern COMPACT =
            Pattern.compile("(\\d{4})(\\d{2})(\\d{2})");
    // Hours and minutes, optional seconds with up to nine fraction digits.
    private static final String TIME =
            "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?";
    /**
     * Groups 1-3 are the date, 4-7 come from TIME, and group 8 is the zone, either z or a sign
     * with hours and optional minutes (the colon is optional). The date separators may be a dash,
     * slash or dot.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})"
                    + "(?:[t ]" + TIME + "\\s*(z|[+-]\\d{2}(?::?\\d{2})?)?)?");
    private static final Pattern YEAR_MONTH =
            Pattern.compile("(\\d{4})[-/.](\\d{1,2})");
    /**
     * Two numbers of one or two digits, then a two- or four-digit year, so groups 1 and 2 are
     * still undecided between day and month. The time groups are 4-7, and am/pm is group 8.
     */
    private static final Pattern NUMERIC_DATE = Pattern.compile(
            "(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{4}|\\d{2})"
                    + "(?:[ t]+" + TIME + "\\s*(am|pm)?)?");
    /**
     * A day with an optional ordinal suffix, a word of 3-9 letters checked against MONTHS later,
     * then a two- or four-digit year.
     */
    private static final Pattern DAY_NAME_YEAR = Pattern.compile(
            "(\\d{1,2})(?:st|nd|rd|th)?[\\s./-]*([a-z]{3,9})\\.?,?[\\s./-]*(\\d{4}|\\d{2})");
    /**
     * The + before the year requires at least one separator there, and only four-digit years are
     * accepted.
     */
    private static final Pattern NAME_DAY_YEAR = Pattern.compile(
            "([a-z]{3,9})\\.?[\\s./-]*(\\d{1,2})(?:st|nd|rd|th)?,?"
                    + "[\\s./-]+(\\d{4})");
    /**
     * Also allows an apostrophe before the year.
     */
    private static final Pattern NAME_YEAR =
            Pattern.compile("([a-z]{3,9})\\.?[\\s./'-]*(\\d{4})");
    /**
     * The reversed spelling, with the year before the month word.
     */
    private static final Pattern YEAR_NAME =
            Pattern.compile("(\\d{4})[\\s./-]*([a-z]{3,9})\\.?");
    // A month name with two digits: either a two-digit year or a day.
    private static final Pattern NAME_TWO =
            Pattern.compile("([a-z]{3,9})\\.?[\\s./'-]*(\\d{1,2})");
    // A bare day and month name is placed in a leap year so Feb 29 parses.
    private static final Pattern DAY_NAME =
            Pattern.compile("(\\d{1,2})(?:st|nd|rd|th)?[\\s./-]*([a-z]{3,9})\\.?");
    /**
     * A year, then q and 1-4, with at most one dash, slash or space between them, so yyyyq1, yyyy
     * q1 and yyyy-q1 all match.
     */
    private static final Pattern QUARTER_FIRST =
            Pattern.compile("(\\d{4})\\s*[-/ ]?\\s*q([1-4])");
    private static final Pattern QUARTER_LAST =
            Pattern.compile("q([1-4])\\s*[-/ ]?\\s*(\\d{4})");
    /**
     * A year, w and a one- or two-digit week, then an optional ISO day from 1 to 7, with optional
     * dashes.
     */
    private static final Pattern WEEK =
            Pattern.compile("(\\d{4})-?w(\\d{1,2})(?:-?([1-7]))?");
    /**
     * Uses the same time shape as TIME, with am/pm as group 5.
     */
    private static final Pattern TIME_OF_DAY = Pattern.compile(
            "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?\\s*(am|pm)?");

    /**
     * Maps lowercase full and short month names, including "sept", to 1-12.
     */
    private static final Map<String, Integer> MONTHS = new HashMap<>();
    static {
        String[][] names = {
                {"jan", "january"}, {"feb", "february"}, {"mar", "march"},
                {"apr", "april"}, {"may"}, {"jun", "june"}, {"jul", "july"},
                {"aug", "august"}, {"sep", "sept", "september"}, {"oct", "october"},
                {"nov", "november"}, {"dec", "december"}};
        for (int m = 0; m < names.length; m++) {
            for (String name : names[m]) {
                MONTHS.put(name, m + 1);
            }
        }
    }
    /**
     * The year given to values that carry none: bare day and month, month and day, and times of
     * day. February 29 exists in it.
     */
    private static final int LEAP_YEAR = 2000;

    private static int month(String name) {
        Integer m = MONTHS.get(name);
        // Unknown words give NONE, and every caller turns NONE into a failed parse.
        return m == null ? NONE : m;
    }

    /** A two-digit year below 50 is in the 2000s, otherwise in the 1900s. */
    private static int year(String digits, Raw raw) {
        // Example: "49" gives 2049 and "50" gives 1950; four digits are taken as written.
        int y = Integer.parseInt(digits);
        if (digits.length() == 2) {
            raw.twoDigitYear = true;
            return y < 50 ? 2000 + y : 1900 + y;
        }
        return y;
    }

    /**
     * Reads the four TIME groups starting at group g into raw. It returns true with raw unchanged
     * when no time was written, and false when the time is out of range, so callers reject the
     * value.
     */
    private static boolean time(Matcher m, int g, String meridiem, Raw raw) {
        if (m.group(g) == null) {
            return true;
        }
        raw.hasTime = true;
        raw.hour = Integer.parseInt(m.group(g));
        raw.minute = Integer.parseInt(m.group(g + 1));
        raw.sec = m.group(g + 2) == null ? 0 : Integer.parseInt(m.group(g + 2));
        if (m.group(g + 3) != null) {
            // Pads the fraction to nine digits: ".5" gives 500000000 ns and ".123" gives
            // 123000000.
            String f = (m.group(g + 3) + "000000000").substring(0, 9);
            raw.nano = Integer.parseInt(f);
        }
        if (meridiem != null) {
            if (raw.hour < 1 || raw.hour > 12) {
                return false;
            }
            // Maps 12am to 0, keeps 12pm at 12, and maps 1pm to 13.
            raw.hour = raw.hour % 12 + ("pm".equals(meridiem) ? 12 : 0);
        }
        // No lower bounds are needed because the groups are plain digits, and a 60th second is
        // rejected.
        return raw.hour <= 23 && raw.minute <= 59 && raw.sec <= 59;
    }

    /**
     * One parser per text shape, tried by read() in declaration order. parse() looks at one value
     * and resolve() at the whole column, which lets a family settle day-first or month-first only
     * after seeing every value.
     */
    private enum Family {
        COMPACT_DATE {
            @Override
            Raw parse(String s) {
                Matcher m = COMPACT.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.year = Integer.parseInt(m.group(1));
                r.month = Integer.parseInt(m.group(2));
                r.day = Integer.parseInt(m.group(3));
                // Eight-digit numbers whose first four digits fall outside 1800-2199 are left for
                // NUMBER.
                return r.year < 1800 || r.year > 2199 ? null : r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.COMPACT_DATE, raws, values, null, false);
            }
        },
        YEAR {
            @Override
            Raw parse(String s) {
                if (!TimeIndex.YEAR.matcher(s).matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.number = Integer.parseInt(s);
                // Years outside 1000-2999 are left for NUMBER.
                return r.number < 1000 || r.number > 2999 ? null : r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return numbers(Format.YEAR, raws, values);
            }
        },
        NUMBER {
            @Override
            Raw parse(String s) {
                double v;
                try {
                    v = Double.parseDouble(s);
                } catch (NumberFormatException ex) {
                    return null;
                }
                // Overflowing input such as 1e999 parses to infinity and is rejected here.
                if (!Double.isFinite(v)) {
                    return null;
                }
                Raw r = new Raw();
                r.number = v;
                return r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return numbers(Format.NUMBER, raws, values);
            }
        },
        ISO {
            @Override
            Raw parse(String s) {
                Matcher m = TimeIndex.ISO.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.year = Integer.parseInt(m.group(1));
                r.month = Integer.parseInt(m.group(2));
                r.day = Integer.parseInt(m.group(3));
                if (!time(m, 4, null, r)) {
                    return null;
                }
                // Group 8 is the zone; z means UTC and leaves the offset at 0.
                String zone = m.group(8);
                if (zone != null && !"z".equals(zone)) {
                    // Example: "+05:30" gives the digits "0530" and 5*3600 + 30*60 = 19800
                    // seconds, while "-08" gives -28800.
                    String digits = zone.substring(1).replace(":", "");
                    int hours = Integer.parseInt(digits.substring(0, 2));
                    int minutes = digits.length() > 2
                            ? Integer.parseInt(digits.substring(2)) : 0;
                    r.offsetSeconds = (zone.charAt(0) == '-' ? -1 : 1)
                            * (hours * 3600 + minutes * 60);
                }
                return r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                // One value with a time makes the whole column ISO_DATE_TIME; values without a
                // time then read as midnight.
                boolean anyTime = Arrays.stream(raws).anyMatch(r -> r.hasTime);
                return dates(anyTime ? Format.ISO_DATE_TIME : Format.ISO_DATE,
                        raws, values, null, false);
            }
        },
        YEAR_MONTH {
            @Override
            Raw parse(String s) {
                Matcher m = TimeIndex.YEAR_MONTH.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.year = Integer.parseInt(m.group(1));
                r.month = Integer.parseInt(m.group(2));
                // Month-only values take day 1, and dates() checks the month range.
                r.day = 1;
                return r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.YEAR_MONTH, raws, values, null, false);
            }
        },
        NUMERIC_DATE {
            @Override
            Raw parse(String s) {
                Matcher m = TimeIndex.NUMERIC_DATE.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.first = Integer.parseInt(m.group(1));
                r.second = Integer.parseInt(m.group(2));
                r.year = year(m.group(3), r);
                // day and month stay NONE here until resolve() assigns first and second after
                // seeing the whole column.
                return time(m, 4, m.group(8), r) ? r : null;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                // A number above 12 can only be a day. first above 12 anywhere forces day-first,
                // second above 12 anywhere forces month-first, and both at once leave no reading.
                boolean firstOver = Arrays.stream(raws).anyMatch(r -> r.first > 12);
                boolean secondOver = Arrays.stream(raws).anyMatch(r -> r.second > 12);
                if (firstOver && secondOver) {
                    return null; // no consistent day/month reading
                }
                if (firstOver || secondOver) {
                    // Example: a column holding 13/05/yy is read day-first for all rows, and such
                    // a forced reading is built with ambiguous false.
                    return numericDates(raws, values, firstOver, false);
                }
                // numericDates rewrites day and month in the shared raws, but dates() has already
                // copied the first result into its Reading, so the second call leaves it intact.
                // Both readings are built with ambiguous true.
                Reading monthFirst = numericDates(raws, values, false, true);
                Reading dayFirst = numericDates(raws, values, true, true);
                // When only one reading builds, it is returned as it is.
                if (monthFirst == null || dayFirst == null) {
                    return monthFirst != null ? monthFirst : dayFirst;
                }
                // Both readings fit: the one with more increasing steps
                // wins, a tie goes to month-first.
                return followOn(dayFirst) > followOn(monthFirst)
                        ? dayFirst : monthFirst;
            }
        },
        DAY_MONTH_NAME_YEAR {
            @Override
            Raw parse(String s) {
                Matcher m = DAY_NAME_YEAR.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.day = Integer.parseInt(m.group(1));
                r.month = month(m.group(2));
                r.year = year(m.group(3), r);
                // The day range is left to dates(); an unknown month word rejects the value.
                return r.month == NONE ? null : r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.DAY_MONTH_NAME_YEAR, raws, values, null, false);
            }
        },
        MONTH_NAME_DAY_YEAR {
            @Override
            Raw parse(String s) {
                Matcher m = NAME_DAY_YEAR.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.month = month(m.group(1));
                r.day = Integer.parseInt(m.group(2));
                // Only four-digit years reach here, as NAME_DAY_YEAR requires.
                r.year = Integer.parseInt(m.group(3));
                return r.month == NONE ? null : r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.MONTH_NAME_DAY_YEAR, raws, values, null, false);
            }
        },
        MONTH_NAME_YEAR {
            @Override
            Raw parse(String s) {
                Matcher m = NAME_YEAR.matcher(s);
                Raw r = new Raw();
                // Tries month-then-year first, then year-then-month.
                if (m.matches()) {
                    r.month = month(m.group(1));
                    r.year = Integer.parseInt(m.group(2));
                } else {
                    m = YEAR_NAME.matcher(s);
                    if (!m.matches()) {
                        return null;
                    }
                    r.year = Integer.parseInt(m.group(1));
                    r.month = month(m.group(2));
                }
                r.day = 1;
                return r.month == NONE ? null : r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.MONTH_NAME_YEAR, raws, values, null, false);
            }
        },
        MONTH_NAME_TWO {
            @Override
            Raw parse(String s) {
                Matcher m = NAME_TWO.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.month = month(m.group(1));
                // Whether this number is a day or a year is decided by monthNameTwo() over the
                // whole column.
                r.second = Integer.parseInt(m.group(2));
                return r.month == NONE ? null : r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return monthNameTwo(raws, values);
            }
        },
        DAY_MONTH_NAME {
            @Override
            Raw parse(String s) {
                Matcher m = DAY_NAME.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.day = Integer.parseInt(m.group(1));
                r.month = month(m.group(2));
                r.year = LEAP_YEAR;
                return r.month == NONE ? null : r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.MONTH_NAME_DAY, raws, values, null, false);
            }
        },
        QUARTER {
            @Override
            Raw parse(String s) {
                Matcher m = QUARTER_FIRST.matcher(s);
                Raw r = new Raw();
                if (m.matches()) {
                    r.year = Integer.parseInt(m.group(1));
                    // Quarter q maps to its first month (q1 to 1, q2 to 4, q3 to 7, q4 to 10),
                    // always on day 1.
                    r.month = (Integer.parseInt(m.group(2)) - 1) * 3 + 1;
                } else {
                    m = QUARTER_LAST.matcher(s);
                    if (!m.matches()) {
                        return null;
                    }
                    r.month = (Integer.parseInt(m.group(1)) - 1) * 3 + 1;
                    r.year = Integer.parseInt(m.group(2));
                }
                r.day = 1;
                return r;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.QUARTER, raws, values, null, false);
            }
        },
        ISO_WEEK {
            @Override
            Raw parse(String s) {
                Matcher m = WEEK.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                r.year = Integer.parseInt(m.group(1));
                r.week = Integer.parseInt(m.group(2));
                r.weekDay = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
                try {
                    // January 4 always lies in ISO week 1 of its week-based year, so it anchors
                    // both the week count of 52 or 53 and the week lookup.
                    LocalDate januaryFourth = LocalDate.of(r.year, 1, 4);
                    if (r.week < 1 || r.week > januaryFourth.range(
                            IsoFields.WEEK_OF_WEEK_BASED_YEAR).getMaximum()) {
                        return null;
                    }
                    LocalDate d = januaryFourth
                            .with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, r.week)
                            .with(ChronoField.DAY_OF_WEEK, r.weekDay);
                    // The resolved date can fall in a neighbouring calendar year (week 1, day 1
                    // may be in late December), so year is overwritten too.
                    r.month = d.getMonthValue();
                    r.day = d.getDayOfMonth();
                    r.year = d.getYear();
                    return r;
                } catch (DateTimeException ex) {
                    return null;
                }
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.WEEK, raws, values, null, false);
            }
        },
        TIME_OF_DAY {
            @Override
            Raw parse(String s) {
                Matcher m = TimeIndex.TIME_OF_DAY.matcher(s);
                if (!m.matches()) {
                    return null;
                }
                Raw r = new Raw();
                // Every time of day shares one date, so keys differ only by time.
                r.year = LEAP_YEAR;
                r.month = 1;
                r.day = 1;
                return time(m, 1, m.group(5), r) ? r : null;
            }

            @Override
            Reading resolve(Raw[] raws, List<String> values) {
                return dates(Format.TIME_OF_DAY, raws, values, null, false);
            }
        };

        /** Stage 1: parse to raw fields, or null when the shape does not fit. */
        abstract Raw parse(String text);

        /** Stage 2: resolve all values; null when the family cannot settle the sequence. */
        abstract Reading resolve(Raw[] raws, List<String> values);
    }

    /**
     * Keys are the parsed numbers themselves, times stays null, and there is never a reading label
     * or ambiguity flag.
     */
    private static Reading numbers(Format format, Raw[] raws, List<String> values) {
        double[] keys = new double[raws.length];
        for (int i = 0; i < raws.length; i++) {
            keys[i] = raws[i].number;
        }
        return new Reading(format, new ArrayList<>(values), keys, null, null, false);
    }

    /**
     * Builds each row's LocalDateTime from Raw, shifts it to UTC by the parsed offset, and keys it
     * in epoch seconds. Any row that is not a real date rejects the whole column with null, so
     * read() moves on. Examples are month 13, day 31 in a 30-day month, or a field still at NONE.
     */
    private static Reading dates(Format format, Raw[] raws,
                                 List<String> values, String reading, boolean ambiguous) {
        double[] keys = new double[raws.length];
        LocalDateTime[] times = new LocalDateTime[raws.length];
        for (int i = 0; i < raws.length; i++) {
            Raw r = raws[i];
            LocalDateTime t;
            try {
                t = LocalDateTime.of(r.year, r.month, r.day,
                        r.hour, r.minute, r.sec, r.nano);
            } catch (DateTimeException ex) {
                return null;
            }
            // Subtracting the offset turns local time into UTC, so 10:00 at +02:00 becomes 08:00.
            t = t.minusSeconds(r.offsetSeconds);
            times[i] = t;
            // Whole seconds plus the fraction of a second.
            keys[i] = t.toEpochSecond(ZoneOffset.UTC) + t.getNano() / 1e9;
        }
        return new Reading(format, new ArrayList<>(values), keys, times, reading, ambiguous);
    }

    private static Reading numericDates(Raw[] raws, List<String> values,
                                        boolean dayFirst, boolean ambiguous) {
        // Writes day and month into the caller's Raw objects, overwriting whatever an earlier call
        // set.
        for (Raw r : raws) {
            r.day = dayFirst ? r.first : r.second;
            r.month = dayFirst ? r.second : r.first;
        }
        return dates(dayFirst ? Format.DAY_MONTH_YEAR : Format.MONTH_DAY_YEAR,
                raws, values, dayFirst ? "dayFirst" : "monthFirst", ambiguous);
    }

    /** Counts rows whose key is greater than the previous row's. */
    private static int followOn(Reading r) {
        // Uses row order, not key order, and counts strict rises only; keys 1, 3, 2, 4 give 2.
        int count = 0;
        for (int i = 1; i < r.size(); i++) {
            if (r.key(i) > r.key(i - 1)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Resolves month names with two digits. When a number cannot be a
     * day of that month, they are month/two-digit-year; otherwise they
     * are month/year only when that reading runs strictly up or down and
     * crosses a year, else month/day.
     */
    private static Reading monthNameTwo(Raw[] raws, List<String> values) {
        // Set as soon as one number cannot be a day of its month in any year. Month.maxLength
        // gives 29 for February, so 30 after feb, 31 after apr, or a 0 anywhere forces the year
        // reading.
        boolean forced = false;
        for (Raw r : raws) {
            if (r.second < 1 || r.second > Month.of(r.month).maxLength()) {
                forced = true;
                break;
            }
        }
        Raw[] asYears = new Raw[raws.length];
        for (int i = 0; i < raws.length; i++) {
            Raw y = new Raw();
            y.month = raws[i].month;
            // Zero-padding turns 5 into "05", so year() treats it as two digits: 5 gives 2005 and
            // 87 gives 1987.
            y.year = year(String.format(Locale.ROOT, "%02d", raws[i].second), y);
            y.day = 1;
            asYears[i] = y;
        }
        // Built first because both the forced case and the ordering test below need its keys.
        Reading monthYear = dates(Format.MONTH_NAME_YEAR, asYears,
                values, "monthYear", false);
        if (forced) {
            return monthYear;
        }
        boolean up = true;
        boolean down = true;
        boolean crossesYear = false;
        // Example: "nov 07", "dec 07", "jan 08" rise and change year, so they read as month/year.
        // "jan 21", "feb 21", "mar 21" rise but share one year, so they fall to month/day as the
        // 21st of each month.
        for (int i = 1; i < raws.length; i++) {
            double a = monthYear.key(i - 1);
            double b = monthYear.key(i);
            up &= b > a;
            down &= b < a;
            crossesYear |= asYears[i].year != asYears[i - 1].year;
        }
        if ((up || down) && crossesYear) {
            return monthYear; // ordered across years: month/year
        }
        Raw[] asDays = new Raw[raws.length];
        for (int i = 0; i < raws.length; i++) {
            Raw d = new Raw();
            d.month = raws[i].month;
            d.day = raws[i].second;
            d.year = LEAP_YEAR;
            asDays[i] = d;
        }
        // Because forced stayed false, every day is within its month's maximum, and the leap year
        // admits feb 29.
        return dates(Format.MONTH_NAME_DAY, asDays, values, "monthDay", false);
    }

}

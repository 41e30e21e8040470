/*
 * Makes a prepared copy of a table, then searches its numeric columns for exact relations. prepare
 * blanks missing-value cells and drops the named columns, then hands the new table to relations,
 * which parses each usable numeric column into a double array with NaN for blanks. Columns are
 * visited from last to first, and each tries a sum of two or three others, then a ratio, then a
 * partitioned copy. The first relation found is recorded in inputsOf, a map from a column name to
 * its inputs, which acyclic reads so no later relation makes a column depend on itself. holds,
 * copies and equal compare values row by row within a relative tolerance.
 */
package com.valsafen.data.prepare;

import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RatioRelation;
import com.valsafen.data.table.ColumnInfo;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.JsCompat;
import com.valsafen.data.table.MissingValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prepares a table for learning and finds the columns calculated from others in it: sums,
 * ratios, and columns that copy another column chosen by a partition column. A calculated column
 * is declared with its inputs, so that discovery can hold it out of the search.
 */
public final class Preparation {

    /** A relation must hold on at least this many rows with values, so that chance is ruled out. */
    static final int MIN_ROWS = 20;
    /** Relative difference within which two values are taken as equal, for rounding in the file. */
    static final double TOLERANCE = 1e-6;
    /** Sums of three columns are tried only up to this many numeric columns: the search is cubic. */
    static final int MAX_COLUMNS_FOR_THREE_TERMS = 40;

    /** The prepared table and the relations it holds. */
    public static final class Result {
        private final CsvTable table;
        private final List<DeterministicIdentity> identities;
        private final List<PartitionedIdentity> partitionedIdentities;
        private final List<RatioRelation> ratioIdentities;

        /** A table with its relations. */
        public Result(CsvTable table, List<DeterministicIdentity> identities,
                      List<PartitionedIdentity> partitionedIdentities, List<RatioRelation> ratioIdentities) {
            this.table = table;
            this.identities = identities;
            this.partitionedIdentities = partitionedIdentities;
            this.ratioIdentities = ratioIdentities;
        }

        /** The prepared table. */
        public CsvTable getTable() {
            return table;
        }

        /** Columns that are sums of others. */
        public List<DeterministicIdentity> getIdentities() {
            return identities;
        }

        /** Columns that copy the column a partition value chooses. */
        public List<PartitionedIdentity> getPartitionedIdentities() {
            return partitionedIdentities;
        }

        /** Columns that are one column divided by another. */
        public List<RatioRelation> getRatioIdentities() {
            return ratioIdentities;
        }
    }

    private Preparation() {
    }

    /**
     * A Prepared Data step: cells holding one of the {@code missingValues} texts are blanked,
     * the {@code dropColumns} are removed, then the relations are found in what is left.
     */
    public static Result prepare(CsvTable table, JSONObject options) {
        // Absent options give empty lists, so prepare with {} keeps every column and blanks
        // nothing.
        MissingValues missing = MissingValues.of(strings(options.optJSONArray("missingValues")));
        Set<String> drop = new HashSet<>(strings(options.optJSONArray("dropColumns")));
        List<Integer> kept = new ArrayList<>();
        List<String> headers = new ArrayList<>();
        for (int c = 0; c < table.columnCount(); c++) {
            // Columns are matched by header text, so every column bearing a dropped header is
            // removed.
            if (drop.contains(table.header(c))) continue;
            kept.add(c);
            headers.add(table.header(c));
        }
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < table.rowCount(); r++) {
            List<String> row = new ArrayList<>();
            // A missing cell becomes an empty string, which relations reads as NaN.
            for (int c : kept) row.add(missing.isMissing(table.cell(r, c)) ? "" : table.cell(r, c));
            rows.add(row);
        }
        return relations(CsvTable.of(headers, rows));
    }

    /**
     * The relations a table's data hold. Each column is calculated by one relation at most, and
     * none that would make a column calculated, through others, from itself. Columns are tried
     * as calculated from the last one back, since calculated columns usually follow their inputs:
     * with density = mass / volume, volume = mass / density is then refused.
     */
    public static Result relations(CsvTable table) {
        List<ColumnInfo> info = ColumnInfo.of(table);
        // Constant columns are left out: a constant zero would make any copy a sum.
        List<Integer> numeric = new ArrayList<>();
        // A column qualifies when ColumnInfo marks it numeric and it has at least two distinct
        // values.
        for (ColumnInfo c : info) if (c.isNumeric() && c.getDistinctCount() > 1) numeric.add(c.getIndex());
        // Indexed by column number; entries for columns not in numeric stay null, and only numeric
        // columns are ever read as children or terms.
        double[][] x = new double[table.columnCount()][];
        for (int c : numeric) {
            x[c] = new double[table.rowCount()];
            for (int r = 0; r < table.rowCount(); r++) {
                String cell = table.cell(r, c);
                // A blank or whitespace-only cell becomes NaN, which holds and copies treat as a
                // missing value.
                x[c][r] = cell == null || cell.trim().isEmpty() ? Double.NaN : JsCompat.toNumber(cell);
            }
        }
        Map<String, List<String>> inputsOf = new HashMap<>();
        List<DeterministicIdentity> identities = new ArrayList<>();
        List<RatioRelation> ratios = new ArrayList<>();
        List<PartitionedIdentity> partitioned = new ArrayList<>();
        // inputsOf grows as the loop runs, so each column declared earlier, further right, limits
        // every later choice through acyclic.
        for (int k = numeric.size() - 1; k >= 0; k--) {
            int child = numeric.get(k);
            // A two-valued column matches sums and copies of others by chance too easily.
            if (info.get(child).getDistinctCount() < 3) continue;
            String name = table.header(child);
            List<Integer> others = new ArrayList<>(numeric);
            // k is an int, so remove(int) drops the child by its position in the list, not by its
            // column number.
            others.remove(k);
            // Sum is tried before ratio and partition, so a column that fits more than one is
            // recorded as a sum.
            int[] terms = sum(x, child, others, table, inputsOf);
            if (terms != null) {
                DeterministicIdentity identity = new DeterministicIdentity(name, names(table, terms));
                identities.add(identity);
                inputsOf.put(name, identity.getInputs());
                continue;
            }
            int[] ratio = ratio(x, child, others, table, inputsOf);
            if (ratio != null) {
                RatioRelation relation = new RatioRelation(name, table.header(ratio[0]), table.header(ratio[1]));
                ratios.add(relation);
                inputsOf.put(name, relation.getInputs());
                continue;
            }
            PartitionedIdentity p = partition(x, child, others, table, info, inputsOf);
            if (p != null) {
                partitioned.add(p);
                inputsOf.put(name, p.getInputs());
            }
        }
        return new Result(table, identities, partitioned, ratios);
    }

    /** The fewest columns (two or three) the child is the sum of, or null. */
    private static int[] sum(double[][] x, int child, List<Integer> others, CsvTable table,
                             Map<String, List<String>> inputsOf) {
        int n = others.size();
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                // Pairs come before triples, so a two-term sum wins over a three-term one; among
                // pairs, the first in column order is taken.
                int[] t = {others.get(a), others.get(b)};
                if (holds(x, child, t, false) && acyclic(table, child, t, inputsOf)) return t;
            }
        }
        // With 40 other columns there are already 9,880 triples per child; beyond that the
        // three-term search is skipped.
        if (n > MAX_COLUMNS_FOR_THREE_TERMS) return null;
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                for (int c = b + 1; c < n; c++) {
                    int[] t = {others.get(a), others.get(b), others.get(c)};
                    if (holds(x, child, t, false) && acyclic(table, child, t, inputsOf)) return t;
                }
            }
        }
        return null;
    }

    /** The numerator and denominator the child is the ratio of, or null. */
    private static int[] ratio(double[][] x, int child, List<Integer> others, CsvTable table,
                               Map<String, List<String>> inputsOf) {
        for (int a : others) {
            for (int b : others) {
                int[] t = {a, b};
                // Both orders of each pair are tried, so a / b and b / a are separate candidates.
                if (a != b && holds(x, child, t, true) && acyclic(table, child, t, inputsOf)) return t;
            }
        }
        return null;
    }

    /** Whether the child equals the sum (or the ratio) of the terms on enough rows, and on every one. */
    private static boolean holds(double[][] x, int child, int[] t, boolean ratio) {
        int rows = 0;
        for (int r = 0; r < x[child].length; r++) {
            // The value is computed before the NaN test, which is harmless because a NaN row is
            // then skipped. A zero denominator gives an infinite or NaN quotient that equal
            // matches to no finite child value, so such a row rejects the ratio.
            double value = ratio ? x[t[0]][r] / x[t[1]][r] : 0;
            for (int i = 0; !ratio && i < t.length; i++) value += x[t[i]][r];
            // A row missing any of the columns says nothing either way.
            if (Double.isNaN(x[child][r]) || Double.isNaN(x[t[0]][r]) || Double.isNaN(x[t[1]][r])
                    || t.length > 2 && Double.isNaN(x[t[2]][r])) continue;
            // One mismatching row rejects the relation, however many other rows match.
            if (!equal(x[child][r], value)) return false;
            rows++;
        }
        // Rows skipped for missing values do not count toward MIN_ROWS.
        return rows >= MIN_ROWS;
    }

    /**
     * The partition column and terms the child copies, or null. A partition column has from two
     * to {@link ColumnInfo#MAX_DISCRETE_STATES} values, and at least two of them choose different
     * terms: a single term throughout is a plain copy.
     */
    private static PartitionedIdentity partition(double[][] x, int child, List<Integer> others, CsvTable table,
                                                 List<ColumnInfo> info, Map<String, List<String>> inputsOf) {
        for (ColumnInfo p : info) {
            int pc = p.getIndex();
            // Any column may act as the partition, numeric or not; its distinct count bounds how
            // many groups form.
            if (pc == child || p.getDistinctCount() < 2 || p.getDistinctCount() > ColumnInfo.MAX_DISCRETE_STATES) {
                continue;
            }
            Map<String, List<Integer>> rowsOf = new LinkedHashMap<>();
            for (int r = 0; r < table.rowCount(); r++) {
                String v = table.cell(r, pc);
                if (v != null && !v.trim().isEmpty() && !Double.isNaN(x[child][r])) {
                    // Values are trimmed, so "N" and " N" fall in one group; rows with no child
                    // value join no group, and groups keep first-seen order.
                    rowsOf.computeIfAbsent(v.trim(), k -> new ArrayList<>()).add(r);
                }
            }
            int total = 0;
            List<Integer> terms = new ArrayList<>();
            for (List<Integer> rows : rowsOf.values()) {
                total += rows.size();
                Integer term = null;
                for (int t : others) {
                    // pc is excluded so a numeric partition column cannot be one of its own terms;
                    // each group takes the first column in others that matches it.
                    if (t != pc && copies(x, child, t, rows)) {
                        term = t;
                        break;
                    }
                }
                // One group without a term rejects this partition column: fewer terms than groups
                // then fail the check below.
                if (term == null) break;
                terms.add(term);
            }
            int[] inputs = terms.stream().mapToInt(Integer::intValue).toArray();
            // Example: region with values N and S, and sales equal to north on the N rows and to
            // south on the S rows, at least 20 rows in all, gives the terms [north, south].
            if (terms.size() == rowsOf.size() && new HashSet<>(terms).size() > 1 && total >= MIN_ROWS
                    && acyclic(table, child, append(inputs, pc), inputsOf)) {
                // Values and term names line up by position, because both come from the same pass
                // over rowsOf.
                return new PartitionedIdentity(table.header(child), p.getName(),
                        new ArrayList<>(rowsOf.keySet()), names(table, inputs));
            }
        }
        return null;
    }

    /** Whether column t has a value equal to the child's in each of the rows. */
    private static boolean copies(double[][] x, int child, int t, List<Integer> rows) {
        // A missing value in the candidate term fails the copy; the child is never NaN here,
        // because partition grouped only rows that have a child value.
        for (int r : rows) if (Double.isNaN(x[t][r]) || !equal(x[child][r], x[t][r])) return false;
        return true;
    }

    /** Whether declaring child from the inputs leaves no column calculated from itself. */
    private static boolean acyclic(CsvTable table, int child, int[] inputs, Map<String, List<String>> inputsOf) {
        String target = table.header(child);
        // Walks depth-first through the inputs of the inputs. Example: with total recorded from
        // [a, b], declaring a from [total, x] pops x, then total, which pushes a and b, and
        // reaching a returns false.
        List<String> stack = new ArrayList<>(names(table, inputs));
        Set<String> seen = new HashSet<>();
        while (!stack.isEmpty()) {
            String c = stack.remove(stack.size() - 1);
            if (c.equals(target)) return false;
            if (seen.add(c)) stack.addAll(inputsOf.getOrDefault(c, new ArrayList<>()));
        }
        return true;
    }

    private static boolean equal(double a, double b) {
        // Relative tolerance: 1000000 and 1000000.5 are equal, as 0.5 is within 1e-6 times
        // 1000000.5, but 100 and 100.001 are not. A nonzero value never equals zero, an infinite b
        // matches only the same infinity, and NaN matches nothing.
        return a == b || Double.isFinite(b) && Math.abs(a - b) <= TOLERANCE * Math.max(Math.abs(a), Math.abs(b));
    }

    private static int[] append(int[] a, int v) {
        int[] out = Arrays.copyOf(a, a.length + 1);
        out[a.length] = v;
        return out;
    }

    private static List<String> names(CsvTable table, int[] columns) {
        List<String> out = new ArrayList<>();
        for (int c : columns) out.add(table.header(c));
        return out;
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        // optString turns non-string entries into their text, and a null array gives an empty
        // list.
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}

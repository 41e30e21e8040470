/*
 * Turns string rows into typed columns that searches read either as numbers or as state codes.
 * fromRows checks that every row is full and every cell non-blank, and parses a column as numbers
 * when every cell matches NUMBER. It then decides the column's type and codes categorical columns:
 * text by first appearance, numbers by ascending value. fromTable first drops blank lines, takes
 * the first remaining line as the header and can set constant columns aside. Each column keeps up
 * to two parallel views, numeric and codes, and a column has codes exactly when it has state
 * labels. subset and toDiscreteDataset derive new datasets from these arrays without parsing
 * again.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A dataset whose columns are each either continuous or categorical. A column is
 * categorical when it is named categorical, when any of its cells is not a number, or when
 * it holds no more distinct numbers than {@code maxDiscreteStates}; every other column is
 * continuous. A column whose cells are all numbers keeps its numeric values whatever its
 * type, so numeric-only searches can read a numbered category as a number.
 *
 * <p>Like {@link DiscreteDataset}, the data must be complete: a blank cell is rejected.
 */
public final class MixedDataset implements Dataset {

    /**
     * Plain decimal or scientific numbers with an optional sign, such as 3, -2.5, .5, 1. or 6e-3.
     * Words such as NaN or Infinity and thousands separators do not match, so a column holding
     * them is text.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private final List<String> variableNames;
    /**
     * Built from the names in order; where two columns share a name the later index wins, as put
     * overwrites.
     */
    private final Map<String, Integer> indexByName = new HashMap<>();
    /** numeric[variable][row], or null where some cell of the column is not a number. */
    private final double[][] numeric;
    /** codes[variable][row] = state index, or null where the column is continuous. */
    private final int[][] codes;
    /** The state labels of each categorical column; null for a continuous one. */
    private final List<List<String>> stateLabels;
    private final int rowCount;
    /**
     * Empty unless fromTable split constant columns off; it is replaced, never mutated.
     */
    private Map<String, String> constantVariables = Collections.emptyMap();

    private MixedDataset(List<String> variableNames, double[][] numeric, int[][] codes,
                         List<List<String>> stateLabels, int rowCount) {
        // The given list is wrapped rather than copied, so both callers pass a list built only for
        // this dataset.
        this.variableNames = Collections.unmodifiableList(variableNames);
        this.numeric = numeric;
        this.codes = codes;
        this.stateLabels = stateLabels;
        this.rowCount = rowCount;
        for (int v = 0; v < variableNames.size(); v++) {
            indexByName.put(variableNames.get(v), v);
        }
    }

    /**
     * Types and codes string rows.
     *
     * @param categorical names of the columns always read as categories; null for none
     * @param maxDiscreteStates a numeric column with at most this many distinct values is
     *     categorical; 0 reads every numeric column as continuous
     */
    public static MixedDataset fromRows(List<String> variableNames, List<List<String>> rows,
                                        Set<String> categorical, int maxDiscreteStates) {
        int width = variableNames.size();
        int n = rows.size();
        // This also rejects a table with a header and no data lines.
        if (n == 0) {
            throw new StructureLearningException("Dataset has no rows");
        }
        String[][] cells = new String[width][n];
        for (int r = 0; r < n; r++) {
            List<String> row = rows.get(r);
            if (row.size() != width) {
                throw new StructureLearningException("Row " + r + " has " + row.size()
                        + " values, expected " + width);
            }
            for (int v = 0; v < width; v++) {
                // A null cell counts as blank. Whitespace is trimmed before parsing and labelling,
                // so ' a' and 'a' are one state.
                String cell = row.get(v) == null ? "" : row.get(v).trim();
                if (cell.isEmpty()) {
                    throw new StructureLearningException("Missing value at row " + r
                            + ", column '" + variableNames.get(v) + "'. This engine requires "
                            + "complete data; impute or drop incomplete rows first.");
                }
                cells[v][r] = cell;
            }
        }
        double[][] numeric = new double[width][];
        int[][] codes = new int[width][];
        List<List<String>> labels = new ArrayList<>(width);
        for (int v = 0; v < width; v++) {
            // The numeric view is kept even when the column then becomes categorical.
            numeric[v] = parse(cells[v]);
            boolean forced = categorical != null && categorical.contains(variableNames.get(v));
            // Example with maxDiscreteStates 5: a column of 0 and 1 is categorical with two
            // states. A column of 40 distinct heights is continuous. A column holding one word
            // anywhere is categorical.
            if (forced || numeric[v] == null || fewValues(numeric[v], maxDiscreteStates)) {
                codes[v] = new int[n];
                labels.add(Collections.unmodifiableList(numeric[v] == null
                        ? codeByAppearance(cells[v], codes[v])
                        : codeByValue(cells[v], numeric[v], codes[v])));
            } else {
                labels.add(null);
            }
        }
        return new MixedDataset(new ArrayList<>(variableNames), numeric, codes, labels, n);
    }

    /**
     * Reads a parsed table, skipping blank lines, optionally setting single-valued columns
     * aside as constants.
     *
     * @param name the table's name, for messages
     */
    public static MixedDataset fromTable(CsvTable table, String name, Set<String> categorical,
                                         int maxDiscreteStates, boolean dropConstantColumns) {
        List<List<String>> lines = DiscreteDataset.lines(table);
        List<String> header = null;
        int[] kept = new int[lines.size()];
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            // A line whose cells are all null or blank is skipped, both before the header and
            // after it.
            if (lines.get(i).stream().allMatch(c -> c == null || c.trim().isEmpty())) {
                continue;
            }
            if (header == null) {
                header = new ArrayList<>();
                for (String c : lines.get(i)) {
                    // Removes a byte-order mark that the first cell may carry, so the first name
                    // matches what callers look up.
                    header.add(c.replace("\uFEFF", "").trim());
                }
            } else {
                kept[count++] = i;
            }
        }
        if (header == null) {
            throw new StructureLearningException("Empty data file: " + name);
        }
        // Only the data lines after the header survive; kept holds their positions in order.
        List<List<String>> rows = DiscreteDataset.linesAt(lines, Arrays.copyOf(kept, count));
        if (!dropConstantColumns) {
            return fromRows(header, rows, categorical, maxDiscreteStates);
        }
        ConstantColumns split = ConstantColumns.split(header, rows);
        MixedDataset data = fromRows(split.header, split.rows, categorical, maxDiscreteStates);
        // Set after typing, so the constants take no part in the typed columns.
        data.constantVariables = split.constants;
        return data;
    }

    /** The column's values, or null where some cell is not a finite number. */
    private static double[] parse(String[] cells) {
        double[] values = new double[cells.length];
        for (int r = 0; r < cells.length; r++) {
            // One non-matching cell makes the whole column text, returning null at once.
            if (!NUMBER.matcher(cells[r]).matches()) {
                return null;
            }
            // Adding zero turns -0 into 0, so both spell one value.
            values[r] = Double.parseDouble(cells[r]) + 0.0;
            // A value too large for a double, such as 1e400, parses to infinity and also makes the
            // column text.
            if (Double.isInfinite(values[r])) {
                return null;
            }
        }
        return values;
    }

    private static boolean fewValues(double[] values, int maxDiscreteStates) {
        Set<Double> seen = new HashSet<>();
        for (double value : values) {
            // Stops at the first distinct value past the limit. Example: with limit 3, the values
            // 1, 2, 1, 3 give three distinct values, so true; a fourth distinct value returns
            // false at once. With limit 0 the first value already exceeds it. Boxed Double
            // equality tells -0.0 from 0.0, which is why parse adds zero.
            if (seen.add(value) && seen.size() > maxDiscreteStates) {
                return false;
            }
        }
        return true;
    }

    /** Text states in order of first appearance. */
    private static List<String> codeByAppearance(String[] cells, int[] codes) {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int r = 0; r < cells.length; r++) {
            // putIfAbsent returns null for a new label, whose code is then the last index.
            // Example: a, b, a gives codes 0, 1, 0 and labels [a, b].
            Integer code = index.putIfAbsent(cells[r], index.size());
            codes[r] = code == null ? index.size() - 1 : code;
        }
        return new ArrayList<>(index.keySet());
    }

    /** Numeric states in ascending order, each labelled as first written. */
    private static List<String> codeByValue(String[] cells, double[] values, int[] codes) {
        double[] distinct = Arrays.stream(values).distinct().sorted().toArray();
        String[] labels = new String[distinct.length];
        for (int r = 0; r < values.length; r++) {
            // The value's position in the sorted distinct array is its code. Example: cells 2.0,
            // 1, 2 give distinct [1, 2], codes 1, 0, 1 and labels [1, 2.0], since the first
            // spelling of each value is kept.
            codes[r] = Arrays.binarySearch(distinct, values[r]);
            if (labels[codes[r]] == null) {
                labels[codes[r]] = cells[r];
            }
        }
        return Arrays.asList(labels);
    }

    /** The given rows and variables, keeping each column's type and state labels. */
    public MixedDataset subset(int[] rows, int[] variables) {
        List<String> names = new ArrayList<>(variables.length);
        double[][] keptNumeric = new double[variables.length][];
        int[][] keptCodes = new int[variables.length][];
        List<List<String>> labels = new ArrayList<>(variables.length);
        for (int k = 0; k < variables.length; k++) {
            // Rows and variables index this dataset; a row index may repeat, since each row is
            // copied on its own.
            int v = variables[k];
            names.add(variableNames.get(v));
            // Label lists are shared, not copied. They keep every state even when no chosen row
            // holds it, so state counts and codes stay as in the full dataset.
            labels.add(stateLabels.get(v));
            if (numeric[v] != null) {
                keptNumeric[k] = new double[rows.length];
                for (int r = 0; r < rows.length; r++) {
                    keptNumeric[k][r] = numeric[v][rows[r]];
                }
            }
            if (codes[v] != null) {
                keptCodes[k] = new int[rows.length];
                for (int r = 0; r < rows.length; r++) {
                    keptCodes[k][r] = codes[v][rows[r]];
                }
            }
        }
        return new MixedDataset(names, keptNumeric, keptCodes, labels, rows.length);
    }

    /**
     * The coded categorical view of a dataset whose columns are all categorical, with the
     * same state indices and labels (a state no row holds is kept) and the same constants.
     */
    public DiscreteDataset toDiscreteDataset() {
        if (!isAllDiscrete()) {
            throw new StructureLearningException("Only categorical data has a coded view; "
                    + String.join("; ", describeTypes()));
        }
        int width = variableNames.size();
        // DiscreteDataset codes states by first appearance, so leading rows that walk each
        // column through its states in order fix the same indices; they are cut off again.
        int pad = 0;
        for (List<String> l : stateLabels) {
            pad = Math.max(pad, l.size());
        }
        // Example: labels [x, y] in one column and [p, q, r] in another give three leading lines,
        // x,p then y,q then y,r. The shorter column repeats its last state, which adds no new
        // state, so first-appearance order still matches label order.
        final int leading = pad;
        // The lines are views computed on each get, so neither the padding nor the data is copied
        // here.
        List<List<String>> lines = new AbstractList<List<String>>() {
            @Override
            public List<String> get(int line) {
                return new AbstractList<String>() {
                    @Override
                    public String get(int v) {
                        List<String> labels = stateLabels.get(v);
                        // Lines past the padding map back to data row line - leading, and each
                        // code is turned back into its label.
                        return labels.get(line < leading ? Math.min(line, labels.size() - 1)
                                : codes[v][line - leading]);
                    }

                    @Override
                    public int size() {
                        return width;
                    }
                };
            }

            @Override
            public int size() {
                return leading + rowCount;
            }
        };
        int[] rows = new int[rowCount];
        int[] all = new int[width];
        // Selects the lines from leading onwards, which drops the padding rows but keeps every
        // state the padding introduced.
        Arrays.setAll(rows, r -> r + leading);
        Arrays.setAll(all, v -> v);
        DiscreteDataset coded = DiscreteDataset.fromRows(variableNames, lines).subset(rows, all);
        coded.setConstantVariables(constantVariables);
        return coded;
    }

    /** Fails, naming the columns, unless every column holds only numbers. */
    public void requireAllNumeric(String what) {
        // A categorical column whose cells were all numbers passes, since its numeric view exists.
        List<String> text = new ArrayList<>();
        for (int v = 0; v < numeric.length; v++) {
            if (numeric[v] == null) {
                text.add("'" + variableNames.get(v) + "'");
            }
        }
        if (!text.isEmpty()) {
            throw new StructureLearningException(what + " reads numeric columns only; "
                    + String.join(", ", text) + (text.size() == 1 ? " holds" : " hold")
                    + " categories or text. Leave such columns out, or use GES or BOSS.");
        }
    }

    /** One line per column: its name and how it was read. */
    public List<String> describeTypes() {
        List<String> out = new ArrayList<>(variableNames.size());
        for (int v = 0; v < variableNames.size(); v++) {
            // Example: a categorical column of three numbers reads 'age: categorical, 3 numeric
            // states'.
            out.add(variableNames.get(v) + ": " + (codes[v] == null ? "continuous"
                    : "categorical, " + getStateCount(v) + (numeric[v] == null ? " text" : " numeric")
                    + " states"));
        }
        return out;
    }

    /** The numeric values of a column (do not mutate). */
    public double[] getContinuousColumn(int variable) {
        if (numeric[variable] == null) {
            throw new StructureLearningException("Column '" + variableNames.get(variable)
                    + "' holds categories or text, not numbers");
        }
        // Also returned for a categorical column whose cells were all numbers.
        return numeric[variable];
    }

    /** The state indices of a categorical column (do not mutate). */
    public int[] getDiscreteColumn(int variable) {
        if (codes[variable] == null) {
            throw new StructureLearningException("Column '" + variableNames.get(variable)
                    + "' is continuous, not categorical");
        }
        return codes[variable];
    }

    /** The state labels of a categorical column; empty for a continuous one. */
    public List<String> getStateLabels(int variable) {
        List<String> labels = stateLabels.get(variable);
        return labels == null ? Collections.emptyList() : labels;
    }

    public boolean isAllContinuous() {
        // With no columns, both this and isAllDiscrete return true.
        for (int[] column : codes) {
            if (column != null) {
                return false;
            }
        }
        return true;
    }

    public boolean isAllDiscrete() {
        for (int[] column : codes) {
            if (column == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, String> getConstantVariables() {
        return constantVariables;
    }

    @Override
    public int getVariableCount() {
        return variableNames.size();
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public List<String> getVariableNames() {
        return variableNames;
    }

    @Override
    public String getVariableName(int variable) {
        return variableNames.get(variable);
    }

    @Override
    public int indexOf(String name) {
        Integer i = indexByName.get(name);
        return i == null ? -1 : i;
    }

    @Override
    public boolean isDiscrete(int variable) {
        return codes[variable] != null;
    }

    /** The number of states of a categorical column; 0 for a continuous one. */
    @Override
    public int getStateCount(int variable) {
        return codes[variable] == null ? 0 : stateLabels.get(variable).size();
    }

    @Override
    public String toString() {
        return "MixedDataset(" + getVariableCount() + " variables, " + rowCount + " rows)";
    }
}

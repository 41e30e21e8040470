package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assigns each row of a dataset to one named dataset.
 *
 * <p>A dataset observes a variable only if the variable actually varies within it; a column
 * held fixed in every row of a dataset is treated as not measured there.
 */
public final class DatasetSplit {

    private final List<String> names;
    private final int[] datasetOfRow;
    private final int[][] rowsOf;

    /**
     * Every row must name a dataset in 0..names.size()-1, and every dataset needs at least one
     * row; otherwise construction fails. Row numbers in the message are 1-based.
     */
    public DatasetSplit(List<String> names, int[] datasetOfRow) {
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        // Copied so that later writes to the caller's array cannot make datasetOfRow disagree with
        // rowsOf.
        this.datasetOfRow = datasetOfRow.clone();
        int[] counts = new int[names.size()];
        for (int r = 0; r < datasetOfRow.length; r++) {
            int g = datasetOfRow[r];
            if (g < 0 || g >= names.size()) {
                throw new StructureLearningException(
                        "Row " + (r + 1) + " names dataset " + g + " of " + names.size());
            }
            counts[g]++;
        }
        // Sized from the counting pass, so each dataset gets an array of exactly its row count.
        rowsOf = new int[names.size()][];
        for (int g = 0; g < names.size(); g++) {
            if (counts[g] == 0) {
                throw new StructureLearningException(
                        "Dataset '" + names.get(g) + "' has no rows");
            }
            rowsOf[g] = new int[counts[g]];
        }
        int[] filled = new int[names.size()];
        // Filling in row order leaves each rowsOf[g] ascending, as rowsOf(int) promises.
        for (int r = 0; r < datasetOfRow.length; r++) {
            int g = datasetOfRow[r];
            rowsOf[g][filled[g]++] = r;
        }
    }

    /** Builds the split from one string label per row, in order of first appearance. */
    public static DatasetSplit fromLabels(List<String> labels) {
        // Insertion order fixes dataset indices by first appearance: labels [b, a, b] give names
        // [b, a] and rows mapped to [0, 1, 0]. Labels are matched with equals, so nothing is
        // trimmed or case-folded.
        Map<String, Integer> index = new LinkedHashMap<>();
        int[] of = new int[labels.size()];
        for (int r = 0; r < labels.size(); r++) {
            Integer g = index.get(labels.get(r));
            if (g == null) {
                g = index.size();
                index.put(labels.get(r), g);
            }
            of[r] = g;
        }
        return new DatasetSplit(new ArrayList<>(index.keySet()), of);
    }

    public int size() {
        return names.size();
    }

    public List<String> getNames() {
        return names;
    }

    public int getRowCount() {
        return datasetOfRow.length;
    }

    public int datasetOf(int row) {
        return datasetOfRow[row];
    }

    /** A copy of the row indices belonging to the dataset, in ascending order. */
    public int[] rowsOf(int dataset) {
        // Cloned so callers cannot reorder the split's own index.
        return rowsOf[dataset].clone();
    }

    /**
     * Which variables each dataset actually measures: {@code [dataset][variable]}. A variable
     * whose value is the same across every row of a dataset is treated as unseen there.
     */
    public boolean[][] measured(Dataset data) {
        // Split row indices are used directly on the data's columns, so both row counts must agree
        // first.
        requireRows(data);
        boolean[][] out = new boolean[size()][data.getVariableCount()];
        for (int g = 0; g < size(); g++) {
            for (int v = 0; v < data.getVariableCount(); v++) {
                out[g][v] = varies(data, v, rowsOf[g]);
            }
        }
        return out;
    }

    /** Names of the variables measured in no dataset at all. */
    public List<String> measuredInNoDataset(Dataset data) {
        boolean[][] measured = measured(data);
        List<String> out = new ArrayList<>();
        for (int v = 0; v < data.getVariableCount(); v++) {
            boolean any = false;
            for (boolean[] dataset : measured) {
                any |= dataset[v];
            }
            if (!any) {
                out.add(data.getVariableName(v));
            }
        }
        return out;
    }

    /** Fails fast when the split covers a different number of rows than the data in hand. */
    void requireRows(Dataset data) {
        if (data.getRowCount() != datasetOfRow.length) {
            throw new StructureLearningException("The dataset split covers "
                    + datasetOfRow.length + " rows but the data has " + data.getRowCount());
        }
    }

    /** Restricts any dataset to the given rows and variable columns, keeping its concrete type. */
    public static Dataset subset(Dataset data, int[] rows, int[] variables) {
        if (data instanceof DiscreteDataset) {
            return ((DiscreteDataset) data).subset(rows, variables);
        }
        if (data instanceof MixedDataset) {
            return ((MixedDataset) data).subset(rows, variables);
        }
        throw new IllegalArgumentException(
                "Cannot take a subset of " + data.getClass().getSimpleName());
    }

    static boolean varies(Dataset data, int variable, int[] rows) {
        // With fewer than two rows nothing can vary, so a one-row dataset measures no variable.
        if (rows.length < 2) {
            return false;
        }
        if (data instanceof DiscreteDataset) {
            int[] column = ((DiscreteDataset) data).getColumn(variable);
            for (int r : rows) {
                // Comparing each row with the first is enough: any one differing row proves the
                // column is not held fixed.
                if (column[r] != column[rows[0]]) {
                    return true;
                }
            }
            return false;
        }
        // Every type other than DiscreteDataset is read as a MixedDataset from here on.
        MixedDataset mixed = (MixedDataset) data;
        if (mixed.isDiscrete(variable)) {
            int[] column = mixed.getDiscreteColumn(variable);
            for (int r : rows) {
                if (column[r] != column[rows[0]]) {
                    return true;
                }
            }
            return false;
        }
        double[] column = mixed.getContinuousColumn(variable);
        for (int r : rows) {
            if (column[r] != column[rows[0]]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("DatasetSplit(");
        for (int g = 0; g < size(); g++) {
            out.append(g == 0 ? "" : ", ").append(names.get(g)).append(": ").append(rowsOf[g].length);
        }
        return out.append(" rows)").toString();
    }
}

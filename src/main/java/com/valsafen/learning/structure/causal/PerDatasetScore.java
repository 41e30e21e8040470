package com.valsafen.learning.structure.causal;

import java.util.List;
import java.util.function.BiFunction;

/**
 * A score that respects the alignment of a {@link DatasetSplit}: each dataset is scored with
 * its own score over the variables it measured and its own rows, and the local scores are the
 * <em>sum</em> of those per-dataset scores.
 *
 * <p>This is how a variable that one dataset did not measure stays out of that dataset's score.
 * Each per-dataset score is built over only that dataset's own measures and that dataset's own
 * rows, so a variable it does not carry is neither a node it can see nor a parent it can read off.
 * A parent that a dataset did not measure is dropped from that dataset's parent set, and a child
 * that a dataset did not measure contributes nothing from that dataset.
 */
public final class PerDatasetScore implements Score {

    private final List<String> names;
    private final int sampleSize;
    private final String[] datasetNames;

    /** The score of each dataset, in alignment order; {@code null} where a dataset measured nothing. */
    private final Score[] scores;

    /** Each dataset's measure of a variable, or {@code -1} where that dataset did not measure it. */
    private final int[][] local;

    /** The first present per-dataset score, which stands for the whole where one answer is needed. */
    private final Score representative;

    private PerDatasetScore(List<String> names, int sampleSize, String[] datasetNames, Score[] scores, int[][] local) {
        this.names = names;
        this.sampleSize = sampleSize;
        this.datasetNames = datasetNames;
        this.scores = scores;
        this.local = local;
        Score first = null;
        for (Score s : scores) {
            if (s != null) {
                first = s;
                break;
            }
        }
        this.representative = first;
    }

    /**
     * Builds the decomposed score: for each dataset, {@code scoreOn} is given that dataset's
     * own rows and the variables it measured — and only those — and the local scores sum.
     * A dataset that measured no variable gets no score.
     *
     * @param data    the data
     * @param split   the rows, split by dataset
     * @param scoreOn the score to compute for one dataset's rows over a set of variables
     *
     * @return the decomposed score
     */
    public static PerDatasetScore build(Dataset data, DatasetSplit split, BiFunction<int[], int[], Score> scoreOn) {
        split.requireRows(data);
        boolean[][] measured = split.measured(data);
        int n = data.getVariableCount();

        Score[] scores = new Score[split.size()];
        int[][] local = new int[split.size()][n];
        String[] datasetNames = split.getNames().toArray(new String[0]);

        for (int g = 0; g < split.size(); g++) {
            int variables = 0;
            for (int v = 0; v < n; v++) {
                // Measured variables are numbered 0, 1, 2, ... in global order and the rest get
                // -1; measured {0, 2, 3} of four variables gives [0, -1, 1, 2].
                local[g][v] = measured[g][v] ? variables++ : -1;
            }
            // A dataset with no measures keeps a null score. Its map row is all -1, so the score
            // methods skip it before touching scores[g].
            if (variables == 0) {
                continue;
            }
            int[] columns = new int[variables];
            for (int v = 0; v < n; v++) {
                if (local[g][v] >= 0) {
                    // Inverts the map so that columns[local] is the global index, which makes
                    // columns ascending.
                    columns[local[g][v]] = v;
                }
            }
            // The returned score is addressed in this dataset's local numbering, which is why
            // every call below translates child and parents first.
            scores[g] = scoreOn.apply(split.rowsOf(g), columns);
        }
        // The sample size reported is the whole dataset's row count, not any one dataset's.
        return new PerDatasetScore(data.getVariableNames(), data.getRowCount(), datasetNames, scores, local);
    }

    /** The parents that this dataset measured, in its own numbering. */
    private int[] localParents(int g, int[] parents) {
        int[] map = local[g];
        // Counted first so the result is sized exactly; kept parents stay in the caller's order.
        int kept = 0;
        for (int p : parents) {
            if (map[p] >= 0) {
                kept++;
            }
        }
        int[] out = new int[kept];
        int o = 0;
        for (int p : parents) {
            if (map[p] >= 0) {
                out[o++] = map[p];
            }
        }
        return out;
    }

    @Override
    public double localScore(int child, int[] parents) {
        double total = 0.0;
        for (int g = 0; g < scores.length; g++) {
            // A dataset that did not measure the child adds nothing, so a child measured nowhere
            // scores 0.0.
            int c = local[g][child];
            if (c < 0) {
                continue;
            }
            double s = scores[g].localScore(c, localParents(g, parents));
            // One dataset ruling the family out rules out the sum, so the remaining datasets are
            // not scored.
            if (s == Double.NEGATIVE_INFINITY) {
                return Double.NEGATIVE_INFINITY;
            }
            total += s;
        }
        return total;
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        long total = 0;
        for (int g = 0; g < scores.length; g++) {
            int c = local[g][child];
            if (c < 0) {
                continue;
            }
            long p = scores[g].freeParameters(c, localParents(g, parents));
            // A -1 from any dataset means no count exists for the whole.
            if (p < 0) {
                return -1;
            }
            total += p;
        }
        return total;
    }

    @Override
    public double supersetBound(int child, int[] parents) {
        double total = 0.0;
        for (int g = 0; g < scores.length; g++) {
            int c = local[g][child];
            if (c < 0) {
                continue;
            }
            double b = scores[g].supersetBound(c, localParents(g, parents));
            // An unbounded dataset leaves the sum unbounded.
            if (b == Double.POSITIVE_INFINITY) {
                return Double.POSITIVE_INFINITY;
            }
            total += b;
        }
        return total;
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        double[] total = null;
        for (int g = 0; g < scores.length; g++) {
            int c = local[g][child];
            if (c < 0) {
                continue;
            }
            double[] row = scores[g].localScoreWork(c, localParents(g, parents));
            // Any dataset without a work row leaves the whole without one.
            if (row == null) {
                return null;
            }
            if (total == null) {
                // Cloned so the sums below do not write into the array that a per-dataset score
                // returned.
                total = row.clone();
                continue;
            }
            // Rows of different lengths are summed over the shared prefix only, so entries of a
            // later, longer row past it are dropped.
            for (int d = 0; d < Math.min(total.length, row.length); d++) {
                total[d] += row[d];
            }
        }
        // A child measured nowhere gets {1.0}, or null when no dataset has a score at all.
        return total != null ? total : (representative == null ? null : new double[]{1.0});
    }

    @Override
    public double[] localScoreRates() {
        // Rates, penalty discount and effect test all come from the first present score alone.
        return representative == null ? null : representative.localScoreRates();
    }

    @Override
    public int getVariableCount() {
        return names.size();
    }

    @Override
    public int getSampleSize() {
        return sampleSize;
    }

    @Override
    public List<String> getVariableNames() {
        return names;
    }

    @Override
    public double getPenaltyDiscount() {
        return representative == null ? 1.0 : representative.getPenaltyDiscount();
    }

    @Override
    public boolean isScoreEquivalent() {
        // Score equivalent only when every present per-dataset score is.
        for (Score s : scores) {
            // Null entries are skipped, so a split that measured nothing counts as score
            // equivalent.
            if (s != null && !s.isScoreEquivalent()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEffectEdge(double bump) {
        // With no score at all, any positive bump counts as an effect.
        return representative == null ? bump > 0.0 : representative.isEffectEdge(bump);
    }

    /** The number of datasets in the alignment. */
    public int getDatasetCount() {
        return scores.length;
    }

    @Override
    public String toString() {
        return "PerDatasetScore(" + scores.length + " datasets " + String.join(", ", datasetNames)
                + "; " + (representative == null ? "nothing measured" : representative.getClass().getSimpleName()) + ")";
    }
}

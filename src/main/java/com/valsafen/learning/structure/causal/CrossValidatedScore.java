/*
 * Scores a categorical child given its parents by cross-validation. Rows are put into folds once,
 * at construction. Each localScore call then tallies the child's state counts per parent
 * configuration, both per fold and in total, and prices each row with the counts from every other
 * fold. The fold assignment comes from a constant seed, so repeated calls on the same data give
 * the same score. The parameter count and work rates come from DiscreteBicScore, and the superset
 * bound is zero because every held-out term is the logarithm of a probability.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;
import java.util.Random;

/**
 * The held-out fit of a categorical family: each row's log-probability under the child's
 * conditional table estimated from the other folds' rows, summed over rows. Over-fitting costs
 * held-out probability, so there is no penalty to tune.
 */
public final class CrossValidatedScore implements Score {

    static final int FOLDS = 5;
    /** Pseudo-count per configuration, spread evenly over the child's states. */
    static final double PRIOR_PER_CONFIGURATION = 1.0;

    private final DiscreteDataset data;
    private final int folds;
    /** The fold each row is held out in: a fixed-seed shuffle, so row order cannot bias it. */
    private final int[] foldOf;

    public CrossValidatedScore(DiscreteDataset data) {
        this.data = data;
        // Fewer rows than folds would leave folds empty: 3 rows give 3 folds. With 0 rows, the
        // floor of 1 keeps the modulus in foldAssignment from dividing by zero.
        this.folds = Math.max(1, Math.min(FOLDS, data.getRowCount()));
        this.foldOf = foldAssignment(data.getRowCount(), folds, 17L);
    }

    /** Rows dealt round-robin into {@code folds} folds after a shuffle with the given seed. */
    static int[] foldAssignment(int rows, int folds, long seed) {
        int[] order = new int[rows];
        for (int r = 0; r < rows; r++) {
            order[r] = r;
        }
        Random random = new Random(seed);
        // Fisher-Yates shuffle: each position, from the end, swaps with a uniformly chosen
        // position at or before it, so the seeded generator makes every permutation equally
        // likely.
        for (int r = rows - 1; r > 0; r--) {
            int s = random.nextInt(r + 1);
            int t = order[r];
            order[r] = order[s];
            order[s] = t;
        }
        int[] fold = new int[rows];
        for (int r = 0; r < rows; r++) {
            // Dealing the shuffled positions round-robin makes fold sizes differ by at most one;
            // 12 rows in 5 folds give sizes 3, 3, 2, 2, 2.
            fold[order[r]] = r % folds;
        }
        return fold;
    }

    @Override
    public double localScore(int child, int[] parents) {
        int rows = data.getRowCount();
        int states = data.getStateCount(child);
        int[] rank = new int[rows];
        // rank[r] receives each row's parent configuration index, and the return value is the
        // number of configurations that index ranges over, which sizes the tables.
        int configurations = data.rankConfigurations(parents, rank);
        int[] column = data.getColumn(child);
        // counts[fold][configuration * states + state]; the last fold slot holds the totals.
        int[][] counts = new int[folds + 1][configurations * states];
        // Margins count the rows per configuration whatever the child state; they are the
        // denominators of the conditional table.
        int[][] margins = new int[folds + 1][configurations];
        for (int r = 0; r < rows; r++) {
            int cell = rank[r] * states + column[r];
            counts[foldOf[r]][cell]++;
            counts[folds][cell]++;
            margins[foldOf[r]][rank[r]]++;
            margins[folds][rank[r]]++;
        }
        // The unit pseudo-count spread over the states: with 4 states each cell gets 0.25, so an
        // unseen cell keeps a positive probability and the logarithm stays finite.
        double perCell = PRIOR_PER_CONFIGURATION / states;
        double total = 0.0;
        for (int r = 0; r < rows; r++) {
            int cell = rank[r] * states + column[r];
            int f = foldOf[r];
            // With one fold there is nothing to hold out, and the row is scored in sample.
            double trainCell = folds == 1 ? counts[folds][cell] : counts[folds][cell] - counts[f][cell];
            double trainRow = folds == 1 ? margins[folds][rank[r]] : margins[folds][rank[r]] - margins[f][rank[r]];
            total += Math.log((trainCell + perCell) / (trainRow + PRIOR_PER_CONFIGURATION));
        }
        return total;
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return DiscreteBicScore.parameterCount(data, child, parents);
    }

    /** Held-out log-probabilities are never above zero. */
    @Override
    public double supersetBound(int child, int[] parents) {
        return 0.0;
    }

    /**
     * One rank pass over the parents' columns, two over the rows, and the fold tables; a row's
     * held-out logarithm is priced as six row reads.
     */
    @Override
    public double[] localScoreWork(int child, int[] parents) {
        double rows = data.getRowCount();
        double cells = Math.min(data.configurationCount(parents), rows) * data.getStateCount(child);
        // In the order of COUNTING_RATES: one family, no count-tree units, cells over all fold
        // tables and the total, and row reads. The configuration count is capped by the row count.
        return new double[]{1.0, 0.0, cells * (folds + 1), rows * (parents.length + 8)};
    }

    @Override
    public double[] localScoreRates() {
        return DiscreteBicScore.COUNTING_RATES;
    }

    @Override
    public int getSampleSize() {
        return data.getRowCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        // No penalty is applied, so the reported discount is a fixed 1.0.
        return 1.0;
    }

    /** The smoothing is per configuration, so reversing an edge can change the held-out fit. */
    @Override
    public boolean isScoreEquivalent() {
        return false;
    }

    @Override
    public String toString() {
        return "CrossValidatedScore(" + folds + " folds)";
    }
}

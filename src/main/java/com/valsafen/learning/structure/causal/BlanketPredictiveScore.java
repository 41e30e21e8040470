/*
 * Cross-validates a candidate parent set for one target: each row's target value is predicted from
 * counts taken on rows outside that row's fold, and the log-probabilities are summed. score builds
 * a fresh Family for the target with the candidate parents. In blanket mode it also reuses cached
 * Families for the target's children as the graph gives them. For each row it scores every target
 * state, normalises over states and keeps the actual state's share.
 */
package com.valsafen.learning.structure.causal;

import java.util.HashMap;
import java.util.Map;

/**
 * How well a network predicts one target variable on rows it was not fitted to: each row's
 * log-probability of the target's actual value given the evidence, with every conditional table
 * estimated (with a Dirichlet pseudo-count per cell) from the other folds' rows, summed over
 * rows. The evidence is either the target's Markov blanket, which brings in the target's children
 * and their other parents by Bayes' rule, or its non-descendants, which by the Markov property
 * leave only its parents.
 */
public final class BlanketPredictiveScore {

    private final DiscreteDataset data;
    private final CausalGraph dag;
    private final int target;
    private final int folds;
    private final double alpha;
    private final boolean markovBlanket;
    private final int[] foldOf;
    /** The target's children's families, which do not change with the target's parents. */
    private final Map<Integer, Family> childFamilies = new HashMap<>();

    /**
     * @param dag           the network; its children of the target and their other parents are held as they are
     * @param folds         the number of folds
     * @param alpha         the pseudo-count per table cell
     * @param markovBlanket whether the evidence is the Markov blanket rather than the non-descendants
     */
    public BlanketPredictiveScore(DiscreteDataset data, CausalGraph dag, int target, int folds, double alpha,
                                  boolean markovBlanket) {
        this.data = data;
        this.dag = dag;
        this.target = target;
        // Folds are clamped to between 1 and the row count, so even zero rows gives one fold.
        this.folds = Math.max(1, Math.min(folds, data.getRowCount()));
        this.alpha = alpha;
        this.markovBlanket = markovBlanket;
        this.foldOf = CrossValidatedScore.foldAssignment(data.getRowCount(), this.folds, 31L);
    }

    /** The held-out log-probability of the target with its parents replaced by these. */
    public double score(int[] parents) {
        Family own = new Family(target, parents);
        java.util.List<Family> children = new java.util.ArrayList<>();
        if (markovBlanket) {
            for (int child : dag.getChildren(target)) {
                // A child that is also a candidate parent is left out, since it cannot be on both
                // sides of the target.
                if (java.util.Arrays.stream(parents).noneMatch(p -> p == child)) {
                    children.add(childFamilies.computeIfAbsent(child, c -> new Family(c, dag.getParents(c))));
                }
            }
        }
        int states = data.getStateCount(target);
        int[] actual = data.getColumn(target);
        double[] joint = new double[states];
        double total = 0.0;
        // Without the blanket the children list is empty. The smoothed probabilities over the
        // target's states then sum to one, so the normalising term below is zero.
        for (int r = 0; r < data.getRowCount(); r++) {
            double max = Double.NEGATIVE_INFINITY;
            for (int t = 0; t < states; t++) {
                double log = own.logProbability(r, t, t);
                for (Family child : children) {
                    log += child.logProbability(r, child.column[r], t);
                }
                joint[t] = log;
                max = Math.max(max, log);
            }
            double sum = 0.0;
            for (int t = 0; t < states; t++) {
                sum += Math.exp(joint[t] - max);
            }
            // Log-sum-exp with the maximum taken out, so exp does not underflow. For joint values
            // [-1, -3] with actual state 0, this adds -log(1 + e^-2), about -0.127.
            total += joint[actual[r]] - max - Math.log(sum);
        }
        return total;
    }

    /** A family's counts by fold, keyed by its parent configuration. */
    private final class Family {
        final int[] column;
        private final int states;
        private final long targetUnit;
        private final int[] targetColumn;
        private final long[] keys;
        /** Per configuration: counts {@code [fold * states + state]}, the totals in the last fold slot. */
        private final Map<Long, int[]> counts = new HashMap<>();

        Family(int child, int[] parents) {
            column = data.getColumn(child);
            states = data.getStateCount(child);
            targetColumn = data.getColumn(target);
            int rows = data.getRowCount();
            keys = new long[rows];
            long unit = 1L;
            long atTarget = 0L;
            // Keys are mixed-radix. For parents A with 3 states and then B with 2, a row's key is
            // a + 3b; where B is the target, its place value 3 is kept in targetUnit.
            for (int parent : parents) {
                if (parent == target) {
                    atTarget = unit;
                }
                int[] values = data.getColumn(parent);
                for (int r = 0; r < rows; r++) {
                    keys[r] += values[r] * unit;
                }
                unit *= data.getStateCount(parent);
            }
            targetUnit = atTarget;
            for (int r = 0; r < rows; r++) {
                // Each observed configuration gets one array, with a slot per fold and state plus
                // a final block of totals, so a held-out count is a subtraction.
                int[] cell = counts.computeIfAbsent(keys[r], k -> new int[(folds + 1) * states]);
                cell[foldOf[r] * states + column[r]]++;
                cell[folds * states + column[r]]++;
            }
        }

        /**
         * The held-out log-probability of the child taking {@code state} in row {@code r}, with
         * the target, where it is a parent, set to {@code targetState}.
         */
        double logProbability(int r, int state, int targetState) {
            // Swaps the row's actual target value for targetState in the key: a row with a = 1 and
            // target 0 has key 1, and targetState 1 gives 1 + 1 * 3 = 4. When the target is not a
            // parent, targetUnit is 0 and the key is unchanged.
            long key = keys[r] + (targetState - targetColumn[r]) * targetUnit;
            int[] cell = counts.get(key);
            double n = 0.0;
            double hit = 0.0;
            if (cell != null) {
                // With one fold there is nothing to hold out, and the row is scored in sample.
                int held = folds == 1 ? -1 : foldOf[r];
                for (int s = 0; s < states; s++) {
                    // The whole of row r's fold is subtracted from the totals, not just row r, so
                    // only the other folds' rows are counted.
                    int train = cell[folds * states + s] - (held < 0 ? 0 : cell[held * states + s]);
                    n += train;
                    if (s == state) {
                        hit = train;
                    }
                }
            }
            // An unseen configuration, or one seen only in the held fold, gives the uniform log(1
            // / states) when alpha is positive.
            return Math.log((hit + alpha) / (n + alpha * states));
        }
    }
}

/*
 * Scores a categorical family from the child's counts per parent configuration, as returned by
 * data.countObserved, less a BIC penalty. When the parameter count saturates, the penalty becomes
 * infinite and the score negative infinity. The class also supplies parameterCount and
 * COUNTING_RATES, which CrossValidatedScore reuses. Its work estimate replays each family's
 * counting on one metered count tree that is built lazily and kept for the score's lifetime, which
 * is why localScoreWork is synchronized.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * The BIC of a categorical family: the maximum multinomial log-likelihood of the child given each
 * parent configuration, less {@code penaltyDiscount * (r - 1) q / 2 * ln N}.
 */
public final class DiscreteBicScore implements Score {

    /** Nanoseconds per family, per count-tree unit, per table cell and per row read. */
    static final double[] COUNTING_RATES = {2000.0, 5.0, 3.0, 2.0};

    private final DiscreteDataset data;
    private final double penaltyDiscount;
    /**
     * Built on the first localScoreWork call and grown by every later one, under that method's
     * lock.
     */
    private AdTree meter;

    public DiscreteBicScore(DiscreteDataset data, double penaltyDiscount) {
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
    }

    @Override
    public double localScore(int child, int[] parents) {
        double penalty = penalty(child, parents);
        // A saturated parameter count rejects the family before countObserved is called.
        if (Double.isInfinite(penalty)) {
            return Double.NEGATIVE_INFINITY;
        }
        return logLikelihood(data.countObserved(child, parents)) - penalty;
    }

    /** The maximum log-likelihood of count rows {@code [configuration][state]}. */
    static double logLikelihood(int[][] counts) {
        double total = 0.0;
        for (int[] row : counts) {
            long n = 0;
            for (int c : row) {
                n += c;
            }
            for (int c : row) {
                if (c > 0) {
                    // A row of counts 3 and 1 adds 3 ln 0.75 + ln 0.25, about -2.25; zero cells
                    // are skipped, so an all-zero row adds nothing.
                    total += c * Math.log((double) c / n);
                }
            }
        }
        return total;
    }

    private double penalty(int child, int[] parents) {
        long k = freeParameters(child, parents);
        return k == Long.MAX_VALUE ? Double.POSITIVE_INFINITY
                : penaltyDiscount * k / 2.0 * Math.log(data.getRowCount());
    }

    /** {@code (r - 1) q}, saturated at {@code Long.MAX_VALUE}. */
    @Override
    public long freeParameters(int child, int[] parents) {
        return parameterCount(data, child, parents);
    }

    static long parameterCount(DiscreteDataset data, int child, int[] parents) {
        long q = data.configurationCount(parents);
        int free = data.getStateCount(child) - 1;
        // Checked before multiplying so q * free cannot overflow; 4 configurations and 3 child
        // states give 8, and a one-state child gives 0.
        return q > Long.MAX_VALUE / Math.max(1, free) ? Long.MAX_VALUE : q * free;
    }

    /** No superset can fit better than perfectly, and its penalty is at least this family's. */
    @Override
    public double supersetBound(int child, int[] parents) {
        return -penalty(child, parents);
    }

    @Override
    public synchronized double[] localScoreWork(int child, int[] parents) {
        if (meter == null) {
            meter = meter(data);
        }
        return countingWork(data, meter, child, parents);
    }

    /** A metered count tree over the data, grown only by the work counts. */
    static AdTree meter(DiscreteDataset data) {
        int variables = data.getVariableCount();
        int[][] columns = new int[variables][];
        int[] arity = new int[variables];
        for (int v = 0; v < variables; v++) {
            columns[v] = data.getColumn(v);
            arity[v] = data.getStateCount(v);
        }
        return new AdTree(columns, arity, data.getRowCount(), AdTree.budgetFor(data.getRowCount(), variables), true);
    }

    /**
     * The counting work of one family, {families, tree units, table cells, row reads}, as
     * {@code DiscreteDataset.countedWork} prices it, but on one metered tree kept across calls:
     * a search's families share the dataset's tree, so each pays only for the part it grows.
     */
    static double[] countingWork(DiscreteDataset data, AdTree meter, int child, int[] parents) {
        // Appending the child and sorting gives the variable set the tree is queried with,
        // whatever the order of the parents.
        int[] sorted = java.util.Arrays.copyOf(parents, parents.length + 1);
        sorted[parents.length] = child;
        java.util.Arrays.sort(sorted);
        double configurations = data.configurationCount(parents);
        int states = data.getStateCount(child);
        int rows = data.getRowCount();
        // Two passes over the occupied table, with configurations capped at rows: 10 rows, 50
        // configurations and 3 states give 2 * 10 * 3 = 60.
        double sweep = 2.0 * Math.min(configurations, rows) * states;
        long before = meter.work();
        // Repeated variables skip the tree; when the tree gives a table, only the units this call
        // grew it by are charged.
        if (java.util.Arrays.stream(sorted).distinct().count() == sorted.length && meter.contingency(sorted) != null) {
            return new double[]{1.0, meter.work() - before, configurations * states + sweep, 0.0};
        }
        // Otherwise counting is priced as one read per row for the child and for each parent.
        return new double[]{1.0, 0.0, sweep, (double) rows * (1 + parents.length)};
    }

    @Override
    public double[] localScoreRates() {
        return COUNTING_RATES;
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
        return penaltyDiscount;
    }

    /** Markov-equivalent networks have the same likelihood and the same parameter count. */
    @Override
    public boolean isScoreEquivalent() {
        return true;
    }

    @Override
    public String toString() {
        return "DiscreteBicScore(penalty " + penaltyDiscount + ")";
    }
}

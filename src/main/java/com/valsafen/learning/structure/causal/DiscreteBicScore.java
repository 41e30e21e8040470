package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * The BIC of a categorical family: the maximum multinomial log-likelihood of the child given each
 * parent configuration, less {@code penaltyDiscount * (r - 1) q / 2 * ln N}.
 */
public final class DiscreteBicScore implements Score {

    /** Nanoseconds per family, per count-tree unit, per table cell and per row read. */
    static final double[] COUNTING_RATES = {2000.0, 10.0, 3.0, 2.0};

    private final DiscreteDataset data;
    private final double penaltyDiscount;

    public DiscreteBicScore(DiscreteDataset data, double penaltyDiscount) {
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
    }

    @Override
    public double localScore(int child, int[] parents) {
        double penalty = penalty(child, parents);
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
        return q > Long.MAX_VALUE / Math.max(1, free) ? Long.MAX_VALUE : q * free;
    }

    /** No superset can fit better than perfectly, and its penalty is at least this family's. */
    @Override
    public double supersetBound(int child, int[] parents) {
        return -penalty(child, parents);
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        return countingWork(data, child, parents);
    }

    /** The counting work of one family: {families, tree units, table cells, row reads}. */
    static double[] countingWork(DiscreteDataset data, int child, int[] parents) {
        return data.countedWork(new int[]{child}, new int[][]{parents});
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

package com.valsafen.learning.structure.causal;

import cern.jet.stat.Gamma;

import java.util.List;

/**
 * A score with a Poisson sparsity prior on each variable's parent count: the base score plus
 * {@code ln P(m) = m ln lambda - lambda - ln m!} for {@code m} parents.
 */
public final class PoissonPriorScore implements Score {

    private final Score base;
    private final double lambda;

    public PoissonPriorScore(Score base, double lambda) {
        this.base = base;
        this.lambda = lambda;
    }

    private double logPrior(int m) {
        return m * Math.log(lambda) - lambda - Gamma.logGamma(m + 1.0);
    }

    @Override
    public double localScore(int child, int[] parents) {
        return base.localScore(child, parents) + logPrior(parents.length);
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return base.freeParameters(child, parents);
    }

    /** The prior is largest at the mode, so past it the family's own count bounds it. */
    @Override
    public double supersetBound(int child, int[] parents) {
        int m = Math.max(parents.length, (int) Math.floor(lambda));
        return base.supersetBound(child, parents) + logPrior(Math.min(m, getVariableCount() - 1));
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        return base.localScoreWork(child, parents);
    }

    @Override
    public double[] localScoreRates() {
        return base.localScoreRates();
    }

    @Override
    public int getVariableCount() {
        return base.getVariableCount();
    }

    @Override
    public int getSampleSize() {
        return base.getSampleSize();
    }

    @Override
    public List<String> getVariableNames() {
        return base.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        return base.getPenaltyDiscount();
    }

    /** A prior on parent counts alone keeps the base's equivalence: a covered reversal swaps two counts. */
    @Override
    public boolean isScoreEquivalent() {
        return base.isScoreEquivalent();
    }

    @Override
    public boolean isEffectEdge(double bump) {
        return base.isEffectEdge(bump);
    }

    @Override
    public String toString() {
        return "PoissonPriorScore(" + base + ", lambda " + lambda + ")";
    }
}

package com.valsafen.learning.structure.causal;

import cern.jet.stat.Gamma;

import java.util.List;

/**
 * The extended BIC (Chen and Chen 2008): the base score less {@code gamma ln C(p - 1, m)} for
 * {@code m} parents out of the {@code p - 1} candidates, which charges for how many parent sets
 * of that size there were to choose from.
 */
public final class EbicScore implements Score {

    private final Score base;
    private final double gamma;

    public EbicScore(Score base, double gamma) {
        this.base = base;
        this.gamma = gamma;
    }

    private double logChoices(int m) {
        int candidates = Math.max(m, base.getVariableCount() - 1);
        return Gamma.logGamma(candidates + 1.0) - Gamma.logGamma(m + 1.0) - Gamma.logGamma(candidates - m + 1.0);
    }

    @Override
    public double localScore(int child, int[] parents) {
        return base.localScore(child, parents) - gamma * logChoices(parents.length);
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return base.freeParameters(child, parents);
    }

    /** The extra charge is never negative, and it is zero for the full candidate set. */
    @Override
    public double supersetBound(int child, int[] parents) {
        return base.supersetBound(child, parents);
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

    /** The charge depends on the parent count alone, so the base's equivalence is kept. */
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
        return "EbicScore(" + base + ", gamma " + gamma + ")";
    }
}

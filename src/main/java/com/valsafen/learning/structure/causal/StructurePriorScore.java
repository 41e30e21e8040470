package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * A score with a prior over structures: each of a child's {@code p - 1} possible parents is
 * present with probability {@code e / (p - 1)} for {@code e} expected parents, so the base score
 * gains {@code m ln q + (p - 1 - m) ln(1 - q)} for {@code m} parents.
 */
public final class StructurePriorScore implements Score {

    private final Score base;
    private final double expectedParents;
    private final double logPresent;
    private final double logAbsent;

    public StructurePriorScore(Score base, double expectedParents) {
        this.base = base;
        this.expectedParents = expectedParents;
        int candidates = Math.max(1, base.getVariableCount() - 1);
        // Kept inside (0, 1) so that neither a present nor an absent edge is ruled out.
        double q = Math.min(Math.max(expectedParents / candidates, 1e-9), 1.0 - 1e-9);
        this.logPresent = Math.log(q);
        this.logAbsent = Math.log1p(-q);
    }

    private double logPrior(int m) {
        return m * logPresent + (Math.max(0, base.getVariableCount() - 1 - m)) * logAbsent;
    }

    @Override
    public double localScore(int child, int[] parents) {
        return base.localScore(child, parents) + logPrior(parents.length);
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return base.freeParameters(child, parents);
    }

    /** The prior is linear in the parent count, so over supersets it peaks at one end. */
    @Override
    public double supersetBound(int child, int[] parents) {
        return base.supersetBound(child, parents)
                + Math.max(logPrior(parents.length), logPrior(Math.max(parents.length, base.getVariableCount() - 1)));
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

    /** The prior depends on the parent count alone, so the base's equivalence is kept. */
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
        return "StructurePriorScore(" + base + ", expected parents " + expectedParents + ")";
    }
}

/*
 * Adds to a base score the log-probability of m parents under independent edge presence with
 * probability q = e / (p - 1). It supplies ParentCountPriorScore's two hooks.
 */
package com.valsafen.learning.structure.causal;

/**
 * A score with a prior over structures: each of a child's {@code p - 1} possible parents is
 * present with probability {@code e / (p - 1)} for {@code e} expected parents, so the base score
 * gains {@code m ln q + (p - 1 - m) ln(1 - q)} for {@code m} parents.
 */
public final class StructurePriorScore extends ParentCountPriorScore {

    private final double expectedParents;
    private final double logPresent;
    private final double logAbsent;

    public StructurePriorScore(Score base, double expectedParents) {
        super(base);
        this.expectedParents = expectedParents;
        // Floored at 1, so a network of one variable does not divide by zero.
        int candidates = Math.max(1, base.getVariableCount() - 1);
        // Kept inside (0, 1) so that neither a present nor an absent edge is ruled out.
        double q = Math.min(Math.max(expectedParents / candidates, 1e-9), 1.0 - 1e-9);
        this.logPresent = Math.log(q);
        this.logAbsent = Math.log1p(-q);
    }

    @Override
    double logPrior(int m) {
        // For example, with p = 11 and e = 2, q = 0.2 and m = 1 gives ln 0.2 + 9 ln 0.8 ≈ -3.62.
        // The absent count is floored at 0 for m above p - 1.
        return m * logPresent + (Math.max(0, base.getVariableCount() - 1 - m)) * logAbsent;
    }

    /** The prior is linear in the parent count, so over supersets it peaks at one end. */
    @Override
    double largestLogPriorFrom(int m) {
        // When q < 1/2 the prior falls as m grows, so m itself gives the maximum. Otherwise the
        // maximum is at p - 1.
        return Math.max(logPrior(m), logPrior(Math.max(m, base.getVariableCount() - 1)));
    }

    @Override
    public String toString() {
        return "StructurePriorScore(" + base + ", expected parents " + expectedParents + ")";
    }
}

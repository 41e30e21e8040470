/*
 * Charges a wrapped score for the choice of parent sets: logPrior is minus gamma times ln C(p - 1,
 * m), and largestLogPriorFrom reports zero as the highest prior any set from size m upward can
 * reach.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Gamma;

/**
 * The extended BIC (Chen and Chen 2008): the base score less {@code gamma ln C(p - 1, m)} for
 * {@code m} parents out of the {@code p - 1} candidates, which charges for how many parent sets
 * of that size there were to choose from.
 */
public final class EbicScore extends ParentCountPriorScore {

    private final double gamma;

    public EbicScore(Score base, double gamma) {
        super(base);
        this.gamma = gamma;
    }

    @Override
    double logPrior(int m) {
        // Taking max(m, p - 1) keeps the binomial defined when m exceeds p - 1; for p = 5 and m =
        // 2 the bracket is ln 4! - ln 2! - ln 2! = ln 6.
        int candidates = Math.max(m, base.getVariableCount() - 1);
        return -gamma * (Gamma.logGamma(candidates + 1.0) - Gamma.logGamma(m + 1.0) - Gamma.logGamma(candidates - m + 1.0));
    }

    /** The charge is never negative, and it is zero for the full candidate set. */
    @Override
    double largestLogPriorFrom(int m) {
        return 0.0;
    }

    @Override
    public String toString() {
        return "EbicScore(" + base + ", gamma " + gamma + ")";
    }
}

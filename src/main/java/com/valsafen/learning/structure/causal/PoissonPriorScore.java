/*
 * Adds to a base score the log-probability of a Poisson(lambda) parent count. It supplies the two
 * hooks, logPrior and largestLogPriorFrom, that ParentCountPriorScore declares.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Gamma;

/**
 * A score with a Poisson sparsity prior on each variable's parent count: the base score plus
 * {@code ln P(m) = m ln lambda - lambda - ln m!} for {@code m} parents.
 */
public final class PoissonPriorScore extends ParentCountPriorScore {

    private final double lambda;

    public PoissonPriorScore(Score base, double lambda) {
        super(base);
        this.lambda = lambda;
    }

    @Override
    double logPrior(int m) {
        // logGamma(m + 1) is ln m!. For example, with lambda = 2, m = 0 gives -2 and m = 2 gives 2
        // ln 2 - 2 - ln 2 ≈ -1.307.
        return m * Math.log(lambda) - lambda - Gamma.logGamma(m + 1.0);
    }

    /** The prior is largest at the mode, so past it the family's own count bounds it. */
    @Override
    double largestLogPriorFrom(int m) {
        // The count is raised to the mode floor(lambda) and capped at p - 1, the most parents a
        // variable can have. For example, with lambda = 2.5 and p = 10, m = 1 reads logPrior(2)
        // and m = 4 reads logPrior(4).
        return logPrior(Math.min(Math.max(m, (int) Math.floor(lambda)), getVariableCount() - 1));
    }

    @Override
    public String toString() {
        return "PoissonPriorScore(" + base + ", lambda " + lambda + ")";
    }
}

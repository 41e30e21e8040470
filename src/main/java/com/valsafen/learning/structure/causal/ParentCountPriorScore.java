/*
 * Wraps another score and adds to each family's score a log prior indexed by its number of
 * parents. Every other query goes to the base unchanged, and subclasses supply only logPrior and
 * largestLogPriorFrom.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * A base score plus a log prior that depends on the parent count alone. Everything else is the
 * base's, and so is score equivalence: a covered reversal only swaps two parent counts.
 */
abstract class ParentCountPriorScore implements Score {

    protected final Score base;

    ParentCountPriorScore(Score base) {
        this.base = base;
    }

    /** The log prior of a family with m parents. */
    abstract double logPrior(int m);

    /** The largest log prior of a family with m or more parents. */
    abstract double largestLogPriorFrom(int m);

    @Override
    public double localScore(int child, int[] parents) {
        // Example: a base score of -120.5 for three parents with logPrior(3) = -2 gives -122.5.
        return base.localScore(child, parents) + logPrior(parents.length);
    }

    @Override
    public double supersetBound(int child, int[] parents) {
        // Any superset has at least as many parents. Adding the largest prior from this count on
        // therefore keeps the sum an upper bound wherever the base's bound is one.
        return base.supersetBound(child, parents) + largestLogPriorFrom(parents.length);
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return base.freeParameters(child, parents);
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

    @Override
    public boolean isScoreEquivalent() {
        return base.isScoreEquivalent();
    }

    @Override
    public boolean isEffectEdge(double bump) {
        return base.isEffectEdge(bump);
    }
}

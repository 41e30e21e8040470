/*
 * Defines what a decomposable network score offers to the search and test classes. localScore
 * rates one child-parents family, score sums it over a DAG, and the optional hooks supply superset
 * bounds and cost estimates.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * A decomposable score: a network's score is the sum of each variable's local score given its
 * parents. Higher is better. Scores are on the natural-log likelihood scale; the BIC-style ones
 * charge {@code penaltyDiscount * k/2 * ln N} for a family of {@code k} free parameters, so a
 * discount of 1 is the plain BIC.
 */
public interface Score {

    /** The score of a child given its parents; negative infinity rules the family out. */
    double localScore(int child, int[] parents);

    /** The family's number of free parameters, or -1 where it has no count. */
    long freeParameters(int child, int[] parents);

    /**
     * An upper bound on the local score of the child given any superset of these parents;
     * positive infinity where no bound is known.
     */
    default double supersetBound(int child, int[] parents) {
        // Infinity means no bound, so a search that prunes on this bound never skips a superset.
        return Double.POSITIVE_INFINITY;
    }

    /**
     * The units of work, by kind, that computing this local score takes; null where the score
     * records no work.
     */
    default double[] localScoreWork(int child, int[] parents) {
        return null;
    }

    /** Nanoseconds per unit of each kind of work that localScoreWork counts; null where none. */
    default double[] localScoreRates() {
        return null;
    }

    default int getVariableCount() {
        // The variable count is read from the name list, so implementations need only supply
        // names.
        return getVariableNames().size();
    }

    int getSampleSize();

    List<String> getVariableNames();

    /** The multiplier on the score's complexity penalty; 1.0 where the score has no penalty to scale. */
    double getPenaltyDiscount();

    /** True when Markov-equivalent networks always score the same. */
    boolean isScoreEquivalent();

    /**
     * True when a score gain of this size counts as a real effect rather than noise. Every score
     * here already charges for complexity (or is scored out of sample), so any gain counts.
     */
    default boolean isEffectEdge(double bump) {
        // Any strictly positive gain counts. A zero or NaN gain does not.
        return bump > 0.0;
    }

    /** The sum of the local scores of a DAG's families. */
    default double score(CausalGraph dag) {
        // One localScore call per variable with its parent array. A negative-infinity family makes
        // the whole total negative infinity.
        double total = 0.0;
        for (int v = 0; v < dag.size(); v++) {
            total += localScore(v, dag.getParents(v));
        }
        return total;
    }
}

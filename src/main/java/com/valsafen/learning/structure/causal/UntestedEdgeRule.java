package com.valsafen.learning.structure.causal;

/**
 * What a constraint-based search does with an edge whose separating tests it skipped for
 * speed.
 */
public enum UntestedEdgeRule {
    /** Every test the search needs is run, so no edge is left untested. */
    DEFAULT,
    /**
     * Tests are run in a fast pass that skips some; an edge the fast pass could not remove
     * is kept only once a test of its own corroborates the dependence.
     */
    CORROBORATED
}

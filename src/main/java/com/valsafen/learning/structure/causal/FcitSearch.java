/*
 * Delegates the whole search to one GfciSearch built in the constructor with BOSS switched on and
 * its targeted flag set. Each builder method forwards its setting to that instance and returns
 * this, so calls can be chained before search().
 */
package com.valsafen.learning.structure.causal;

/**
 * FCIT, FCI with targeted tests driven by both the score and the test: BOSS's graph is read into
 * a PAG as GFCI reads its start, then each pass removes the links that a subset of their ends'
 * neighbours separates, leaving out the neighbours the current PAG shows to be ancestors of
 * neither end, and orients the PAG afresh from the start graph's colliders and the separating
 * sets; the passes stop when one removes nothing.
 */
public class FcitSearch {

    private final GfciSearch gfci;

    public FcitSearch(Score score, IndependenceTest test, Knowledge knowledge) {
        // gfci holds whatever withBoss returned, and the targeted flag is set on that same object,
        // so later builder calls and search() all see both settings.
        this.gfci = new GfciSearch(score, test, knowledge).withBoss(true);
        gfci.targeted = true;
    }

    /** See {@link FciSearch#withMaxDiscriminatingPathLength}. */
    public FcitSearch withMaxDiscriminatingPathLength(int length) {
        gfci.withMaxDiscriminatingPathLength(length);
        return this;
    }

    /** The largest conditioning set; negative for no limit. */
    public FcitSearch withMaxDepth(int maxDepth) {
        gfci.withMaxDepth(maxDepth);
        return this;
    }

    /** Given to BOSS; the skeleton's weakest links also go until it fits the budget. */
    public FcitSearch withCliqueCostGuard(CliqueCostGuard guard) {
        gfci.withCliqueCostGuard(guard);
        return this;
    }

    /** The PAG. */
    public CausalGraph search() {
        return gfci.search();
    }
}

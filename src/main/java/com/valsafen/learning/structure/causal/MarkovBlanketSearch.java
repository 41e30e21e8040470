/*
 * Finds the set of variables that shields the target from all others, by one of two greedy
 * routines of the same shape. A grow loop keeps adding the best outside candidate until none
 * qualifies. A shrink loop then keeps removing the worst non-required member until none qualifies.
 * Each instance holds either a test or a score, which fixes the one routine it can run. Knowledge
 * must be set through withKnowledge before the search, because it decides which members are seeded
 * at the start and never removed.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a target variable's Markov blanket, by conditional-independence tests (grow-shrink,
 * Margaritis and Thrun) or by the score (the smallest set that best predicts the target, found by
 * the same grow-then-shrink steps on the target's local score). The target's required neighbours
 * under the knowledge are always members.
 */
public class MarkovBlanketSearch {

    /**
     * The least gain a move must bring in scoreBased. A candidate that only ties the current
     * score, or beats it by float noise, is not taken, so the loops cannot swap members back and
     * forth.
     */
    private static final double EPSILON = 1e-9;

    private final int target;
    private final IndependenceTest test;
    private final Score score;
    /**
     * Not final, and null until withKnowledge is called; while it is null no variable is required.
     */
    private Knowledge knowledge;

    /** A test-based search, for {@link #growShrink()}. */
    public MarkovBlanketSearch(int target, IndependenceTest test) {
        this.target = target;
        this.test = test;
        this.score = null;
    }

    /** A score-based search, for {@link #scoreBased()}. */
    public MarkovBlanketSearch(int target, Score score) {
        this.target = target;
        this.test = null;
        this.score = score;
    }

    /** The knowledge whose required links to the target keep their variables in the blanket. */
    public MarkovBlanketSearch withKnowledge(Knowledge knowledge) {
        this.knowledge = knowledge;
        return this;
    }

    /**
     * Grow-shrink by tests: adds the variable most dependent on the target given the blanket so
     * far while any is dependent, then drops members independent of the target given the rest,
     * the most independent first.
     *
     * @return the blanket's members, sorted, without the target
     */
    public int[] growShrink() {
        // Required neighbours seed the blanket, so they condition every test from the first pass
        // on.
        List<Integer> blanket = requiredNeighbours(test.getVariableCount());
        while (true) {
            SearchStop.ifInterrupted("Markov blanket");
            int best = -1;
            double bestP = Double.POSITIVE_INFINITY;
            for (int v = 0; v < test.getVariableCount(); v++) {
                if (v == target || blanket.contains(v)) {
                    continue;
                }
                // The conditioning set is the whole current blanket, sorted; -1 skips nothing
                // since indices are non-negative. Example: if v=3 is dependent with p 0.01 and v=5
                // with p 0.03, v=3 has the smaller p and is added.
                IndependenceTest.Result r = test.checkIndependence(target, v, toArray(blanket, -1));
                if (!r.isIndependent() && r.getPValue() < bestP) {
                    bestP = r.getPValue();
                    best = v;
                }
            }
            // No outside variable is dependent given the blanket. The loop always ends, because
            // each pass either adds a variable not yet in the blanket or stops.
            if (best < 0) {
                break;
            }
            blanket.add(best);
        }
        while (true) {
            int worst = -1;
            double worstP = Double.NEGATIVE_INFINITY;
            for (int v : blanket) {
                if (isRequiredNeighbour(v)) {
                    continue;
                }
                IndependenceTest.Result r = test.checkIndependence(target, v, toArray(blanket, v));
                // Among members independent of the target given the others, the one with the
                // largest p-value goes first. Only one is dropped per pass, since removing it
                // changes the conditioning set for the rest.
                if (r.isIndependent() && r.getPValue() > worstP) {
                    worstP = r.getPValue();
                    worst = v;
                }
            }
            if (worst < 0) {
                return toArray(blanket, -1);
            }
            blanket.remove(Integer.valueOf(worst));
        }
    }

    /**
     * Grow-shrink by score: adds the variable that most raises the target's local score given the
     * blanket while any raises it, then drops the member whose removal most raises it while any
     * does.
     *
     * @return the blanket's members, sorted, without the target
     */
    public int[] scoreBased() {
        List<Integer> blanket = requiredNeighbours(score.getVariableCount());
        // The baseline that every later move must beat by EPSILON.
        double current = score.localScore(target, toArray(blanket, -1));
        while (true) {
            SearchStop.ifInterrupted("Markov blanket");
            int best = -1;
            double bestScore = current + EPSILON;
            for (int v = 0; v < score.getVariableCount(); v++) {
                if (v == target || blanket.contains(v)) {
                    continue;
                }
                double s = score.localScore(target, GesSearch.union(toArray(blanket, -1), new int[]{v}));
                if (s > bestScore) {
                    bestScore = s;
                    best = v;
                }
            }
            if (best < 0) {
                break;
            }
            blanket.add(best);
            // The accepted score becomes the new baseline, so each pass raises current by more
            // than EPSILON.
            current = bestScore;
        }
        while (true) {
            int worst = -1;
            double bestScore = current + EPSILON;
            for (int v : blanket) {
                if (isRequiredNeighbour(v)) {
                    continue;
                }
                // Scores the blanket without v; the member whose absence scores best above the
                // baseline is the one dropped.
                double s = score.localScore(target, toArray(blanket, v));
                if (s > bestScore) {
                    bestScore = s;
                    worst = v;
                }
            }
            if (worst < 0) {
                return toArray(blanket, -1);
            }
            blanket.remove(Integer.valueOf(worst));
            current = bestScore;
        }
    }

    private List<Integer> requiredNeighbours(int variableCount) {
        List<Integer> members = new ArrayList<>();
        for (int v = 0; v < variableCount; v++) {
            if (v != target && isRequiredNeighbour(v)) {
                members.add(v);
            }
        }
        return members;
    }

    /**
     * True when the knowledge protects a link between v and the target in either direction; always
     * false without knowledge.
     */
    private boolean isRequiredNeighbour(int v) {
        return knowledge != null && (knowledge.isProtected(v, target) || knowledge.isProtected(target, v));
    }

    /** The members, without {@code skip}, as a sorted array. */
    private static int[] toArray(List<Integer> members, int skip) {
        return members.stream().mapToInt(Integer::intValue).filter(v -> v != skip).sorted().toArray();
    }

    @Override
    public String toString() {
        return "MarkovBlanketSearch(target " + target + ", " + (test != null ? "tests" : "score") + ")";
    }
}

/*
 * Turns a score into a conditional-independence test. It compares y's local score with and without
 * x among its parents, and maps the gain to a probability of independence read against one half.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * A test read from a score: x is independent of y given z when adding x to y's parents z does
 * not improve y's local score. The p-value reported is the probability of independence that the
 * score gain gives as a log Bayes factor between even priors, so it is above one half exactly
 * when the answer is independent.
 */
public class ScoreIndependenceTest implements IndependenceTest {

    private final Score score;

    public ScoreIndependenceTest(Score score) {
        this.score = score;
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        int[] with = new int[conditioningSet.length + 1];
        System.arraycopy(conditioningSet, 0, with, 0, conditioningSet.length);
        // x is appended after the conditioning set to form the larger parent set, and
        // conditioningSet itself is left unchanged.
        with[conditioningSet.length] = x;
        double gain = score.localScore(y, with) - score.localScore(y, conditioningSet);
        // The probability is a logistic of minus the gain. A gain of 0 gives 0.5, and a gain of 2
        // gives 1 / (1 + e²) ≈ 0.119, read as dependent. A NaN gain reads as independent.
        return new Result(!(gain > 0), 1.0 / (1.0 + Math.exp(gain)));
    }

    /** One half: the level the reported probability of independence is read against. */
    @Override
    public double getSignificanceLevel() {
        return 0.5;
    }

    @Override
    public int getVariableCount() {
        return score.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return score.getVariableNames();
    }
}

/*
 * Builds a chi-square likelihood-ratio test from a score built with zero penalty, so local scores
 * are log-likelihoods. It compares x's family with and without y. The score's free-parameter
 * counts supply the degrees of freedom.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Probability;

import java.util.List;

/**
 * A likelihood-ratio test read from a score's likelihood (the degenerate Gaussian's, or the
 * basis-function score's, over embedded columns): twice the gain in x's log-likelihood when y
 * joins its parents z, chi-square under independence with as many degrees of freedom as the
 * parameters y adds.
 */
public class ScoreLikelihoodRatioTest implements IndependenceTest {

    /** The score without its penalty, so that a local score is the family's log-likelihood. */
    private final Score likelihood;
    private final double significanceLevel;

    ScoreLikelihoodRatioTest(Score likelihood, double significanceLevel) {
        this.likelihood = likelihood;
        this.significanceLevel = significanceLevel;
    }

    /** The test from the degenerate Gaussian score's likelihood. */
    public static ScoreLikelihoodRatioTest degenerateGaussian(MixedDataset data, double significanceLevel) {
        // A discount of 0 strips the complexity charge, leaving the family log-likelihood that the
        // statistic needs.
        return new ScoreLikelihoodRatioTest(new DegenerateGaussianScore(data, 0.0), significanceLevel);
    }

    /** The test from the basis-function score's likelihood, with Legendre terms up to the order. */
    public static ScoreLikelihoodRatioTest basisFunction(MixedDataset data, double significanceLevel, int truncationOrder) {
        return new ScoreLikelihoodRatioTest(new BasisFunctionBicScore(data, 0.0, truncationOrder), significanceLevel);
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        int[] with = new int[conditioningSet.length + 1];
        System.arraycopy(conditioningSet, 0, with, 0, conditioningSet.length);
        // y is appended after z, and x is the child.
        with[conditioningSet.length] = y;
        double statistic = 2.0 * (likelihood.localScore(x, with) - likelihood.localScore(x, conditioningSet));
        // The degrees of freedom are the parameters y adds. For example, with counts 4 and 3 there
        // is one degree of freedom.
        long degrees = likelihood.freeParameters(x, with) - likelihood.freeParameters(x, conditioningSet);
        if (degrees < 1) {
            // With no added parameters there is nothing to test, so the answer is independence
            // with a p-value of 1.
            return new Result(true, 1.0);
        }
        // NaN where a family is ruled out (its likelihood negative infinity).
        if (Double.isNaN(statistic)) {
            return new Result(false, Double.NaN, false);
        }
        // A slightly negative statistic from rounding is raised to 0, giving a p-value of 1. For
        // example, a statistic of 3.84 on one degree of freedom gives about 0.05.
        double pValue = Probability.chiSquareComplemented(degrees, Math.max(0.0, statistic));
        return new Result(pValue > significanceLevel, pValue);
    }

    @Override
    public double getSignificanceLevel() {
        return significanceLevel;
    }

    @Override
    public int getVariableCount() {
        return likelihood.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return likelihood.getVariableNames();
    }
}

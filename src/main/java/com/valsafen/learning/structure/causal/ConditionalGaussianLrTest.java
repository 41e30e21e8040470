/*
 * An independence test for mixed data that hands the likelihood-ratio work to its base class over
 * a conditional Gaussian score. Its own role is only to choose which of the two variables acts as
 * the child.
 */
package com.valsafen.learning.structure.causal;

/**
 * The conditional Gaussian likelihood-ratio test for mixed data, read from the conditional
 * Gaussian score's likelihood: x is independent of y given z when adding y to x's parents does
 * not raise x's log-likelihood by more than chance.
 */
public class ConditionalGaussianLrTest extends ScoreLikelihoodRatioTest {

    private final MixedDataset data;

    public ConditionalGaussianLrTest(MixedDataset data, double significanceLevel) {
        // With a penalty discount of 0, the score's local value is the bare fitted log-likelihood,
        // with no parameter penalty subtracted.
        super(new ConditionalGaussianScore(data, 0.0), significanceLevel);
        this.data = data;
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        // A measured variable of the pair is taken as the child, since its regression reads the
        // other whichever kind it is.
        return data.isDiscrete(x) && !data.isDiscrete(y)
                ? super.checkIndependence(y, x, conditioningSet)
                : super.checkIndependence(x, y, conditioningSet);
    }
}

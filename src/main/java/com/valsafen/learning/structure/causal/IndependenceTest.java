/*
 * Defines how a search asks whether two variables, by index, are independent given a set of
 * others, and the Result it gets back: an independence verdict, a p-value and a flag for whether a
 * test could be run at all.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;

/** A conditional-independence test over a dataset's variables, by index. */
public interface IndependenceTest {

    /** Tests x independent of y given the conditioning set. */
    Result checkIndependence(int x, int y, int[] conditioningSet);

    /** Tests x independent of y given nothing. */
    default Result checkIndependence(int x, int y) {
        return checkIndependence(x, y, new int[0]);
    }

    double getSignificanceLevel();

    int getVariableCount();

    List<String> getVariableNames();

    /** A test's answer: independent or not, its p-value, and whether a test could be run at all. */
    final class Result {
        private final boolean independent;
        private final double pValue;
        private final boolean valid;

        public Result(boolean independent, double pValue) {
            // Results built without the flag count as valid.
            this(independent, pValue, true);
        }

        public Result(boolean independent, double pValue, boolean valid) {
            this.independent = independent;
            this.pValue = pValue;
            this.valid = valid;
        }

        public boolean isIndependent() {
            return independent;
        }

        public double getPValue() {
            return pValue;
        }

        /** False where the data could not support a test; the result then counts as dependent. */
        public boolean isValid() {
            return valid;
        }

        @Override
        public String toString() {
            // Example: a dependent result that could not be tested prints as "dependent (p=0.5,
            // not valid)".
            return (independent ? "independent" : "dependent") + " (p=" + pValue + (valid ? "" : ", not valid") + ")";
        }
    }
}

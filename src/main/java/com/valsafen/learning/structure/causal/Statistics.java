/*
 * Supplies the normal distribution function and an Anderson-Darling statistic that checks whether
 * values, such as p-values, look uniform.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Probability;

import java.util.Arrays;

/** Distribution functions and goodness-of-fit statistics. */
public final class Statistics {

    private Statistics() {
    }

    /** The standard normal distribution function. */
    public static double normalCdf(double z) {
        return Probability.normal(z);
    }

    /**
     * The Anderson-Darling statistic of values against the uniform distribution on (0, 1):
     * {@code -n - (1/n) sum (2i - 1) [ln u(i) + ln(1 - u(n+1-i))]} over the sorted values.
     * Values at 0 or 1 are nudged inside so the logarithms stay finite.
     */
    public static double uniformAndersonDarling(double[] u) {
        int n = u.length;
        if (n == 0) {
            return 0.0;
        }
        // The sort runs on a copy, so the caller's array keeps its order.
        double[] sorted = u.clone();
        Arrays.sort(sorted);
        double sum = 0.0;
        for (int i = 1; i <= n; i++) {
            double low = Math.max(sorted[i - 1], Double.MIN_NORMAL);
            // Each term pairs the i-th smallest value with the i-th largest. Clamping to
            // MIN_NORMAL turns an exact 0 or 1 into a large finite logarithm instead of negative
            // infinity.
            double high = Math.max(1.0 - sorted[n - i], Double.MIN_NORMAL);
            sum += (2.0 * i - 1.0) * (Math.log(low) + Math.log(high));
        }
        // An empty input returns 0 above. Otherwise, values spread evenly give a small result, and
        // clustered values a large one.
        return -n - sum / n;
    }
}

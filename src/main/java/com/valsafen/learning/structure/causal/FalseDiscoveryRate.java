/*
 * Finds the largest p-value a step-up false-discovery-rate procedure rejects. Procedure supplies
 * the divisor c(m), and cutoff sorts a copy of the p-values and scans it from the largest rank
 * down. Callers then treat every p-value at or below the returned value as a discovery.
 */
package com.valsafen.learning.structure.causal;

import java.util.Arrays;

/** Control of the false discovery rate over a family of p-values. */
public final class FalseDiscoveryRate {

    /** The step-up procedure. */
    public enum Procedure {
        /** Benjamini and Hochberg (1995): valid for independent or positively dependent tests. */
        BENJAMINI_HOCHBERG,
        /** Benjamini and Yekutieli (2001): valid under any dependence, at the cost of the harmonic sum. */
        BENJAMINI_YEKUTIELI;

        /** The factor dividing the rate for m tests: 1, or the harmonic sum 1 + 1/2 + ... + 1/m. */
        double dependence(int m) {
            if (this == BENJAMINI_HOCHBERG) {
                return 1.0;
            }
            double sum = 0.0;
            for (int i = 1; i <= m; i++) {
                sum += 1.0 / i;
            }
            return sum;
        }
    }

    private FalseDiscoveryRate() {
    }

    /**
     * The largest p-value rejected at rate {@code q}: the k-th smallest p-value for the largest
     * k with {@code p(k) <= k q / (m c(m))}. Every p-value at or below it is a discovery; -1
     * where there is none.
     */
    public static double cutoff(double[] pValues, double q, Procedure procedure) {
        double[] sorted = pValues.clone();
        Arrays.sort(sorted);
        int m = sorted.length;
        // Example, Benjamini-Hochberg with q = 0.05 and sorted p {0.01, 0.03, 0.04}: step = 0.05/3
        // ≈ 0.0167, and k = 3 gives 0.04 <= 0.05, so 0.04 is returned.
        double step = q / (m * procedure.dependence(m));
        // Scanning down from k = m returns the largest qualifying k even where smaller ranks fail.
        // An empty array skips the loop and returns -1.
        for (int k = m; k >= 1; k--) {
            if (sorted[k - 1] <= k * step) {
                return sorted[k - 1];
            }
        }
        return -1.0;
    }
}

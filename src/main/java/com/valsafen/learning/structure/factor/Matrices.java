/*
 * Plain helpers for dense matrices. solveSpd factors once and substitutes twice in O(n³) time, and
 * it allocates a new n×n factor on every call.
 */
package com.valsafen.learning.structure.factor;

import com.valsafen.learning.structure.exception.StructureLearningException;

/** Dense linear algebra on {@code double[][]} for the factor model. */
public final class Matrices {

    private Matrices() {
    }

    /**
     * Solves {@code a * x = b} for a symmetric positive-definite {@code a} by its Cholesky factor
     * {@code a = L L'}: forward substitution for {@code L y = b}, then back substitution for
     * {@code L' x = y}. Only the lower triangle of {@code a} is read.
     *
     * @throws StructureLearningException {@code a} is not positive definite
     */
    public static double[] solveSpd(double[][] a, double[] b) {
        // n comes from b, so a must have at least n rows and columns; entries beyond n are
        // ignored.
        int n = b.length;
        double[][] l = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                double sum = a[i][j];
                for (int k = 0; k < j; k++) {
                    sum -= l[i][k] * l[j][k];
                }
                if (i == j) {
                    // Written as !(sum > 0) so that a zero or NaN pivot is rejected too. For
                    // example, [[4,2],[2,3]] factors to L = [[2,0],[1,√2]].
                    if (!(sum > 0)) {
                        throw new StructureLearningException("The matrix is not positive definite");
                    }
                    l[i][i] = Math.sqrt(sum);
                } else {
                    // Divides by the diagonal entry of column j, which the earlier pass over row j
                    // has already set.
                    l[i][j] = sum / l[j][j];
                }
            }
        }
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            double sum = b[i];
            for (int k = 0; k < i; k++) {
                sum -= l[i][k] * y[k];
            }
            // With b = [2,1] and the L above: y = [1, 0].
            y[i] = sum / l[i][i];
        }
        double[] x = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double sum = y[i];
            for (int k = i + 1; k < n; k++) {
                // Reads L's column as the row of L' in place, with no transposed copy. Here x =
                // [0.5, 0], and indeed 4·0.5 = 2 and 2·0.5 = 1.
                sum -= l[k][i] * x[k];
            }
            x[i] = sum / l[i][i];
        }
        return x;
    }
}

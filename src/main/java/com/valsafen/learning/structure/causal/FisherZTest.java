/*
 * Standardises every column and builds the full correlation matrix once, in the constructor, so
 * each query only copies and inverts the small submatrix over x, y and the conditioning set. The
 * partial correlation read from that inverse goes through Fisher's z transform with n - |Z| - 3
 * degrees to a two-sided normal p-value. Independence is reported when that p-value exceeds the
 * significance level. Shrinkage changes the stored matrix for all queries, while the ridge is
 * added afresh to each submatrix's diagonal.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Probability;

import java.util.List;

/**
 * Fisher's z test of a vanishing partial correlation, for numeric data. The correlations may be
 * shrunk towards zero, or the partial correlations read with a ridge on the diagonal.
 */
public class FisherZTest implements IndependenceTest {

    private final MixedDataset data;
    private final double significanceLevel;
    private final double[][] correlation;
    /**
     * Zero except for instances made by withRidge; it enters every submatrix, including the
     * diagonal entries of x and y themselves.
     */
    private final double ridge;

    public FisherZTest(MixedDataset data, double significanceLevel) {
        this(data, significanceLevel, false, 0.0);
    }

    private FisherZTest(MixedDataset data, double significanceLevel, boolean shrink, double ridge) {
        this.data = data;
        this.significanceLevel = significanceLevel;
        this.ridge = ridge;
        this.correlation = correlations(standardised(data), shrink);
    }

    /** The test on correlations shrunk towards the identity by the Schäfer-Strimmer estimate of the best weight. */
    public static FisherZTest withShrinkage(MixedDataset data, double significanceLevel) {
        return new FisherZTest(data, significanceLevel, true, 0.0);
    }

    /** The test with the ridge added to the correlation matrix's diagonal before it is inverted. */
    public static FisherZTest withRidge(MixedDataset data, double significanceLevel, double ridge) {
        return new FisherZTest(data, significanceLevel, false, ridge);
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        double r = partialCorrelation(x, y, conditioningSet);
        // Example: 100 rows and two conditioning variables give 95; with r = 0.2, atanh(0.2) ≈
        // 0.2027 times √95 ≈ 9.75 gives z ≈ 1.98 and p ≈ 0.048, which is dependence at 0.05.
        double degrees = data.getRowCount() - conditioningSet.length - 3;
        // A singular submatrix, or fewer than |Z| + 4 rows, cannot be tested; such a query is
        // reported as not independent with a NaN p-value.
        if (Double.isNaN(r) || degrees < 1) {
            return new Result(false, Double.NaN, false);
        }
        // Clamped so that a perfect correlation gives a finite z and a p-value of 0.
        double bounded = Math.max(-1 + 1e-15, Math.min(1 - 1e-15, r));
        double z = 0.5 * Math.log((1 + bounded) / (1 - bounded)) * Math.sqrt(degrees);
        double pValue = 2.0 * Probability.normal(-Math.abs(z));
        return new Result(pValue > significanceLevel, pValue);
    }

    /** The partial correlation of x and y given the set; NaN where the correlations are singular. */
    double partialCorrelation(int x, int y, int[] z) {
        // Variables go in the order x, y, then Z, so x and y sit at rows 0 and 1 of the submatrix
        // and of its inverse.
        int[] index = new int[z.length + 2];
        index[0] = x;
        index[1] = y;
        System.arraycopy(z, 0, index, 2, z.length);
        double[][] sub = new double[index.length][index.length];
        for (int i = 0; i < index.length; i++) {
            for (int j = 0; j < index.length; j++) {
                sub[i][j] = correlation[index[i]][index[j]] + (i == j ? ridge : 0.0);
            }
        }
        double[][] precision = invert(sub);
        if (precision == null) {
            return Double.NaN;
        }
        // With Z empty the submatrix [[1, r], [r, 1]] inverts to [[1, -r], [-r, 1]] / (1 - r²),
        // and this line returns r again.
        return -precision[0][1] / Math.sqrt(precision[0][0] * precision[1][1]);
    }

    private static double[][] standardised(MixedDataset data) {
        double[][] columns = new double[data.getVariableCount()][];
        for (int v = 0; v < columns.length; v++) {
            columns[v] = NonGaussianity.standardise(data.getContinuousColumn(v));
        }
        return columns;
    }

    /** The correlation matrix of columns standardised with the n divisor, optionally shrunk towards the identity. */
    private static double[][] correlations(double[][] columns, boolean shrink) {
        int p = columns.length;
        int n = p == 0 ? 0 : columns[0].length;
        double[][] r = new double[p][p];
        double[][] spread = shrink ? new double[p][p] : null;
        for (int i = 0; i < p; i++) {
            for (int j = i; j < p; j++) {
                double sum = 0.0;
                for (int k = 0; k < n; k++) {
                    sum += columns[i][k] * columns[j][k];
                }
                // The product mean fills both triangles at once; on the diagonal it is the
                // column's mean square, which is 1 for a column standardised with the n divisor.
                r[i][j] = r[j][i] = sum / n;
                if (shrink && i != j) {
                    // The sampling variance of r_ij, the mean of the products x_i x_j.
                    double squares = 0.0;
                    for (int k = 0; k < n; k++) {
                        double w = columns[i][k] * columns[j][k] - r[i][j];
                        squares += w * w;
                    }
                    // The sample variance of the n products around their mean, divided by n again
                    // to give the variance of that mean; only the upper triangle is filled and
                    // read.
                    spread[i][j] = squares / ((double) n * (n - 1));
                }
            }
        }
        if (shrink) {
            double variance = 0.0;
            double signal = 0.0;
            for (int i = 0; i < p; i++) {
                for (int j = i + 1; j < p; j++) {
                    variance += spread[i][j];
                    signal += r[i][j] * r[i][j];
                }
            }
            // The weight is the summed sampling variance over the summed squared correlations,
            // clamped to [0, 1]. Variance 0.02 against signal 0.1 gives 0.2, scaling every
            // off-diagonal entry by 0.8; with no signal at all the weight is 1.
            double lambda = signal > 0 ? Math.max(0.0, Math.min(1.0, variance / signal)) : 1.0;
            for (int i = 0; i < p; i++) {
                for (int j = 0; j < p; j++) {
                    if (i != j) {
                        r[i][j] *= 1.0 - lambda;
                    }
                }
            }
        }
        return r;
    }

    /** Gauss-Jordan inversion with partial pivoting; null where a pivot falls below 1e-12. */
    static double[][] invert(double[][] matrix) {
        int n = matrix.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(matrix[i], 0, a[i], 0, n);
            a[i][n + i] = 1.0;
        }
        for (int column = 0; column < n; column++) {
            int pivot = column;
            for (int row = column + 1; row < n; row++) {
                if (Math.abs(a[row][column]) > Math.abs(a[pivot][column])) {
                    pivot = row;
                }
            }
            // Written as a negated >= so that a NaN pivot also returns null.
            if (!(Math.abs(a[pivot][column]) >= 1e-12)) {
                return null;
            }
            double[] swap = a[column];
            a[column] = a[pivot];
            a[pivot] = swap;
            double scale = a[column][column];
            for (int k = 0; k < 2 * n; k++) {
                a[column][k] /= scale;
            }
            for (int row = 0; row < n; row++) {
                double factor = a[row][column];
                if (row != column && factor != 0.0) {
                    // Starts at the pivot column because the pivot row is already zero to its
                    // left, those columns having been cleared earlier.
                    for (int k = column; k < 2 * n; k++) {
                        a[row][k] -= factor * a[column][k];
                    }
                }
            }
        }
        double[][] inverse = new double[n][n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], n, inverse[i], 0, n);
        }
        return inverse;
    }

    @Override
    public double getSignificanceLevel() {
        return significanceLevel;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }
}

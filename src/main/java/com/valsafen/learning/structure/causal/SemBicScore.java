/*
 * Scores linear-Gaussian families from one covariance matrix computed at construction.
 * logDeterminant factorises a block by Cholesky. logLikelihood turns that into a Gaussian
 * log-likelihood. familyLogLikelihood subtracts the parents' block from the joint one. These
 * static helpers are package-shared, and PenaltyRuleScore calls covariance and familyLogLikelihood
 * directly.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * The BIC of a linear-Gaussian family on numeric data: the maximum log-likelihood of the child's
 * regression on its parents, less {@code penaltyDiscount * k/2 * ln N}. Its Gaussian helpers are
 * shared with the other covariance-based scores.
 */
public final class SemBicScore implements Score {

    /** Nanoseconds per family, per floating-point operation of its factorisation and per row-pass unit. */
    static final double[] COVARIANCE_RATES = {800.0, 1.5, 4.0};
    /** A pivot below this fraction of its variable's variance counts as an exact relation. */
    static final double EXACT = 1e-10;
    /**
     * This is the per-variable constant of the maximum Gaussian log-likelihood, ln(2π) + 1, added
     * once per block variable.
     */
    private static final double LOG_2PI_E = Math.log(2.0 * Math.PI) + 1.0;

    private final MixedDataset data;
    private final double penaltyDiscount;
    private final double[][] covariance;

    public SemBicScore(MixedDataset data, double penaltyDiscount) {
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        double[][] columns = new double[data.getVariableCount()][];
        for (int v = 0; v < columns.length; v++) {
            columns[v] = data.getContinuousColumn(v);
        }
        this.covariance = covariance(columns);
    }

    @Override
    public double localScore(int child, int[] parents) {
        int n = data.getRowCount();
        // For example, with no parents, n = 100 and unit variance, the fit is -50 * ln(2πe) ≈
        // -141.9 and the penalty is 2/2 * ln 100 ≈ 4.61 at discount 1.
        return familyLogLikelihood(covariance, new int[]{child}, parents, n)
                - penaltyDiscount * freeParameters(child, parents) / 2.0 * Math.log(n);
    }

    /** Coefficients, intercept and noise variance. */
    @Override
    public long freeParameters(int child, int[] parents) {
        return parents.length + 2;
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        return factorisationWork(parents.length + 1, 0);
    }

    /** {families, factorisation flops, row passes}: two Cholesky factors of a d-square block. */
    static double[] factorisationWork(int dimension, double rowWork) {
        // For example, dimension 3 gives 2 * 27 / 3 = 18 flops. The row work is passed through as
        // given.
        return new double[]{1.0, 2.0 * Math.pow(dimension, 3) / 3.0, rowWork};
    }

    @Override
    public double[] localScoreRates() {
        return COVARIANCE_RATES;
    }

    @Override
    public int getSampleSize() {
        return data.getRowCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    /** Markov-equivalent linear-Gaussian networks give the same joint fit and parameter count. */
    @Override
    public boolean isScoreEquivalent() {
        return true;
    }

    @Override
    public String toString() {
        return "SemBicScore(penalty " + penaltyDiscount + ")";
    }

    /** The maximum-likelihood covariance of columns {@code [variable][row]}. */
    static double[][] covariance(double[][] columns) {
        int d = columns.length;
        // All columns are taken to share the first one's length. With no variables both sizes are
        // 0.
        int n = d == 0 ? 0 : columns[0].length;
        double[][] centred = new double[d][];
        for (int i = 0; i < d; i++) {
            double mean = 0.0;
            for (double x : columns[i]) {
                mean += x;
            }
            // Dividing by at least 1 keeps an empty column's mean at 0 instead of NaN.
            mean /= Math.max(1, n);
            centred[i] = new double[n];
            for (int r = 0; r < n; r++) {
                centred[i][r] = columns[i][r] - mean;
            }
        }
        double[][] cov = new double[d][d];
        for (int i = 0; i < d; i++) {
            for (int j = 0; j <= i; j++) {
                double s = 0.0;
                double[] a = centred[i];
                double[] b = centred[j];
                for (int r = 0; r < n; r++) {
                    s += a[r] * b[r];
                }
                // The divisor is n, not n - 1, giving the maximum-likelihood covariance. Only the
                // lower triangle is summed and then mirrored.
                cov[i][j] = cov[j][i] = s / Math.max(1, n);
            }
        }
        return cov;
    }

    /**
     * The log-determinant of the covariance block over {@code index}, by Cholesky. A pivot under
     * {@code floor[i]} (an exact linear relation to the earlier ones) is counted at the floor and
     * its column left out, so the later pivots stay those of the independent columns; a constant
     * column (floor zero) counts nothing.
     */
    static double logDeterminant(double[][] cov, int[] index, double[] floor) {
        int d = index.length;
        double[][] l = new double[d][d];
        double logDet = 0.0;
        for (int j = 0; j < d; j++) {
            // The pivot is the variable's variance less what the earlier columns of the block
            // explain, which is its residual variance.
            double pivot = cov[index[j]][index[j]];
            for (int k = 0; k < j; k++) {
                pivot -= l[j][k] * l[j][k];
            }
            // At or below the floor, the column is treated as dependent. Its row of l stays zero,
            // so later pivots subtract nothing for it.
            if (pivot <= floor[j]) {
                // With a floor of 0 (a constant column), nothing is added, so the log-determinant
                // stays finite.
                logDet += floor[j] > 0.0 ? Math.log(floor[j]) : 0.0;
                continue;
            }
            logDet += Math.log(pivot);
            double root = Math.sqrt(pivot);
            l[j][j] = root;
            for (int i = j + 1; i < d; i++) {
                double s = cov[index[i]][index[j]];
                for (int k = 0; k < j; k++) {
                    s -= l[i][k] * l[j][k];
                }
                // Later columns' entries under this pivot, used to reduce their pivots in turn.
                l[i][j] = s / root;
            }
        }
        return logDet;
    }

    /** The Gaussian log-likelihood of {@code n} rows over the block {@code index}. */
    static double logLikelihood(double[][] cov, int[] index, double[] floor, int n) {
        // For example, with one variable of variance 1 and n = 100, this gives -0.5 * 100 * 2.838
        // ≈ -141.9.
        return -0.5 * n * (logDeterminant(cov, index, floor) + index.length * LOG_2PI_E);
    }

    /**
     * The log-likelihood of the child block given the parent block: the joint fit less the
     * parents' own. Parents come first, so the child's pivots are its residual variances.
     */
    static double familyLogLikelihood(double[][] cov, int[] child, int[] parents, int n) {
        int[] joint = new int[parents.length + child.length];
        System.arraycopy(parents, 0, joint, 0, parents.length);
        System.arraycopy(child, 0, joint, parents.length, child.length);
        double[] floor = new double[joint.length];
        for (int i = 0; i < joint.length; i++) {
            // Each floor scales with its own variance, so the exactness test does not depend on
            // units.
            floor[i] = EXACT * cov[joint[i]][joint[i]];
        }
        // The parents' floors are the first entries of the joint array because parents come first.
        // The difference leaves only the child's pivots. With no parents the subtracted term is 0.
        return logLikelihood(cov, joint, floor, n)
                - logLikelihood(cov, parents, java.util.Arrays.copyOf(floor, parents.length), n);
    }
}

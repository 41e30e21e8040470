/*
 * Computes column statistics that a direction test between two numeric columns builds on. For a
 * pair, pairwiseLikelihoodRatio standardises both columns and regresses each on the other using
 * their correlation. It then standardises the residuals again and compares approximate entropies
 * from the private entropy helper, which expects unit-variance input.
 */
package com.valsafen.learning.structure.causal;

/** Moments, correlations and the entropy-based pairwise direction measure for numeric columns. */
public final class NonGaussianity {

    /** Constants of Hyvärinen's maximum-entropy approximation of differential entropy. */
    private static final double K1 = 79.047;
    private static final double K2 = 7.4129;
    private static final double GAMMA = 0.37457;

    private NonGaussianity() {
    }

    /** The column less its mean, over its standard deviation (n divisor); all zeros when constant. */
    public static double[] standardise(double[] x) {
        int n = x.length;
        double mean = 0.0;
        for (double v : x) {
            mean += v;
        }
        // Math.max guards an empty column, which yields an empty array instead of a division by
        // zero.
        mean /= Math.max(1, n);
        double ss = 0.0;
        for (double v : x) {
            ss += (v - mean) * (v - mean);
        }
        double sd = Math.sqrt(ss / Math.max(1, n));
        double[] z = new double[n];
        for (int i = 0; i < n; i++) {
            z[i] = sd > 0.0 ? (x[i] - mean) / sd : 0.0;
        }
        return z;
    }

    /** The sample skewness, third central moment over the second to the power 3/2; 0 when constant. */
    public static double skewness(double[] x) {
        int n = x.length;
        double mean = 0.0;
        for (double v : x) {
            mean += v;
        }
        mean /= Math.max(1, n);
        double m2 = 0.0;
        double m3 = 0.0;
        for (double v : x) {
            double d = v - mean;
            m2 += d * d;
            m3 += d * d * d;
        }
        m2 /= Math.max(1, n);
        m3 /= Math.max(1, n);
        // Example: 0, 0, 3 has mean 1 and deviations -1, -1, 2, so m2 = 2, m3 = 2 and the skewness
        // is 2 / 2^1.5 ≈ 0.707.
        return m2 > 0.0 ? m3 / Math.pow(m2, 1.5) : 0.0;
    }

    /** Pearson's correlation; 0 when either column is constant. */
    public static double correlation(double[] x, double[] y) {
        return correlationWherePositive(x, y, null);
    }

    /** Pearson's correlation over the rows where {@code w} is positive (every row when w is null). */
    public static double correlationWherePositive(double[] x, double[] y, double[] w) {
        double sx = 0.0, sy = 0.0;
        int n = 0;
        for (int i = 0; i < x.length; i++) {
            // w only selects rows; the size of a positive weight does not weight the row.
            if (w == null || w[i] > 0.0) {
                sx += x[i];
                sy += y[i];
                n++;
            }
        }
        if (n == 0) {
            return 0.0;
        }
        double mx = sx / n, my = sy / n;
        double xy = 0.0, xx = 0.0, yy = 0.0;
        for (int i = 0; i < x.length; i++) {
            if (w == null || w[i] > 0.0) {
                double dx = x[i] - mx, dy = y[i] - my;
                xy += dx * dy;
                xx += dx * dx;
                yy += dy * dy;
            }
        }
        return xx > 0.0 && yy > 0.0 ? xy / Math.sqrt(xx * yy) : 0.0;
    }

    /**
     * Hyvärinen and Smith's (2013) log-likelihood ratio of {@code x -> y} against
     * {@code y -> x} for a linear non-Gaussian pair, with entropies by the maximum-entropy
     * approximation: {@code H(y) + H(rx) - H(x) - H(ry)}, over the standardised columns and
     * standardised regression residuals. Positive says {@code x -> y}.
     */
    public static double pairwiseLikelihoodRatio(double[] x, double[] y) {
        double[] zx = standardise(x);
        double[] zy = standardise(y);
        double rho = correlation(zx, zy);
        double[] rx = new double[zx.length];
        double[] ry = new double[zx.length];
        for (int i = 0; i < zx.length; i++) {
            // On standardised columns the regression slope equals rho either way, so these are the
            // residuals of x on y and of y on x.
            rx[i] = zx[i] - rho * zy[i];
            ry[i] = zy[i] - rho * zx[i];
        }
        // The residuals are standardised again because entropy expects unit variance.
        return entropy(zy) + entropy(standardise(rx)) - entropy(zx) - entropy(standardise(ry));
    }

    /** The approximate differential entropy of a standardised column (at most the unit Gaussian's). */
    private static double entropy(double[] z) {
        int n = Math.max(1, z.length);
        double logCosh = 0.0;
        double gauss = 0.0;
        for (double v : z) {
            // log cosh computed stably for large |v|.
            double a = Math.abs(v);
            // Uses log cosh a = a + log(1 + e^(-2a)) - log 2, which needs no cosh and so cannot
            // overflow.
            logCosh += a + Math.log1p(Math.exp(-2.0 * a)) - Math.log(2.0);
            gauss += v * Math.exp(-v * v / 2.0);
        }
        logCosh /= n;
        gauss /= n;
        // The differential entropy of a unit-variance Gaussian, from which the two squared terms
        // are subtracted.
        double gaussian = (1.0 + Math.log(2.0 * Math.PI)) / 2.0;
        return gaussian - K1 * (logCosh - GAMMA) * (logCosh - GAMMA) - K2 * gauss * gauss;
    }
}

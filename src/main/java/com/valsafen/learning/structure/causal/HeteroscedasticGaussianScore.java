/*
 * Scores a child given its parents by the penalised maximum log-likelihood of a regression whose
 * mean and log-variance are both linear in the parents' embedded columns. localScore sends
 * categorical children to the shared DegenerateGaussianScore. Otherwise it builds a design matrix
 * from that embedding's columns and calls logLikelihood. logLikelihood alternates weighted least
 * squares for the mean with step-halved Fisher scoring for the variance, and both rest on the
 * rank-tolerant Cholesky solve. The embedding supplies column indices, column data and the
 * categorical fallback. The work estimate and rates come from SemBicScore's helpers.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * A Gaussian BIC whose noise variance may change with the parents: a numeric child is
 * {@code y = X b + e} with {@code Var(e) = exp(X g)} (Harvey 1976), fitted by maximum likelihood
 * (weighted least squares for {@code b}, Fisher scoring for {@code g}). Categorical variables enter
 * by their state indicators, and a categorical child is scored as the degenerate Gaussian scores
 * it. The penalty is {@code penaltyDiscount * k/2 * ln N}. Because a cause's spread can shape its
 * effect's noise but not the reverse, the score can tell an edge's direction.
 */
public final class HeteroscedasticGaussianScore implements Score {

    /**
     * ITERATIONS caps the Fisher-scoring rounds and also scales the work estimate in
     * localScoreWork.
     */
    private static final int ITERATIONS = 25;
    private static final double LOG_2PI = Math.log(2.0 * Math.PI);

    private final MixedDataset data;
    private final double penaltyDiscount;
    /**
     * The embedding is built with the same data and penalty, so categorical children get its score
     * and numeric children get its indicator columns.
     */
    private final DegenerateGaussianScore embedding;

    public HeteroscedasticGaussianScore(MixedDataset data, double penaltyDiscount) {
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        this.embedding = new DegenerateGaussianScore(data, penaltyDiscount);
    }

    @Override
    public double localScore(int child, int[] parents) {
        if (data.isDiscrete(child)) {
            return embedding.localScore(child, parents);
        }
        // Penalty example: with penaltyDiscount 1 and parents embedding to one column, k = 2·(1+1)
        // = 4, and with N = 100 the score loses 4/2·ln 100 ≈ 9.21.
        return logLikelihood(data.getContinuousColumn(child), design(parents))
                - penaltyDiscount * freeParameters(child, parents) / 2.0 * Math.log(data.getRowCount());
    }

    /** The rows of {@code [1, parents' embedded columns]}. */
    private double[][] design(int[] parents) {
        // These are indices into embedding.columns. A categorical parent may contribute several of
        // them.
        int[] columns = embedding.embedded(parents);
        int n = data.getRowCount();
        double[][] x = new double[n][columns.length + 1];
        for (int r = 0; r < n; r++) {
            // Column 0 is the intercept, so beta[0] and gamma[0] are the constant terms of the
            // mean and the log-variance.
            x[r][0] = 1.0;
            for (int j = 0; j < columns.length; j++) {
                x[r][j + 1] = embedding.columns[columns[j]][r];
            }
        }
        return x;
    }

    /**
     * The maximum log-likelihood of the heteroscedastic regression. It starts from the constant
     * variance fit and keeps only improving steps, so it is never below the homoscedastic fit.
     */
    static double logLikelihood(double[] y, double[][] x) {
        int n = y.length;
        int m = x[0].length;
        // All-zero log-variances give every row weight exp(0) = 1, so the first weighted fit is
        // ordinary least squares.
        double[] logVariance = new double[n];
        double[] beta = weightedFit(y, x, logVariance);
        double mean = 0.0;
        double variance = 0.0;
        for (double v : y) {
            mean += v / n;
        }
        for (double v : y) {
            variance += (v - mean) * (v - mean) / n;
        }
        // The log-variance floor is tied to y's total variance, with the smallest normal double
        // for a constant y. It keeps exp(logVariance) away from zero, so the likelihood cannot
        // grow without bound on a row fitted exactly.
        double floor = Math.log(Math.max(SemBicScore.EXACT * variance, Double.MIN_NORMAL));
        double[] gamma = new double[m];
        double rss = 0.0;
        for (int r = 0; r < n; r++) {
            double e = y[r] - dot(x[r], beta);
            rss += e * e;
        }
        // The starting variance model is constant at the residual mean square, the
        // maximum-likelihood variance of the least-squares fit. All slope terms of gamma start at
        // zero.
        gamma[0] = Math.max(Math.log(rss / n), floor);
        // This call fills logVariance from gamma and returns the homoscedastic likelihood, which
        // every accepted step must beat.
        double best = fit(y, x, beta, gamma, logVariance, floor);
        // X'X is formed once, because the information for gamma does not depend on gamma or beta.
        double[][] xtx = new double[m][m];
        for (double[] row : x) {
            for (int i = 0; i < m; i++) {
                for (int j = 0; j < m; j++) {
                    xtx[i][j] += row[i] * row[j];
                }
            }
        }
        for (int iteration = 0; iteration < ITERATIONS; iteration++) {
            // Fisher scoring: the score for g is X'z / 2 and its information X'X / 2.
            double[] xtz = new double[m];
            for (int r = 0; r < n; r++) {
                double e = y[r] - dot(x[r], beta);
                // z is the squared residual over its modelled variance, minus one. xtz therefore
                // tends to zero when the variance model fits.
                double z = e * e / Math.exp(logVariance[r]) - 1.0;
                for (int i = 0; i < m; i++) {
                    xtz[i] += x[r][i] * z;
                }
            }
            // The 1/2 factors in score and information cancel, so the step is just (X'X)⁻¹X'z.
            double[] step = solve(xtx, xtz);
            double before = best;
            // The step is halved until it improves the fit; none that does ends the climb.
            for (int halving = 0; halving < 6 && best == before; halving++) {
                double[] g = gamma.clone();
                for (int i = 0; i < m; i++) {
                    g[i] += step[i] / (1 << halving);
                }
                double[] lv = new double[n];
                // With a null beta, fit only fills lv from g, and its zero return is discarded.
                fit(y, x, null, g, lv, floor);
                // The mean is refitted under the trial weights before the step is judged, so each
                // trial changes both the variance and mean parts.
                double[] b = weightedFit(y, x, lv);
                double value = fit(y, x, b, g, lv, floor);
                if (value > best) {
                    best = value;
                    gamma = g;
                    beta = b;
                    logVariance = lv;
                }
            }
            // The tolerance is relative: the climb stops when a round gains less than
            // 1e-9·(1+|best|), which includes a round where no halving helped.
            if (best - before < 1e-9 * (1.0 + Math.abs(best))) {
                break;
            }
        }
        return best;
    }

    /**
     * Sets each row's log-variance from {@code g}, floored, and, given {@code b}, returns the
     * log-likelihood.
     */
    private static double fit(double[] y, double[][] x, double[] beta, double[] gamma, double[] logVariance,
                              double floor) {
        double total = 0.0;
        for (int r = 0; r < y.length; r++) {
            // The upper clamp of 700 keeps exp(logVariance) finite, since exp overflows a double
            // just above 709.
            logVariance[r] = Math.min(700.0, Math.max(floor, dot(x[r], gamma)));
            if (beta != null) {
                double e = y[r] - dot(x[r], beta);
                // Gaussian log-density of the residual: -½(ln 2π + ln σ² + e²/σ²).
                total -= 0.5 * (LOG_2PI + logVariance[r] + e * e / Math.exp(logVariance[r]));
            }
        }
        return total;
    }

    /** Weighted least squares with weights {@code exp(-logVariance)}. */
    private static double[] weightedFit(double[] y, double[][] x, double[] logVariance) {
        int m = x[0].length;
        double[][] a = new double[m][m];
        double[] b = new double[m];
        for (int r = 0; r < y.length; r++) {
            // Each row is weighted by its inverse modelled variance.
            double w = Math.exp(-logVariance[r]);
            for (int i = 0; i < m; i++) {
                b[i] += w * x[r][i] * y[r];
                for (int j = 0; j < m; j++) {
                    a[i][j] += w * x[r][i] * x[r][j];
                }
            }
        }
        return solve(a, b);
    }

    private static double dot(double[] a, double[] b) {
        double s = 0.0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /**
     * Solves a symmetric positive semi-definite system by Cholesky; a column dependent on the
     * earlier ones gets a zero coefficient.
     */
    static double[] solve(double[][] a, double[] b) {
        int m = b.length;
        double[][] l = new double[m][m];
        boolean[] dropped = new boolean[m];
        for (int j = 0; j < m; j++) {
            double pivot = a[j][j];
            for (int k = 0; k < j; k++) {
                pivot -= l[j][k] * l[j][k];
            }
            // A column is dropped when its leftover pivot is tiny relative to its own diagonal.
            // Its column of l stays zero, so later pivots and entries subtract nothing for it.
            if (pivot <= SemBicScore.EXACT * Math.max(a[j][j], Double.MIN_NORMAL)) {
                dropped[j] = true;
                continue;
            }
            l[j][j] = Math.sqrt(pivot);
            for (int i = j + 1; i < m; i++) {
                double s = a[i][j];
                for (int k = 0; k < j; k++) {
                    s -= l[i][k] * l[j][k];
                }
                l[i][j] = s / l[j][j];
            }
        }
        double[] z = new double[m];
        for (int i = 0; i < m; i++) {
            // z entries for dropped columns stay 0, so they add nothing to later forward sums.
            if (!dropped[i]) {
                double s = b[i];
                for (int k = 0; k < i; k++) {
                    s -= l[i][k] * z[k];
                }
                z[i] = s / l[i][i];
            }
        }
        double[] out = new double[m];
        // Back substitution uses l transposed, read as l[k][i], and dropped coefficients stay 0.
        for (int i = m - 1; i >= 0; i--) {
            if (!dropped[i]) {
                double s = z[i];
                for (int k = i + 1; k < m; k++) {
                    s -= l[k][i] * out[k];
                }
                out[i] = s / l[i][i];
            }
        }
        return out;
    }

    /** Mean coefficients and variance coefficients, each with an intercept. */
    @Override
    public long freeParameters(int child, int[] parents) {
        // Example: two embedded parent columns give 2·(2+1) = 6, that is, three mean and three
        // variance coefficients.
        return data.isDiscrete(child) ? embedding.freeParameters(child, parents)
                : 2L * (embedding.embedded(parents).length + 1);
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        int m = embedding.embedded(parents).length + 1;
        // The design width and ITERATIONS·N·m² operations, the cost of the per-round cross-product
        // sums, are passed to SemBicScore.factorisationWork.
        return SemBicScore.factorisationWork(m, (double) ITERATIONS * data.getRowCount() * m * m);
    }

    @Override
    public double[] localScoreRates() {
        return SemBicScore.COVARIANCE_RATES;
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

    @Override
    public boolean isScoreEquivalent() {
        // The answer is false because the variance model scores X→Y and Y→X differently.
        // HillClimbSearch then returns a DAG rather than a CPDAG.
        return false;
    }

    @Override
    public String toString() {
        return "HeteroscedasticGaussianScore(penalty " + penaltyDiscount + ")";
    }
}

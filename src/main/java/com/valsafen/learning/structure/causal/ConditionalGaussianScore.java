/*
 * Scores a child given its parents on mixed data by splitting the parents into categorical and
 * numeric sets. rank collapses the categorical parents into one dense configuration index per row.
 * cellLogLikelihood fits a Gaussian to the numeric variables within each configuration, and
 * multinomial fits a categorical child. A numeric child's fit is the joint likelihood of child and
 * numeric parents less that of the parents alone. freeParameters supplies the penalty. The
 * constructor centres the numeric columns and precomputes an all-rows covariance used as a
 * fallback.
 */
package com.valsafen.learning.structure.causal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conditional Gaussian score for mixed data (Andrews, Ramsey and Cooper 2018): numeric
 * variables are Gaussian within each configuration of the categorical ones. A numeric child is a
 * linear regression on its numeric parents in each configuration of its categorical parents; a
 * categorical child's fit is its multinomial given the categorical parents plus, by Bayes' rule,
 * the fit of the numeric parents given the child against their fit without it. The penalty is
 * {@code penaltyDiscount * k/2 * ln N}.
 */
public final class ConditionalGaussianScore implements Score {

    private final MixedDataset data;
    private final double penaltyDiscount;
    private final int rows;
    /**
     * For each variable exactly one of numeric[v] and codes[v] is set. localScore tests
     * codes[child] == null to tell a numeric child from a categorical one.
     */
    private final double[][] numeric;
    private final int[][] codes;
    /** The covariance over all rows, for configurations too small to fit their own. */
    private final double[][] covariance;

    public ConditionalGaussianScore(MixedDataset data, double penaltyDiscount) {
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        this.rows = data.getRowCount();
        int variables = data.getVariableCount();
        numeric = new double[variables][];
        codes = new int[variables][];
        double[][] columns = new double[variables][];
        for (int v = 0; v < variables; v++) {
            if (data.isDiscrete(v)) {
                codes[v] = data.getDiscreteColumn(v);
                // A categorical column enters the covariance as zeros, so the covariance stays
                // indexed by variable; only numeric entries are ever read from it.
                columns[v] = new double[rows];
            } else {
                // Centred, so the configurations' cross-products lose no precision to the mean.
                double[] x = data.getContinuousColumn(v);
                double mean = java.util.Arrays.stream(x).average().orElse(0.0);
                numeric[v] = java.util.Arrays.stream(x).map(value -> value - mean).toArray();
                columns[v] = numeric[v];
            }
        }
        covariance = SemBicScore.covariance(columns);
    }

    @Override
    public double localScore(int child, int[] parents) {
        int[] discrete = select(parents, true);
        int[] continuous = select(parents, false);
        int[] rank = new int[rows];
        // rank starts as all zeros, so with no categorical parents every row falls in cell 0 and
        // cells is 1.
        int cells = rank(discrete, rank);
        double fit;
        if (codes[child] == null) {
            int[] joint = java.util.Arrays.copyOf(continuous, continuous.length + 1);
            joint[continuous.length] = child;
            // The child's conditional likelihood given its numeric parents, cell by cell, as the
            // joint Gaussian likelihood minus the parents' likelihood.
            fit = cellLogLikelihood(rank, cells, joint) - cellLogLikelihood(rank, cells, continuous);
        } else {
            int[] withChild = new int[rows];
            int[] by = java.util.Arrays.copyOf(discrete, discrete.length + 1);
            by[discrete.length] = child;
            // withChild ranks configurations of the categorical parents plus the child. These
            // refine the parent configurations, so each joint cell lies inside one parent cell.
            int childCells = rank(by, withChild);
            fit = multinomial(rank, cells, withChild, childCells)
                    + cellLogLikelihood(withChild, childCells, continuous)
                    - cellLogLikelihood(rank, cells, continuous);
        }
        long k = freeParameters(child, parents);
        // The overflow value from freeParameters yields -∞, so such a family is never preferred.
        // Example: penalty 1, k = 3 and 100 rows give a penalty of 1.5·ln 100 ≈ 6.91.
        return k == Long.MAX_VALUE ? Double.NEGATIVE_INFINITY
                : fit - penaltyDiscount * k / 2.0 * Math.log(rows);
    }

    private int[] select(int[] variables, boolean discrete) {
        return java.util.Arrays.stream(variables).filter(v -> (codes[v] != null) == discrete).toArray();
    }

    /** Dense ranks of the rows' configurations of the categorical variables; returns the count. */
    private int rank(int[] discrete, int[] rank) {
        // With no categorical variables the loop never runs, and the count stays 1.
        int distinct = 1;
        for (int v : discrete) {
            Map<Long, Integer> relabel = new HashMap<>();
            int states = data.getStateCount(v);
            for (int r = 0; r < rows; r++) {
                // The key pairs the row's current rank with this variable's code, and is then
                // relabelled densely in order of first appearance. Only configurations that occur
                // get an index, so ranks stay below the row count.
                long key = (long) rank[r] * states + codes[v][r];
                Integer next = relabel.get(key);
                if (next == null) {
                    next = relabel.size();
                    relabel.put(key, next);
                }
                rank[r] = next;
            }
            distinct = relabel.size();
        }
        return distinct;
    }

    /** The child's multinomial log-likelihood given the parent configurations. */
    private double multinomial(int[] parentRank, int parentCells, int[] jointRank, int jointCells) {
        int[] parentCount = new int[parentCells];
        int[] jointCount = new int[jointCells];
        int[] parentOf = new int[jointCells];
        for (int r = 0; r < rows; r++) {
            parentCount[parentRank[r]]++;
            jointCount[jointRank[r]]++;
            // Each joint cell maps to exactly one parent cell, so overwriting parentOf is
            // harmless.
            parentOf[jointRank[r]] = parentRank[r];
        }
        double total = 0.0;
        for (int c = 0; c < jointCells; c++) {
            // Every dense index has at least one row, so the logarithm never sees zero. Example:
            // 30 of a parent cell's 40 rows give 30·ln 0.75.
            total += jointCount[c] * Math.log((double) jointCount[c] / parentCount[parentOf[c]]);
        }
        return total;
    }

    /**
     * The Gaussian log-likelihood of the numeric variables fitted in each configuration. A
     * configuration with no more rows than variables cannot fit its own covariance and is scored
     * under the covariance of all rows.
     */
    private double cellLogLikelihood(int[] rank, int cells, int[] variables) {
        int d = variables.length;
        if (d == 0) {
            return 0.0;
        }
        int[] count = new int[cells];
        double[][] sum = new double[cells][d];
        double[][][] cross = new double[cells][d][d];
        for (int r = 0; r < rows; r++) {
            int c = rank[r];
            count[c]++;
            for (int i = 0; i < d; i++) {
                double x = numeric[variables[i]][r];
                sum[c][i] += x;
                // Only the lower triangle is accumulated; both halves are filled when cov is
                // built.
                for (int j = 0; j <= i; j++) {
                    cross[c][i][j] += x * numeric[variables[j]][r];
                }
            }
        }
        int[] local = new int[d];
        double[] floor = new double[d];
        for (int i = 0; i < d; i++) {
            local[i] = i;
            // Per-variable floors proportional to each variable's all-rows variance, handed to
            // SemBicScore.logLikelihood.
            floor[i] = SemBicScore.EXACT * covariance[variables[i]][variables[i]];
        }
        double[][] pooled = new double[d][d];
        for (int i = 0; i < d; i++) {
            for (int j = 0; j < d; j++) {
                pooled[i][j] = covariance[variables[i]][variables[j]];
            }
        }
        double total = 0.0;
        for (int c = 0; c < cells; c++) {
            int n = count[c];
            double[][] cov = pooled;
            // A cell needs more rows than variables to use its own covariance; two variables need
            // at least three rows. Otherwise it uses the pooled covariance, but is still scored
            // with its own row count.
            if (n > d) {
                cov = new double[d][d];
                for (int i = 0; i < d; i++) {
                    for (int j = 0; j <= i; j++) {
                        // The maximum-likelihood covariance, E[xy] − E[x]E[y], divided by n rather
                        // than n − 1.
                        cov[i][j] = cov[j][i] = cross[c][i][j] / n - sum[c][i] * sum[c][j] / ((double) n * n);
                    }
                }
            }
            total += SemBicScore.logLikelihood(cov, local, floor, n);
        }
        return total;
    }

    /**
     * A numeric child: a regression with intercept and variance in each categorical
     * configuration. A categorical child: its free probabilities in each configuration, each
     * with the means and covariance of the numeric parents.
     */
    @Override
    public long freeParameters(int child, int[] parents) {
        long c = select(parents, false).length;
        // A numeric child has c coefficients, an intercept and a variance. A categorical child has
        // states − 1 probabilities, each with c means and c(c+1)/2 covariances. Example: a 3-state
        // child with 2 numeric parents gives 2·(1+2+3) = 12. The count is then multiplied by each
        // categorical parent's state count.
        long q = codes[child] == null ? c + 2
                : (data.getStateCount(child) - 1) * (1 + c + c * (c + 1) / 2);
        for (int v : select(parents, true)) {
            int states = data.getStateCount(v);
            // Checked before multiplying, so overflow returns Long.MAX_VALUE instead of wrapping.
            if (q > Long.MAX_VALUE / states) {
                return Long.MAX_VALUE;
            }
            q *= states;
        }
        return q;
    }

    /** Two rank passes and the configurations' cross-products over the rows. */
    @Override
    public double[] localScoreWork(int child, int[] parents) {
        int d = select(parents, false).length + 1;
        // d is the number of numeric parents plus one. Row work grows with all parents for ranking
        // and with d² for the cross-products.
        return SemBicScore.factorisationWork(d, (double) rows * (parents.length + d * d));
    }

    @Override
    public double[] localScoreRates() {
        return SemBicScore.COVARIANCE_RATES;
    }

    @Override
    public int getSampleSize() {
        return rows;
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    /**
     * Only where it reduces to a score-equivalent one: the linear-Gaussian BIC on all-numeric
     * data, the categorical BIC on all-categorical data.
     */
    @Override
    public boolean isScoreEquivalent() {
        // When false, the score can tell apart the members of an equivalence class.
        return data.isAllContinuous() || data.isAllDiscrete();
    }

    @Override
    public String toString() {
        return "ConditionalGaussianScore(penalty " + penaltyDiscount + ")";
    }
}

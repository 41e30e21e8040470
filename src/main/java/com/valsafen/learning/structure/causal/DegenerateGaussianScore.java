/*
 * Builds an embedded column matrix once, at construction: each variable owns a block of
 * consecutive columns, and the covariance of all columns is computed up front by
 * SemBicScore.covariance. Each localScore then looks up the child's block and the parents' blocks
 * and passes them to SemBicScore.familyLogLikelihood. Numeric variables get order Legendre
 * columns, or the raw column at order 1. The penalty counts the child block's coefficients,
 * intercepts and noise covariance entries.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;

/**
 * The degenerate Gaussian score for mixed data (Andrews, Ramsey and Cooper 2019): each
 * categorical variable is embedded as indicator columns for all but its last state, and a family
 * is scored as the Gaussian fit of the child's columns given the parents' columns, less
 * {@code penaltyDiscount * k/2 * ln N}. Exact relations give a large but finite fit.
 */
public class DegenerateGaussianScore implements Score {

    private final MixedDataset data;
    private final double penaltyDiscount;
    /** The embedded columns {@code [column][row]}. */
    final double[][] columns;
    /** Each variable's embedded columns. */
    final int[][] blocks;
    /**
     * Covariance of all embedded columns, indexed by the column numbers held in blocks.
     */
    private final double[][] covariance;

    public DegenerateGaussianScore(MixedDataset data, double penaltyDiscount) {
        this(data, penaltyDiscount, 1);
    }

    /**
     * Embeds numeric variables by the Legendre polynomials of degrees 1 to {@code order} of the
     * column scaled to [-1, 1]; order 1 keeps the column as it is.
     */
    DegenerateGaussianScore(MixedDataset data, double penaltyDiscount, int order) {
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        int n = data.getRowCount();
        int variables = data.getVariableCount();
        blocks = new int[variables][];
        int width = 0;
        for (int v = 0; v < variables; v++) {
            // A block is never empty: a one-state categorical variable still gets one column, and
            // an order below 1 is raised to 1. A three-state variable gets 2 columns.
            int d = data.isDiscrete(v) ? Math.max(1, data.getStateCount(v) - 1) : Math.max(1, order);
            blocks[v] = new int[d];
            for (int i = 0; i < d; i++) {
                // Columns are numbered across variables in order, so if variable 0 takes columns 0
                // and 1, the next variable starts at 2.
                blocks[v][i] = width++;
            }
        }
        columns = new double[width][];
        for (int v = 0; v < variables; v++) {
            int[] block = blocks[v];
            if (data.isDiscrete(v)) {
                int[] codes = data.getDiscreteColumn(v);
                for (int i = 0; i < block.length; i++) {
                    double[] indicator = new double[n];
                    for (int r = 0; r < n; r++) {
                        // Indicator i is 1 where the code equals i; rows in the last state are 0
                        // in every indicator, so the block never sums to a constant column.
                        indicator[r] = codes[r] == i ? 1.0 : 0.0;
                    }
                    columns[block[i]] = indicator;
                }
            } else if (block.length == 1) {
                // At order 1 no scaling to [-1, 1] is applied.
                columns[block[0]] = data.getContinuousColumn(v);
            } else {
                double[][] basis = legendre(data.getContinuousColumn(v), block.length);
                for (int i = 0; i < block.length; i++) {
                    columns[block[i]] = basis[i];
                }
            }
        }
        covariance = SemBicScore.covariance(columns);
    }

    /** Legendre polynomials of degrees 1..order of the column scaled to [-1, 1]. */
    static double[][] legendre(double[] x, int order) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double v : x) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A constant column would divide by zero; with half = 1 every value maps to -1.
        double half = max > min ? (max - min) / 2.0 : 1.0;
        double[][] out = new double[order][x.length];
        for (int r = 0; r < x.length; r++) {
            // Maps min to -1 and max to 1: with min 2 and max 6, half is 2, so x = 5 gives t =
            // 0.5.
            double t = (x[r] - min) / half - 1.0;
            double previous = 1.0;
            double current = t;
            out[0][r] = t;
            // Bonnet's recursion: (k + 1) P(k+1) = (2k + 1) t P(k) - k P(k-1).
            for (int k = 1; k < order; k++) {
                // With t = 0.5, k = 1 gives P2 = (3 * 0.5 * 0.5 - 1) / 2 = -0.125.
                double next = ((2 * k + 1) * t * current - k * previous) / (k + 1);
                previous = current;
                current = next;
                out[k][r] = next;
            }
        }
        return out;
    }

    /** The embedded columns of a set of variables, in order. */
    int[] embedded(int[] variables) {
        int size = 0;
        for (int v : variables) {
            size += blocks[v].length;
        }
        int[] out = new int[size];
        int o = 0;
        for (int v : variables) {
            for (int c : blocks[v]) {
                out[o++] = c;
            }
        }
        return out;
    }

    @Override
    public double localScore(int child, int[] parents) {
        int n = data.getRowCount();
        // The child's whole block is fitted jointly as one multivariate response.
        return SemBicScore.familyLogLikelihood(covariance, blocks[child], embedded(parents), n)
                - penaltyDiscount * freeParameters(child, parents) / 2.0 * Math.log(n);
    }

    /** The child block's coefficients, intercepts and noise covariance. */
    @Override
    public long freeParameters(int child, int[] parents) {
        long dx = blocks[child].length;
        // Example: a three-state child (dx = 2) whose parents embed 3 columns has 2 * 3 + 2 + 3 =
        // 11 parameters.
        return dx * embedded(parents).length + dx + dx * (dx + 1) / 2;
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        // Priced as one factorisation over the child's and parents' embedded columns together.
        return SemBicScore.factorisationWork(blocks[child].length + embedded(parents).length, 0);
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

    /** The fit is that of one joint Gaussian, and the penalty counts its parameters. */
    @Override
    public boolean isScoreEquivalent() {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(penalty " + penaltyDiscount + ")";
    }
}

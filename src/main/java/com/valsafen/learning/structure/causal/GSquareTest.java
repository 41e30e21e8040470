/*
 * Builds one count table over x, y and the conditioning configurations, then walks it one stratum
 * at a time. Each non-empty stratum adds its G statistic and its degrees of freedom, counted only
 * over the x and y states that occur in it. The summed statistic is referred to the chi-square
 * distribution with the summed degrees, and independence is reported when the p-value exceeds the
 * significance level.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Probability;

import java.util.List;

/** The G-square (likelihood-ratio) test of conditional independence on categorical data. */
public class GSquareTest implements IndependenceTest {

    private final DiscreteDataset data;
    private final double significanceLevel;

    public GSquareTest(DiscreteDataset data, double significanceLevel) {
        this.data = data;
        this.significanceLevel = significanceLevel;
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        int rx = data.getStateCount(x);
        int ry = data.getStateCount(y);
        int[][] table = strata(data, x, y, conditioningSet);
        double statistic = 0.0;
        long degrees = 0;
        // One rx-by-ry table per stratum of the conditioning set; each adds its own statistic and
        // degrees of freedom, counted over the states it holds.
        for (int start = 0; start < table.length; start += ry) {
            double[][] cells = new double[rx][ry];
            double[] rowMargin = new double[rx];
            double[] columnMargin = new double[ry];
            double n = 0.0;
            for (int b = 0; b < ry; b++) {
                for (int a = 0; a < rx; a++) {
                    // The table's rows are y states and its columns x states, so the cell is
                    // transposed to put x first.
                    cells[a][b] = table[start + b][a];
                    rowMargin[a] += cells[a][b];
                    columnMargin[b] += cells[a][b];
                    n += cells[a][b];
                }
            }
            // An empty stratum adds neither statistic nor degrees.
            if (n == 0) {
                continue;
            }
            statistic += statistic(cells, rowMargin, columnMargin, n);
            // Example: a stratum showing three of x's four states and both of y's two adds (3 - 1)
            // × (2 - 1) = 2; a stratum holding a single y state adds 0.
            degrees += (long) (held(rowMargin) - 1) * (held(columnMargin) - 1);
        }
        // No stratum holds two states of both variables: the data shows no dependence to test.
        if (degrees == 0) {
            return new Result(true, 1.0);
        }
        // The floor at zero keeps a sum that rounding left slightly below zero a valid chi-square
        // value.
        double pValue = Probability.chiSquareComplemented(degrees, Math.max(0.0, statistic));
        return new Result(pValue > significanceLevel, pValue);
    }

    /** The statistic of one stratum's table, from its cells, margins and total. */
    double statistic(double[][] cells, double[] rowMargin, double[] columnMargin, double n) {
        double g = 0.0;
        for (int a = 0; a < cells.length; a++) {
            for (int b = 0; b < cells[a].length; b++) {
                if (cells[a][b] > 0) {
                    // Each cell adds observed times log(observed / expected), where expected is
                    // row margin times column margin over n; empty cells add nothing, as 0 log 0
                    // is taken as 0. Example: [[10, 0], [0, 10]] with n = 20 gives 2 × 20 ln 2 ≈
                    // 27.7.
                    g += cells[a][b] * Math.log(cells[a][b] * n / (rowMargin[a] * columnMargin[b]));
                }
            }
        }
        return 2.0 * g;
    }

    private static int held(double[] margin) {
        int count = 0;
        for (double m : margin) {
            if (m > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts of x per (stratum, y): row {@code stratum * states(y) + y}, column x's state. The
     * strata are the conditioning set's configurations.
     */
    static int[][] strata(DiscreteDataset data, int x, int y, int[] z) {
        int[] yz = new int[z.length + 1];
        yz[0] = y;
        System.arraycopy(z, 0, yz, 1, z.length);
        // Small spaces take the dataset's dense counts, whose layout (y least significant) is this
        // one; larger ones are ranked so that only the strata seen take rows.
        if (data.prefersDense(data.configurationCount(yz))) {
            return data.countObserved(x, yz);
        }
        // rankConfigurations writes each row's stratum index into rank and returns how many strata
        // there are; each index must be below that count, as it selects a block of ry rows.
        int[] rank = new int[data.getRowCount()];
        int strata = data.rankConfigurations(z, rank);
        int ry = data.getStateCount(y);
        int[][] table = new int[strata * ry][data.getStateCount(x)];
        int[] xs = data.getColumn(x);
        int[] ys = data.getColumn(y);
        for (int r = 0; r < rank.length; r++) {
            table[rank[r] * ry + ys[r]][xs[r]]++;
        }
        return table;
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

/*
 * Reuses the G-square test's contingency machinery and swaps in only Pearson's statistic: the sum
 * over cells of (observed − expected)² / expected.
 */
package com.valsafen.learning.structure.causal;

/** Pearson's chi-square test of conditional independence on categorical data. */
public class ChiSquareTest extends GSquareTest {

    public ChiSquareTest(DiscreteDataset data, double significanceLevel) {
        super(data, significanceLevel);
    }

    @Override
    double statistic(double[][] cells, double[] rowMargin, double[] columnMargin, double n) {
        double chi = 0.0;
        for (int a = 0; a < cells.length; a++) {
            for (int b = 0; b < cells[a].length; b++) {
                double expected = rowMargin[a] * columnMargin[b] / n;
                // A cell whose row or column margin is zero has no expected count and adds
                // nothing. For example, margins 10 and 0 give an expected count of 0, and the cell
                // is skipped.
                if (expected > 0) {
                    chi += (cells[a][b] - expected) * (cells[a][b] - expected) / expected;
                }
            }
        }
        return chi;
    }
}

package com.valsafen.learning.structure.causal;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.List;

/**
 * A likelihood-ratio test read from a Gaussian score's likelihood over embedded columns: each
 * categorical variable becomes indicators of all its states but the last, each measured one
 * itself (degenerate Gaussian) or its Legendre basis up to a truncation order (basis function).
 * The statistic n·log(|Σ_XZ||Σ_YZ| / |Σ_Z||Σ_XYZ|) is the gain in the child's log-likelihood,
 * doubled, when the other variable joins its parents, and is chi-square with dim(X)·dim(Y)
 * degrees of freedom under independence.
 */
public class ScoreLikelihoodRatioTest implements IndependenceTest {

    /** A diagonal load that keeps exact relations between columns from giving infinite log-determinants. */
    private static final double DIAGONAL_LOAD = 1e-9;

    private final MixedDataset data;
    private final double significanceLevel;
    /** The embedded columns of each variable, as indices into the correlation matrix. */
    private final int[][] embedding;
    private final double[][] correlation;

    private ScoreLikelihoodRatioTest(MixedDataset data, double significanceLevel, int order) {
        this.data = data;
        this.significanceLevel = significanceLevel;
        int n = data.getRowCount();
        List<double[]> columns = new ArrayList<>();
        embedding = new int[data.getVariableCount()][];
        for (int v = 0; v < embedding.length; v++) {
            int first = columns.size();
            if (data.isDiscrete(v)) {
                int[] states = data.getDiscreteColumn(v);
                for (int s = 0; s + 1 < data.getStateLabels(v).size(); s++) {
                    double[] indicator = new double[n];
                    for (int r = 0; r < n; r++) {
                        indicator[r] = states[r] == s ? 1.0 : 0.0;
                    }
                    columns.add(indicator);
                }
            } else {
                double[] values = data.getContinuousColumn(v);
                if (order < 1) {
                    columns.add(values);
                } else {
                    double low = Double.POSITIVE_INFINITY;
                    double high = Double.NEGATIVE_INFINITY;
                    for (double value : values) {
                        low = Math.min(low, value);
                        high = Math.max(high, value);
                    }
                    double[] previous = new double[n];
                    double[] current = new double[n];
                    for (int r = 0; r < n; r++) {
                        previous[r] = 1.0;
                        current[r] = high > low ? 2.0 * (values[r] - low) / (high - low) - 1.0 : 0.0;
                    }
                    double[] t = current;
                    columns.add(current);
                    // Bonnet's recurrence: (k+1) P_{k+1} = (2k+1) t P_k - k P_{k-1}.
                    for (int k = 1; k < order; k++) {
                        double[] next = new double[n];
                        for (int r = 0; r < n; r++) {
                            next[r] = ((2 * k + 1) * t[r] * current[r] - k * previous[r]) / (k + 1);
                        }
                        columns.add(next);
                        previous = current;
                        current = next;
                    }
                }
            }
            embedding[v] = new int[columns.size() - first];
            for (int c = 0; c < embedding[v].length; c++) {
                embedding[v][c] = first + c;
            }
        }
        double[][] standardised = new double[columns.size()][];
        for (int c = 0; c < standardised.length; c++) {
            standardised[c] = FisherZTest.standardise(columns.get(c));
        }
        correlation = FisherZTest.correlations(standardised, false);
    }

    /** The test from the degenerate Gaussian score's likelihood. */
    public static ScoreLikelihoodRatioTest degenerateGaussian(MixedDataset data, double significanceLevel) {
        return new ScoreLikelihoodRatioTest(data, significanceLevel, 0);
    }

    /** The test from the basis-function score's likelihood, with Legendre terms up to the order. */
    public static ScoreLikelihoodRatioTest basisFunction(MixedDataset data, double significanceLevel, int truncationOrder) {
        return new ScoreLikelihoodRatioTest(data, significanceLevel, Math.max(1, truncationOrder));
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        long degrees = (long) embedding[x].length * embedding[y].length;
        if (degrees == 0) {
            return new Result(true, 1.0);
        }
        double statistic = data.getRowCount() * (logDet(conditioningSet, x) + logDet(conditioningSet, y)
                - logDet(conditioningSet) - logDet(conditioningSet, x, y));
        if (Double.isNaN(statistic)) {
            return new Result(false, Double.NaN, false);
        }
        double pValue = Probability.chiSquareComplemented(degrees, Math.max(0.0, statistic));
        return new Result(pValue > significanceLevel, pValue);
    }

    /** The log-determinant of the correlations among the embedded columns of the variables given. */
    private double logDet(int[] variables, int... more) {
        List<Integer> index = new ArrayList<>();
        for (int v : variables) {
            for (int c : embedding[v]) {
                index.add(c);
            }
        }
        for (int v : more) {
            for (int c : embedding[v]) {
                index.add(c);
            }
        }
        int k = index.size();
        // Cholesky factorisation; the log-determinant is twice the sum of the logged pivots.
        double[][] l = new double[k][k];
        double sum = 0.0;
        for (int i = 0; i < k; i++) {
            for (int j = 0; j <= i; j++) {
                double value = correlation[index.get(i)][index.get(j)] + (i == j ? DIAGONAL_LOAD : 0.0);
                for (int m = 0; m < j; m++) {
                    value -= l[i][m] * l[j][m];
                }
                if (i == j) {
                    if (!(value > 0)) {
                        return Double.NaN;
                    }
                    l[i][i] = Math.sqrt(value);
                    sum += Math.log(value);
                } else {
                    l[i][j] = value / l[j][j];
                }
            }
        }
        return sum;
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

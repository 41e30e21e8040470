package com.valsafen.learning.structure.causal;

import cern.jet.stat.Probability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conditional Gaussian likelihood-ratio test for mixed data: x is independent of y given z
 * when adding y to x's parents does not raise x's conditional Gaussian log-likelihood by more
 * than chance. A measured child is regressed on the measured parents within each configuration
 * of the categorical ones; a categorical child's likelihood given measured parents is read by
 * Bayes' rule, as the joint of child and measured parents over the measured parents alone.
 */
public class ConditionalGaussianLrTest implements IndependenceTest {

    private final MixedDataset data;
    private final double significanceLevel;
    /** Measured columns standardised over all rows; null for categorical variables. */
    private final double[][] columns;

    public ConditionalGaussianLrTest(MixedDataset data, double significanceLevel) {
        this.data = data;
        this.significanceLevel = significanceLevel;
        columns = new double[data.getVariableCount()][];
        for (int v = 0; v < columns.length; v++) {
            if (!data.isDiscrete(v)) {
                columns[v] = FisherZTest.standardise(data.getContinuousColumn(v));
            }
        }
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        // A measured variable of the pair is taken as the child, since its regression reads the
        // other whichever kind it is.
        int child = data.isDiscrete(x) && !data.isDiscrete(y) ? y : x;
        int other = child == x ? y : x;
        int[] with = new int[conditioningSet.length + 1];
        System.arraycopy(conditioningSet, 0, with, 0, conditioningSet.length);
        with[conditioningSet.length] = other;
        double[] full = logLikelihood(child, with);
        double[] reduced = logLikelihood(child, conditioningSet);
        double degrees = full[1] - reduced[1];
        if (degrees < 1) {
            return new Result(true, 1.0);
        }
        double statistic = 2.0 * (full[0] - reduced[0]);
        if (Double.isNaN(statistic)) {
            return new Result(false, Double.NaN, false);
        }
        double pValue = Probability.chiSquareComplemented(degrees, Math.max(0.0, statistic));
        return new Result(pValue > significanceLevel, pValue);
    }

    /** The child's log-likelihood given the parents, and its number of free parameters. */
    private double[] logLikelihood(int child, int[] parents) {
        List<Integer> discrete = new ArrayList<>();
        List<double[]> measured = new ArrayList<>();
        for (int p : parents) {
            if (data.isDiscrete(p)) {
                discrete.add(p);
            } else {
                measured.add(columns[p]);
            }
        }
        double[][] regressors = measured.toArray(new double[0][]);
        int k = regressors.length;
        double likelihood = 0.0;
        double parameters = 0.0;
        if (!data.isDiscrete(child)) {
            for (int[] rows : strata(discrete, -1)) {
                likelihood += regression(rows, columns[child], regressors, k);
                parameters += k + 2;
            }
            return new double[] {likelihood, parameters};
        }
        int states = data.getStateLabels(child).size();
        int[] values = data.getDiscreteColumn(child);
        for (int[] rows : strata(discrete, -1)) {
            int[] counts = new int[states];
            for (int r : rows) {
                counts[values[r]]++;
            }
            for (int c : counts) {
                if (c > 0) {
                    likelihood += c * Math.log((double) c / rows.length);
                }
            }
            parameters += states - 1;
            if (k > 0) {
                likelihood -= joint(rows, regressors);
                parameters -= k * (k + 3) / 2.0;
            }
        }
        if (k > 0) {
            // The measured parents' joint density within each cell of child and categorical parents.
            for (int[] rows : strata(discrete, child)) {
                likelihood += joint(rows, regressors);
                parameters += k * (k + 3) / 2.0;
            }
        }
        return new double[] {likelihood, parameters};
    }

    /** The rows grouped by their configuration of the categorical variables (and the extra one, where not -1). */
    private List<int[]> strata(List<Integer> variables, int extra) {
        int n = data.getRowCount();
        List<Integer> all = new ArrayList<>(variables);
        if (extra >= 0) {
            all.add(extra);
        }
        long[] keys = new long[n];
        for (int v : all) {
            int[] column = data.getDiscreteColumn(v);
            int states = data.getStateLabels(v).size();
            for (int r = 0; r < n; r++) {
                keys[r] = keys[r] * states + column[r];
            }
        }
        Map<Long, List<Integer>> groups = new HashMap<>();
        for (int r = 0; r < n; r++) {
            groups.computeIfAbsent(keys[r], key -> new ArrayList<>()).add(r);
        }
        List<int[]> out = new ArrayList<>(groups.size());
        for (List<Integer> group : groups.values()) {
            out.add(group.stream().mapToInt(Integer::intValue).toArray());
        }
        return out;
    }

    /** The multivariate Gaussian log-likelihood of the columns over the rows, as a chain of regressions. */
    private static double joint(int[] rows, double[][] columns) {
        double likelihood = 0.0;
        for (int c = 0; c < columns.length; c++) {
            likelihood += regression(rows, columns[c], columns, c);
        }
        return likelihood;
    }

    /**
     * The Gaussian log-likelihood of y over the rows given a linear fit on the first k columns.
     * The residual variance is pooled with k + 1 pseudo-rows at the columns' overall variance of
     * one, so that a configuration with few rows cannot fit exactly and claim an unbounded
     * likelihood.
     */
    private static double regression(int[] rows, double[] y, double[][] x, int k) {
        int n = rows.length;
        if (n == 0) {
            return 0.0;
        }
        double[] mean = new double[k + 1];
        for (int r : rows) {
            for (int i = 0; i < k; i++) {
                mean[i] += x[i][r] / n;
            }
            mean[k] += y[r] / n;
        }
        // Centred cross-products of the regressors with each other (first k columns) and with y (last).
        double[][] products = new double[k + 1][k + 1];
        for (int r : rows) {
            for (int i = 0; i <= k; i++) {
                double a = (i < k ? x[i][r] : y[r]) - mean[i];
                for (int j = i; j <= k; j++) {
                    products[i][j] += a * ((j < k ? x[j][r] : y[r]) - mean[j]);
                }
            }
        }
        double residual = products[k][k];
        if (k > 0) {
            double[][] gram = new double[k][k];
            for (int i = 0; i < k; i++) {
                for (int j = 0; j < k; j++) {
                    gram[i][j] = products[Math.min(i, j)][Math.max(i, j)] + (i == j ? 1e-8 : 0.0);
                }
            }
            double[][] inverse = FisherZTest.invert(gram);
            if (inverse != null) {
                for (int i = 0; i < k; i++) {
                    for (int j = 0; j < k; j++) {
                        residual -= products[i][k] * inverse[i][j] * products[j][k];
                    }
                }
            }
        }
        double variance = (Math.max(0.0, residual) + k + 1) / (n + k + 1);
        return -0.5 * n * Math.log(2 * Math.PI * variance) - 0.5 * Math.max(0.0, residual) / variance;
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

/*
 * Flags a numeric column that other columns nearly determine, trying two forms in turn and
 * returning the first match. Continuous columns are standardised once and reused by both tests.
 * The linear test inverts their ridged correlation matrix and reads each column's share of
 * explained variance off the diagonal. The category test measures, for each pair of a continuous
 * and a categorical column, the share of the continuous column's variance that lies between the
 * categories. Both scans run from the last column back.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds a numeric column that other columns almost fix: one that is nearly a linear function
 * of the other numeric columns, or that nearly takes one value per category of a categorical
 * column. Such exact relations, typical of computed columns, make the conditional Gaussian
 * score over-connect.
 */
public final class NearDeterminism {

    /** The share of a column's variance that the relation must explain. */
    static final double THRESHOLD = 0.9999;
    /** Keeps the correlation matrix invertible when a relation is exact. */
    private static final double RIDGE = 1e-9;

    private NearDeterminism() {
    }

    /** A column fixed, or nearly, by others. */
    public static final class Finding {
        private final String column;
        private final String form;
        private final double fraction;
        private final String within;

        Finding(String column, String form, double fraction, String within) {
            this.column = column;
            this.form = form;
            this.fraction = fraction;
            this.within = within;
        }

        /** The determined column. */
        public String getColumn() {
            return column;
        }

        /** "linear" (a linear function of the other numeric columns) or "category" (one value per category). */
        public String getForm() {
            return form;
        }

        /** The share of the column's variance the relation explains. */
        public double getFraction() {
            return fraction;
        }

        /** The categorical column whose categories fix it, or null for a linear relation. */
        public String getWithin() {
            return within;
        }

        @Override
        public String toString() {
            // Locale.ROOT keeps the decimal point a dot whatever the default locale; a fraction of
            // 0.99995 prints as 99.9950%.
            String share = String.format(Locale.ROOT, "%.4f%%", 100.0 * fraction);
            return within == null
                    ? "'" + column + "' is almost exactly a linear function of the other numeric columns ("
                            + share + " of its variance)"
                    : "'" + column + "' almost takes one value per category of '" + within + "' ("
                            + share + " of its variance lies between the categories)";
        }
    }

    /**
     * The relation found, or null when none holds. A linear relation is preferred; among
     * columns alike, the last is named, as computed columns usually follow their inputs.
     */
    public static Finding find(MixedDataset data) {
        int n = data.getRowCount();
        List<double[]> columns = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int v = 0; v < data.getVariableCount(); v++) {
            if (!data.isDiscrete(v)) {
                double[] z = NonGaussianity.standardise(data.getContinuousColumn(v));
                // Constant columns standardise to all zeros and are left out, as they have no
                // variance to explain. Categorical columns never enter here, even numeric ones.
                if (z.length > 0 && dot(z, z) > 0.0) {
                    columns.add(z);
                    names.add(data.getVariableName(v));
                }
            }
        }
        int k = columns.size();
        // With fewer than two rows per column a regression fits well by chance.
        if (k >= 2 && n > 2 * k) {
            double[][] inverse = new double[k][k];
            for (int a = 0; a < k; a++) {
                for (int b = 0; b < k; b++) {
                    // For standardised columns with the n divisor, the dot product over n is their
                    // correlation. The ridge on the diagonal keeps the matrix invertible when one
                    // column is an exact combination of others.
                    inverse[a][b] = dot(columns.get(a), columns.get(b)) / n + (a == b ? RIDGE : 0.0);
                }
            }
            invert(inverse);
            for (int a = k - 1; a >= 0; a--) {
                // On the correlation scale, 1 - R^2 of a column on all the others is 1 / inverse[a][a].
                double explained = Math.max(0.0, 1.0 - 1.0 / inverse[a][a]);
                if (explained >= THRESHOLD) {
                    return new Finding(names.get(a), "linear", Math.min(1.0, explained), null);
                }
            }
        }
        for (int a = k - 1; a >= 0; a--) {
            double[] z = columns.get(a);
            for (int d = data.getVariableCount() - 1; d >= 0; d--) {
                int states = data.getStateCount(d);
                // At least five rows per category, so a category of one row cannot look fixed.
                if (!data.isDiscrete(d) || states * 5 > n) {
                    continue;
                }
                double[] sum = new double[states];
                int[] count = new int[states];
                int[] codes = data.getDiscreteColumn(d);
                for (int r = 0; r < n; r++) {
                    sum[codes[r]] += z[r];
                    count[codes[r]]++;
                }
                double between = 0.0;
                for (int s = 0; s < states; s++) {
                    // Each category adds its sum squared over its count; a state no row holds adds
                    // nothing. Example: 10 rows in two categories of 5, with z all +1 in one and
                    // all -1 in the other, give 25/5 + 25/5 = 10, so the share is 1.
                    between += count[s] == 0 ? 0.0 : sum[s] * sum[s] / count[s];
                }
                // z has mean 0 and variance 1, so its total sum of squares is n.
                double explained = between / n;
                if (explained >= THRESHOLD) {
                    return new Finding(names.get(a), "category", Math.min(1.0, explained),
                            data.getVariableName(d));
                }
            }
        }
        return null;
    }

    private static double dot(double[] x, double[] y) {
        double s = 0.0;
        for (int i = 0; i < x.length; i++) {
            s += x[i] * y[i];
        }
        return s;
    }

    /** Inverts a symmetric positive definite matrix in place by Gauss-Jordan elimination. */
    private static void invert(double[][] m) {
        int k = m.length;
        for (int p = 0; p < k; p++) {
            // No rows are swapped, so each pivot is used as it stands; positive definiteness keeps
            // it positive. Setting the pivot to 1 before dividing the row leaves 1/pivot there, so
            // the inverse builds up in place without a second matrix.
            double pivot = m[p][p];
            m[p][p] = 1.0;
            for (int j = 0; j < k; j++) {
                m[p][j] /= pivot;
            }
            for (int i = 0; i < k; i++) {
                if (i != p && m[i][p] != 0.0) {
                    double f = m[i][p];
                    m[i][p] = 0.0;
                    for (int j = 0; j < k; j++) {
                        m[i][j] -= f * m[p][j];
                    }
                }
            }
        }
    }
}

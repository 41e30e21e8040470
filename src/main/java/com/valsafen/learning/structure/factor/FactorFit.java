/*
 * Holds a fitted factor model and converts its standardised loadings and residual variances into
 * each column's own units. The constructor keeps the arrays it is given rather than copying them.
 * The factor count is taken from phi, so the number of columns in each loadings row must match
 * phi's size.
 */
package com.valsafen.learning.structure.factor;

/**
 * A fitted latent factor model over standardised columns: column {@code i} is
 * {@code mean[i] + scale[i] * (sum over j of loading[i][j] * factor[j] + e[i])}, where the factors
 * have unit variance and correlations {@link #phi}, and {@code e[i]} has variance
 * {@code uniqueness[i]}.
 */
public final class FactorFit {

    /** The factors' correlation matrix, unit diagonal; the identity for orthogonal factors. */
    public final double[][] phi;

    /**
     * A label passed through to getStructure; nothing here depends on it.
     */
    private final String structure;
    private final double[] means;
    private final double[] scales;
    private final double[][] loadings;
    private final double[] uniquenesses;

    /**
     * @param structure    the factor structure fitted, as described to the user (e.g. "oblique")
     * @param means        each column's mean
     * @param scales       each column's standard deviation
     * @param loadings     standardised loadings, [column][factor]
     * @param uniquenesses each standardised column's residual variance
     * @param phi          the factors' correlation matrix
     */
    public FactorFit(String structure, double[] means, double[] scales, double[][] loadings,
            double[] uniquenesses, double[][] phi) {
        this.structure = structure;
        this.means = means;
        this.scales = scales;
        this.loadings = loadings;
        this.uniquenesses = uniquenesses;
        this.phi = phi;
    }

    /** @return the number of factors */
    public int getFactors() {
        // Counted from phi's rows, not from the loadings.
        return phi.length;
    }

    /** @return the factor structure fitted */
    public String getStructure() {
        return structure;
    }

    /** @return the standardised loading of a column on a factor */
    public double getLoading(int column, int factor) {
        return loadings[column][factor];
    }

    /** @return the loading of a column on a factor in the column's own units */
    public double loadingOf(int column, int factor) {
        // For example, a standardised loading of 0.8 on a column with standard deviation 5 gives 4
        // in that column's units.
        return loadings[column][factor] * scales[column];
    }

    /** @return a column's mean */
    public double meanOf(int column) {
        return means[column];
    }

    /** @return a column's residual variance in its own units */
    public double residualVarianceOf(int column) {
        // The scale is squared because this is a variance. For example, uniqueness 0.36 with
        // standard deviation 5 gives 9.
        return uniquenesses[column] * scales[column] * scales[column];
    }
}

/*
 * Adds no behaviour of its own; it passes the data, penalty discount and truncation order to
 * DegenerateGaussianScore, from which all scoring is inherited.
 */
package com.valsafen.learning.structure.causal;

/**
 * A BIC over basis expansions, for nonlinear relations: each numeric variable is embedded by the
 * Legendre polynomials up to the truncation order and each categorical one by its state
 * indicators, and a family is scored as the Gaussian fit of the child's expansion given the
 * parents' expansions.
 */
public final class BasisFunctionBicScore extends DegenerateGaussianScore {

    public BasisFunctionBicScore(MixedDataset data, double penaltyDiscount, int truncationOrder) {
        super(data, penaltyDiscount, truncationOrder);
    }
}

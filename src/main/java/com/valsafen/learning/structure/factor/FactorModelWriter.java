package com.valsafen.learning.structure.factor;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.utility.NodeIds;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns a learned {@link FactorFit} into a runnable {@link Model}.
 *
 * <p>The factors form a Gaussian chain in which each factor is regressed on the earlier ones; each
 * column hangs off the factors that load on it. Every node is simulated and continuous.
 */
public final class FactorModelWriter {

	/** Significant digits kept in the emitted numbers. */
	private static final MathContext DIGITS = new MathContext(10);

	private FactorModelWriter() {
	}

	/** The sanitised column identifiers, in dataset column order. */
	public static List<String> columnIds(final List<String> headers) {
		return NodeIds.sanitiseAll(headers);
	}

	/**
	 * The factor identifiers, generated so none collides with a column identifier or with a reserved
	 * word.
	 */
	public static List<String> factorIds(final int factors, final List<String> columnIds) {
		// Seeding with the column identifiers keeps factor identifiers off every column name. Each
		// chosen identifier is added so later factors skip it too. If a column is already called
		// factor_1, the first factor becomes factor_1_2.
		final Set<String> taken = new HashSet<>(columnIds);
		final List<String> ids = new ArrayList<>(factors);
		for (int k = 0; k < factors; k++) {
			final String base = "factor_" + (k + 1);
			String id = base;
			int suffix = 2;
			while (taken.contains(id) || NodeIds.isReserved(id)) {
				id = base + "_" + suffix++;
			}
			taken.add(id);
			ids.add(id);
		}
		return ids;
	}

	/**
	 * Builds the model.
	 *
	 * @param fit     the learned model
	 * @param headers one name per column
	 */
	public static Model write(final FactorFit fit, final List<String> headers) {
		try {
			final Model model = Model.createModel();
			final Network network = model.createNetwork("factor_model", "Latent factor model");
			network.setDescription("Learned by latent factor discovery: " + fit.getFactors()
					+ " factor(s), " + fit.getStructure() + " structure.");

			final List<String> columnIds = columnIds(headers);
			final List<String> factorIds = factorIds(fit.getFactors(), columnIds);

			// Each factor is regressed on the earlier factors of the chain.
			final int k = fit.getFactors();
			final List<Node> factors = new ArrayList<>(k);
			for (int j = 0; j < k; j++) {
				final Node factor = network.createNode(factorIds.get(j), "Factor " + (j + 1), Node.Type.ContinuousInterval);
				factor.convertToSimulated();
				factor.setDescription(describeFactor(fit, j, headers));
				factor.setLatent(true);
				factors.add(factor);
			}
			// Runs after every factor node exists. Each mean refers only to earlier factor
			// identifiers, which are linked before the function is set.
			for (int j = 0; j < k; j++) {
				final double[] coefficients = chainCoefficients(fit.phi, j);
				double explained = 0.0;
				StringBuilder mean = new StringBuilder("0");
				for (int a = 0; a < j; a++) {
					if (coefficients[a] != 0.0) {
						Node.linkNodes(factors.get(a), factors.get(j));
						appendTerm(mean, coefficients[a], factorIds.get(a));
						for (int b = 0; b < j; b++) {
							// Accumulates b' * phi * b, the variance the earlier factors explain.
							// With one earlier factor and phi[0][1] = 0.6, the coefficient is 0.6,
							// explained is 0.36 and the variance is 0.64.
							explained += coefficients[a] * fit.phi[a][b] * coefficients[b];
						}
					}
				}
				// Unit variance less what the earlier factors explain, kept strictly positive.
				final double variance = Math.max(1.0 - explained, 1.0e-9);
				factors.get(j).setTableFunction("Normal(" + mean + ", " + format(variance) + ")");
			}

			for (int i = 0; i < headers.size(); i++) {
				final Node column = network.createNode(columnIds.get(i), headers.get(i),
						Node.Type.ContinuousInterval);
				column.convertToSimulated();
				// The column's mean starts at its fitted mean. Each factor with a non-zero loading
				// adds a term and a link; a zero loading adds neither.
				StringBuilder mean = new StringBuilder(format(fit.meanOf(i)));
				for (int j = 0; j < k; j++) {
					final double loading = fit.loadingOf(i, j);
					if (loading != 0.0) {
						Node.linkNodes(factors.get(j), column);
						appendTerm(mean, loading, factorIds.get(j));
					}
				}
				column.setTableFunction("Normal(" + mean + ", " + format(fit.residualVarianceOf(i)) + ")");
			}
			return model;
		}
		catch (final StructureLearningException ex) {
			throw ex;
		}
		catch (final Exception ex) {
			// Any other failure from the model API is wrapped, with the cause kept.
			throw new StructureLearningException("Failed to write the factor model: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Coefficients of factor {@code j} on the earlier factors, solving
	 * {@code phi[earlier, earlier] * b = phi[earlier, j]}.
	 */
	static double[] chainCoefficients(final double[][] phi, final int j) {
		final double[] out = new double[j];
		// The first factor has no earlier factors, so it gets no coefficients and no parents.
		if (j == 0) {
			return out;
		}
		// A factor uncorrelated with every earlier factor has no parents in the chain.
		boolean independent = true;
		for (int a = 0; a < j; a++) {
			independent &= phi[j][a] == 0.0;
		}
		if (independent) {
			return out;
		}
		final double[][] gramPhi = new double[j][j];
		final double[] crossPhi = new double[j];
		for (int a = 0; a < j; a++) {
			crossPhi[a] = phi[a][j];
			for (int b = 0; b < j; b++) {
				gramPhi[a][b] = phi[a][b];
			}
		}
		return Matrices.solveSpd(gramPhi, crossPhi);
	}

	private static String describeFactor(final FactorFit fit, final int factor, final List<String> headers) {
		final List<String> strongest = new ArrayList<>();
		final Integer[] order = new Integer[headers.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		// Sorts column indices by absolute loading, largest first. The sort is stable, so tied
		// columns stay in column order.
		Arrays.sort(order, (a, b) -> Double.compare(
				Math.abs(fit.getLoading(b, factor)), Math.abs(fit.getLoading(a, factor))));
		// Lists at most five columns. Because the order is descending, the first loading below
		// 0.30 ends the list.
		for (int t = 0; t < Math.min(5, order.length); t++) {
			final double l = fit.getLoading(order[t], factor);
			if (Math.abs(l) < 0.30) {
				break;
			}
			strongest.add(headers.get(order[t]) + " (" + String.format("%.2f", l) + ")");
		}
		return "Unmeasured common cause learned from the data. It is a question, not a finding: "
				+ "name it only if the columns it drives share an explanation. "
				+ "Strongest standardised loadings: "
				+ (strongest.isEmpty() ? "none above 0.3" : String.join(", ", strongest)) + ".";
	}

	private static void appendTerm(final StringBuilder sb, final double coefficient, final String id) {
		// The sign becomes the operator and only the magnitude is formatted. A coefficient of -0.5
		// on factor_1 appends " - 0.5*factor_1".
		sb.append(coefficient < 0.0 ? " - " : " + ").append(format(Math.abs(coefficient))).append('*').append(id);
	}

	static String format(final double value) {
		// Zero, including -0.0 (which compares equal), is written as plain 0.
		if (value == 0.0) {
			return "0";
		}
		// new BigDecimal(double) takes the exact binary value, so rounding to ten significant
		// digits is what drops the binary noise. toPlainString keeps exponent notation out of the
		// expression: 1.0e-9 is written as 0.000000001.
		return new BigDecimal(value).round(DIGITS).stripTrailingZeros().toPlainString();
	}

}

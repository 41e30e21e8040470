/*
 * Tests whether two variables of a mixed dataset are independent, optionally given a conditioning
 * set, by comparing random cosine features built from standardised columns. The constructor
 * validates its settings and standardises every column once; checkIndependence then builds
 * features for x, y and any conditioning variables, each from its own seed derived from the one
 * instance seed, so repeated calls give the same answer. With no conditioning set, a permutation
 * test on a cross-covariance statistic decides. Otherwise the x and y features are replaced by
 * ridge-regression residuals on the conditioning features and tested by random sign flips, with
 * the observed statistic scaled by a spread ratio taken from the residual operator. Both paths
 * turn the count of resampled statistics at least as large as the observed one into a p-value and
 * report whether it exceeds the significance level.
 */
package com.valsafen.learning.structure.causal;

public class KernelIndependenceTest implements IndependenceTest {
	public static final int DEFAULT_FEATURES = 20;
	/**
	 * With CONDITIONING_FEATURES_PER_VARIABLE and MAX_CONDITIONING_FEATURES this sets the
	 * conditioning feature count: one variable gives 100, two give 200, and four give min(300,
	 * 400) = 300.
	 */
	public static final int CONDITIONING_FEATURES_PER_VARIABLE = 100;
	public static final int MAX_CONDITIONING_FEATURES = 300;
	/**
	 * Conditioning features use 0.35 times the median pairwise distance as kernel width, narrower
	 * than the full width used for x and y.
	 */
	public static final double CONDITIONING_BANDWIDTH_SCALE = 0.35;
	public static final int DEFAULT_PERMUTATIONS = 200;
	/**
	 * Multiplied by the row count to form the ridge penalty, so 500 rows add 0.5 to each diagonal
	 * entry of the Gram matrix.
	 */
	public static final double RIDGE = 1.0e-3;
	/**
	 * Serves both as the minimum row count and as the minimum residual trace tr(R^2) below which
	 * no test is run.
	 */
	private static final double MIN_RESIDUAL_DEGREES_OF_FREEDOM = 20D;

	/**
	 * With RCIT and a non-empty conditioning set, the x features are built from x together with
	 * the conditioning variables; RCOT builds them from x alone.
	 */
	public enum Approximation {
		RCIT,
		RCOT
	}

	/**
	 * At most this many evenly spaced rows are used to estimate the residual spread ratio.
	 */
	private static final int LEVERAGE_SAMPLE = 500;

	private final MixedDataset data;
	private final double significanceLevel;
	private final int features;
	private final int permutations;
	private final long seed;
	private final Approximation approximation;
	private final int rowCount;
	/**
	 * Standardised copy of each variable, indexed like the dataset and filled once in the
	 * constructor; every feature builder reads these arrays instead of the dataset.
	 */
	private final double[][] columns;

	public KernelIndependenceTest(MixedDataset data, double significanceLevel) {
		this(data, significanceLevel, Approximation.RCOT);
	}

	public KernelIndependenceTest(MixedDataset data, double significanceLevel, Approximation approximation) {
		// A fixed default seed makes every test from this constructor reproducible.
		this(data, significanceLevel, DEFAULT_FEATURES, DEFAULT_PERMUTATIONS, 20260908L, approximation);
	}

	public KernelIndependenceTest(MixedDataset data, double significanceLevel, int features, int permutations, long seed) {
		this(data, significanceLevel, features, permutations, seed, Approximation.RCOT);
	}

	public KernelIndependenceTest(MixedDataset data, double significanceLevel, int features, int permutations, long seed, Approximation approximation) {
		if (approximation == null) {
			throw new IllegalArgumentException("Approximation must be given");
		}
		// The negated form also rejects NaN, which fails both comparisons.
		if (!(significanceLevel > 0D && significanceLevel < 1D)) {
			throw new IllegalArgumentException("Significance level must be in (0,1), got " + significanceLevel);
		}
		if (features < 1) {
			throw new IllegalArgumentException("Features must be positive, got " + features);
		}
		if (permutations < 1) {
			throw new IllegalArgumentException("Permutations must be positive, got " + permutations);
		}
		// For example, 10 permutations give a smallest p-value of 1/11 ≈ 0.091, above a 0.05
		// level, so the message suggests ceil(1/0.05 − 1) = 19 permutations.
		double smallestReportable = 1D / (permutations + 1D);
		if (smallestReportable > significanceLevel) {
			throw new IllegalArgumentException("With " + permutations + " permutations the smallest p-value obtainable is "
				+ String.format("%.4f", smallestReportable) + ", which is above the significance level " + significanceLevel
				+ " - this test could never reject. Use at least " + (int) Math.ceil(1D / significanceLevel - 1D) + " permutations.");
		}
		this.data = data;
		this.significanceLevel = significanceLevel;
		this.features = features;
		this.permutations = permutations;
		this.seed = seed;
		this.approximation = approximation;
		this.rowCount = data.getRowCount();
		columns = new double[data.getVariableCount()][];
		for (int variable = 0; variable < data.getVariableCount(); variable++) {
			columns[variable] = standardised(variable);
		}
	}

	/**
	 * Discrete states are taken as their integer codes; the result has mean zero and unit sample
	 * standard deviation.
	 */
	private double[] standardised(int variable) {
		double[] raw = new double[rowCount];
		if (data.isDiscrete(variable)) {
			int[] states = data.getDiscreteColumn(variable);
			for (int row = 0; row < rowCount; row++) {
				raw[row] = states[row];
			}
		} else {
			raw = data.getContinuousColumn(variable).clone();
		}
		double mean = 0D;
		for (double value : raw) {
			mean += value;
		}
		mean /= rowCount;
		double variance = 0D;
		for (double value : raw) {
			variance += (value - mean) * (value - mean);
		}
		// Uses the n − 1 divisor, floored at 1 so a single row does not divide by zero.
		double sd = Math.sqrt(variance / Math.max(1, rowCount - 1));
		// A constant column has sd zero and a single row gives none to measure, so sd falls back
		// to 1 and the column becomes all zeros.
		if (!(sd > 0D)) {
			sd = 1D;
		}
		double[] out = new double[rowCount];
		for (int row = 0; row < rowCount; row++) {
			out[row] = (raw[row] - mean) / sd;
		}
		return out;
	}

	/**
	 * Estimates the median Euclidean distance between rows over the given standardised variables
	 * from random row pairs, for use as the kernel width.
	 */
	private double medianDistance(int[] variables) {
		java.util.Random random = new java.util.Random(seed);
		// Pairs are drawn with replacement, so a pair may repeat a row and contribute distance
		// zero.
		int draws = Math.min(1000, rowCount * 2);
		double[] distances = new double[draws];
		for (int i = 0; i < draws; i++) {
			int first = random.nextInt(rowCount);
			int second = random.nextInt(rowCount);
			double sum = 0D;
			for (int variable : variables) {
				double difference = columns[variable][first] - columns[variable][second];
				sum += difference * difference;
			}
			distances[i] = Math.sqrt(sum);
		}
		java.util.Arrays.sort(distances);
		// For an even draw count this takes the upper middle value, for example index 500 of 1000
		// sorted distances.
		double median = distances[draws / 2];
		// The fallback of 1 keeps the later division by width finite when most sampled distances
		// are zero.
		return median > 0D ? median : 1D;
	}

	@Override
	public IndependenceTest.Result checkIndependence(int x, int y, int[] conditioningSet) {
		// Fewer rows than the minimum return a NaN p-value without building any features.
		if (rowCount < MIN_RESIDUAL_DEGREES_OF_FREEDOM) {
			return new IndependenceTest.Result(false, Double.NaN, false);
		}
		double[][] featuresX = approximation == Approximation.RCIT && conditioningSet.length > 0
			? randomFeatures(withConditioningSet(x, conditioningSet), features, 1D, seed + 4L)
			: randomFeatures(new int[] {x}, features, 1D, seed + 1L);
		double[][] featuresY = randomFeatures(new int[] {y}, features, 1D, seed + 2L);
		if (conditioningSet.length == 0) {
			return permutationTest(featuresX, featuresY);
		}
		int conditioningFeatures = Math.min(MAX_CONDITIONING_FEATURES, CONDITIONING_FEATURES_PER_VARIABLE * conditioningSet.length);
		// The conditioning features use seed + 3, distinct from the x and y seeds, so their
		// frequencies are drawn independently.
		double[][] featuresZ = randomFeatures(conditioningSet, conditioningFeatures, CONDITIONING_BANDWIDTH_SCALE, seed + 3L);
		Residualiser residualiser = Residualiser.of(featuresZ);
		// A singular penalised Gram matrix or too small a residual trace gives the same NaN result
		// as too few rows.
		if (residualiser == null || residualiser.residualDegreesOfFreedom < MIN_RESIDUAL_DEGREES_OF_FREEDOM) {
			return new IndependenceTest.Result(false, Double.NaN, false);
		}
		// Both feature sets are residualised against the same conditioning features before
		// testing.
		return wildBootstrapTest(residualiser.residuals(featuresX), residualiser.residuals(featuresY), residualiser.spreadRatio);
	}

	private IndependenceTest.Result permutationTest(double[][] left, double[][] right) {
		// Null arguments give the unpermuted, unsigned, uncentred statistic.
		double observed = crossCovarianceStatistic(left, right, null, null, null);
		// Offset seed + 7 is shared with the bootstrap path, so the resampling sequence is the
		// same on every call.
		java.util.Random random = new java.util.Random(seed + 7L);
		int[] permutation = new int[rowCount];
		int atLeastAsExtreme = 0;
		for (int draw = 0; draw < permutations; draw++) {
			shuffle(permutation, random);
			if (crossCovarianceStatistic(left, right, permutation, null, null) >= observed) {
				atLeastAsExtreme++;
			}
		}
		return result(atLeastAsExtreme);
	}

	private IndependenceTest.Result wildBootstrapTest(double[][] left, double[][] right, double spreadRatio) {
		// The spread ratio lies in (0, 1], so scaling can only lower the observed value and never
		// yields a smaller p-value than the unscaled one.
		double observed = crossCovarianceStatistic(left, right, null, null, null) * spreadRatio;
		int leftWidth = left[0].length;
		int rightWidth = right[0].length;
		// meanProduct[i][j] is the row average of left[·][i] times right[·][j], used to re-centre
		// each sign-flipped covariance.
		double[][] meanProduct = new double[leftWidth][rightWidth];
		for (int row = 0; row < rowCount; row++) {
			for (int i = 0; i < leftWidth; i++) {
				double value = left[row][i] / rowCount;
				for (int j = 0; j < rightWidth; j++) {
					meanProduct[i][j] += value * right[row][j];
				}
			}
		}
		java.util.Random random = new java.util.Random(seed + 7L);
		double[] signs = new double[rowCount];
		int atLeastAsExtreme = 0;
		for (int draw = 0; draw < permutations; draw++) {
			int bits = 0;
			for (int row = 0; row < rowCount; row++) {
				// One random int supplies signs for 32 rows, one bit per row, consumed from the
				// low end by the unsigned shift.
				if ((row & 31) == 0) {
					bits = random.nextInt();
				}
				signs[row] = (bits & 1) == 0 ? 1D : -1D;
				bits >>>= 1;
			}
			if (crossCovarianceStatistic(left, right, null, signs, meanProduct) >= observed) {
				atLeastAsExtreme++;
			}
		}
		return result(atLeastAsExtreme);
	}

	private IndependenceTest.Result result(int atLeastAsExtreme) {
		// With 200 draws and 9 at least as extreme, p = 10/201 ≈ 0.0498; the added one keeps p
		// above zero.
		double pValue = (atLeastAsExtreme + 1D) / (permutations + 1D);
		// The first argument is true only when p exceeds the significance level.
		return new IndependenceTest.Result(pValue > significanceLevel, pValue);
	}

	/**
	 * Returns x followed by the conditioning variables in their given order.
	 */
	private static int[] withConditioningSet(int x, int[] conditioningSet) {
		int[] block = new int[conditioningSet.length + 1];
		block[0] = x;
		System.arraycopy(conditioningSet, 0, block, 1, conditioningSet.length);
		return block;
	}

	/**
	 * Builds count random cosine features cos(w·v + b), with Gaussian weights divided by the
	 * kernel width and offsets uniform in [0, 2π), then centres each feature and scales it to unit
	 * sample standard deviation.
	 */
	private double[][] randomFeatures(int[] variables, int count, double bandwidthScale, long featureSeed) {
		java.util.Random random = new java.util.Random(featureSeed);
		// medianDistance reseeds from the instance seed, not featureSeed, so the same row pairs
		// are sampled for every variable set.
		double width = medianDistance(variables) * bandwidthScale;
		double[][] weights = new double[count][variables.length];
		double[] offsets = new double[count];
		for (int feature = 0; feature < count; feature++) {
			for (int i = 0; i < variables.length; i++) {
				weights[feature][i] = random.nextGaussian() / width;
			}
			offsets[feature] = random.nextDouble() * 2D * Math.PI;
		}
		double[][] out = new double[rowCount][count];
		for (int row = 0; row < rowCount; row++) {
			for (int feature = 0; feature < count; feature++) {
				double projection = offsets[feature];
				for (int i = 0; i < variables.length; i++) {
					projection += weights[feature][i] * columns[variables[i]][row];
				}
				out[row][feature] = Math.cos(projection);
			}
		}
		centre(out);
		// After centring, the sum of squares equals (n − 1) times the variance; a feature constant
		// over all rows stays zero instead of being divided by zero.
		for (int feature = 0; feature < count; feature++) {
			double sum = 0D;
			for (int row = 0; row < rowCount; row++) {
				sum += out[row][feature] * out[row][feature];
			}
			double sd = Math.sqrt(sum / Math.max(1, rowCount - 1));
			if (sd > 0D) {
				for (int row = 0; row < rowCount; row++) {
					out[row][feature] /= sd;
				}
			}
		}
		return out;
	}

	/**
	 * Subtracts each column mean in place and returns the same array, so callers may use it either
	 * way.
	 */
	private static double[][] centre(double[][] matrix) {
		int rows = matrix.length;
		int width = matrix[0].length;
		double[] means = new double[width];
		for (double[] row : matrix) {
			for (int column = 0; column < width; column++) {
				means[column] += row[column];
			}
		}
		for (int column = 0; column < width; column++) {
			means[column] /= rows;
		}
		for (double[] row : matrix) {
			for (int column = 0; column < width; column++) {
				row[column] -= means[column];
			}
		}
		return matrix;
	}

	/**
	 * Holds the conditioning features and the inverse of their penalised Gram matrix (ZᵀZ + λI),
	 * so both x and y features can be residualised with one inversion.
	 */
	private static final class Residualiser {
		private final double[][] conditioning;
		private final double[][] inverse;
		/**
		 * tr(R^2) of the residual operator, compared with the minimum before any test is run.
		 */
		private final double residualDegreesOfFreedom;
		/**
		 * Factor in (0, 1] applied to the observed bootstrap statistic.
		 */
		private final double spreadRatio;

		private Residualiser(double[][] conditioning, double[][] inverse, double residualDegreesOfFreedom, double spreadRatio) {
			this.conditioning = conditioning;
			this.inverse = inverse;
			this.residualDegreesOfFreedom = residualDegreesOfFreedom;
			this.spreadRatio = spreadRatio;
		}

		/**
		 * Returns null when the penalised Gram matrix cannot be inverted.
		 */
		static Residualiser of(double[][] conditioning) {
			int rows = conditioning.length;
			int width = conditioning[0].length;
			double[][] gram = new double[width][width];
			for (double[] row : conditioning) {
				for (int i = 0; i < width; i++) {
					double value = row[i];
					for (int j = i; j < width; j++) {
						gram[i][j] += value * row[j];
					}
				}
			}
			double penalty = RIDGE * rows;
			double[][] identity = new double[width][width];
			for (int i = 0; i < width; i++) {
				// Only the upper triangle was accumulated, so it is mirrored before the penalty
				// goes on the diagonal.
				for (int j = 0; j < i; j++) {
					gram[i][j] = gram[j][i];
				}
				gram[i][i] += penalty;
				identity[i][i] = 1D;
			}
			double[][] inverse = solve(gram, identity);
			if (inverse == null) {
				return null;
			}
			// traces[0] is tr(R^2) and traces[1] is tr(R^4).
			double[] traces = residualTraces(inverse, penalty, rows);
			// With too few residual degrees of freedom the test is not run, so the
			// leverages are not sampled.
			if (traces[0] < MIN_RESIDUAL_DEGREES_OF_FREEDOM) {
				return new Residualiser(conditioning, inverse, traces[0], 1D);
			}
			return new Residualiser(conditioning, inverse, traces[0], residualSpreadRatio(conditioning, inverse, penalty, traces[1]));
		}

		/**
		 * Computes ridge coefficients (ZᵀZ + λI)⁻¹ Zᵀ T, subtracts the fitted values from each
		 * target column and re-centres, since ridge fits need not leave zero-mean residuals.
		 */
		double[][] residuals(double[][] target) {
			int rows = conditioning.length;
			int width = conditioning[0].length;
			int targetWidth = target[0].length;
			double[][] cross = new double[width][targetWidth];
			for (int row = 0; row < rows; row++) {
				for (int i = 0; i < width; i++) {
					double value = conditioning[row][i];
					for (int j = 0; j < targetWidth; j++) {
						cross[i][j] += value * target[row][j];
					}
				}
			}
			double[][] coefficients = new double[width][targetWidth];
			for (int i = 0; i < width; i++) {
				for (int k = 0; k < width; k++) {
					double value = inverse[i][k];
					for (int j = 0; j < targetWidth; j++) {
						coefficients[i][j] += value * cross[k][j];
					}
				}
			}
			double[][] residual = new double[rows][targetWidth];
			for (int row = 0; row < rows; row++) {
				double[] features = conditioning[row];
				for (int j = 0; j < targetWidth; j++) {
					double fitted = 0D;
					for (int i = 0; i < width; i++) {
						fitted += features[i] * coefficients[i][j];
					}
					residual[row][j] = target[row][j] - fitted;
				}
			}
			return centre(residual);
		}
	}

	/**
	 * The hat matrix Z(ZᵀZ + λI)⁻¹Zᵀ has the same nonzero eigenvalues as I − B, so h1 to h4 are
	 * the traces of its first four powers, found from width × width matrices instead of rows ×
	 * rows ones.
	 */
	private static double[] residualTraces(double[][] inverse, double penalty, int rows) {
		int width = inverse.length;
		// B = lambda * (H + lambda*I)^-1.
		double[][] scaled = new double[width][width];
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < width; j++) {
				scaled[i][j] = penalty * inverse[i][j];
			}
		}
		// scaledSquared holds B², so tr(B³) and tr(B⁴) follow from one more elementwise pass.
		double[][] scaledSquared = new double[width][width];
		for (int i = 0; i < width; i++) {
			for (int k = 0; k < width; k++) {
				double value = scaled[i][k];
				for (int j = 0; j < width; j++) {
					scaledSquared[i][j] += value * scaled[k][j];
				}
			}
		}
		// tr(B^n) for n = 1..4, without forming B^3 or B^4.
		double traceB = 0D;
		double traceB2 = 0D;
		double traceB3 = 0D;
		double traceB4 = 0D;
		for (int i = 0; i < width; i++) {
			traceB += scaled[i][i];
			for (int j = 0; j < width; j++) {
				traceB2 += scaled[i][j] * scaled[j][i];
				traceB3 += scaledSquared[i][j] * scaled[j][i];
				traceB4 += scaledSquared[i][j] * scaledSquared[j][i];
			}
		}
		// Powers of the residual operator I - B, whose trace is tr(R) = n - tr(B)
		// and so on up the binomial ladder.
		double h1 = width - traceB;
		double h2 = width - 2D * traceB + traceB2;
		double h3 = width - 3D * traceB + 3D * traceB2 - traceB3;
		double h4 = width - 4D * traceB + 6D * traceB2 - 4D * traceB3 + traceB4;
		// With R = I − H over rows, tr(R²) = n − 2 tr H + tr H²; with a negligible penalty, 500
		// rows and 300 full-rank features give about 500 − 300 = 200.
		double r2 = rows - 2D * h1 + h2;
		double r4 = rows - 4D * h1 + 6D * h2 - 4D * h3 + h4;
		return new double[] {r2, r4};
	}

	/**
	 * Estimates the sum of squared diagonal entries of R² from sampled rows and divides it by
	 * tr(R⁴), the sum of all its squared entries; with every row sampled that ratio cannot exceed
	 * 1.
	 */
	private static double residualSpreadRatio(double[][] conditioning, double[][] inverse, double penalty, double traceR4) {
		int rows = conditioning.length;
		int width = inverse.length;
		int sample = Math.min(rows, LEVERAGE_SAMPLE);
		double[] p = new double[width];
		double sumSquares = 0D;
		for (int k = 0; k < sample; k++) {
			// Rows are evenly spaced, for example every fourth row when 2000 rows are sampled 500
			// times; the long cast keeps k × rows from overflowing.
			double[] c = conditioning[(int) ((long) k * rows / sample)];
			java.util.Arrays.fill(p, 0D);
			for (int i = 0; i < width; i++) {
				double value = c[i];
				double[] inverseRow = inverse[i];
				for (int j = 0; j < width; j++) {
					p[j] += value * inverseRow[j];
				}
			}
			double leverage = 0D;
			double norm = 0D;
			for (int j = 0; j < width; j++) {
				// leverage is the hat diagonal H_rr, and norm is the row vector's squared length
				// under the inverse squared, used to form (H²)_rr.
				leverage += p[j] * c[j];
				norm += p[j] * p[j];
			}
			// (H²)_rr = leverage − λ·norm, so this is (I − 2H + H²)_rr, the diagonal entry of R².
			double diagonal = 1D - 2D * leverage + (leverage - penalty * norm);
			sumSquares += diagonal * diagonal;
		}
		// Scaling by rows / sample extrapolates the sampled sum to all rows; a ratio outside (0,
		// 1) falls back to 1.
		double ratio = sumSquares * rows / sample / traceR4;
		return ratio > 0D && ratio < 1D ? ratio : 1D;
	}

	/**
	 * Returns n times the squared Frobenius norm of the cross-covariance matrix between the two
	 * feature sets.
	 */
	private double crossCovarianceStatistic(double[][] left, double[][] right, int[] permutation, double[] signs, double[][] meanProduct) {
		// Sum, in one pass, the products of each left row with the matching right row
		// (optionally permuted, optionally sign-flipped). Zero entries are skipped.
		int leftWidth = left[0].length;
		int rightWidth = right[0].length;
		double[][] covariance = new double[leftWidth][rightWidth];
		double signSum = 0D;
		for (int row = 0; row < rowCount; row++) {
			double[] leftRow = left[row];
			// The permutation reorders only the right rows, breaking their pairing with the left
			// rows.
			double[] rightRow = right[permutation == null ? row : permutation[row]];
			double sign = signs == null ? 1D : signs[row];
			signSum += sign;
			for (int i = 0; i < leftWidth; i++) {
				double value = leftRow[i] * sign;
				if (value == 0D) {
					continue;
				}
				for (int j = 0; j < rightWidth; j++) {
					covariance[i][j] += value * rightRow[j];
				}
			}
		}
		// Re-centre the sign-flipped covariance by subtracting (signSum / n) * meanProduct.
		double centring = meanProduct == null ? 0D : signSum / rowCount;
		double total = 0D;
		for (int i = 0; i < leftWidth; i++) {
			for (int j = 0; j < rightWidth; j++) {
				double entry = covariance[i][j] / rowCount;
				if (meanProduct != null) {
					entry -= centring * meanProduct[i][j];
				}
				total += entry * entry;
			}
		}
		// Multiplying by n keeps the statistic on a scale that does not shrink with the row count.
		return rowCount * total;
	}

	/**
	 * Resets to the identity before each Fisher–Yates pass, so each call yields a fresh uniform
	 * permutation independent of the last.
	 */
	private void shuffle(int[] permutation, java.util.Random random) {
		for (int i = 0; i < permutation.length; i++) {
			permutation[i] = i;
		}
		for (int i = permutation.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = permutation[i];
			permutation[i] = permutation[j];
			permutation[j] = swap;
		}
	}

	/**
	 * Gauss–Jordan elimination with partial pivoting on a copy of [lhs | rhs], leaving both inputs
	 * unchanged; returns lhs⁻¹·rhs, or null when no pivot reaches 1e-12 in magnitude.
	 */
	private static double[][] solve(double[][] lhs, double[][] rhs) {
		int n = lhs.length;
		int width = rhs[0].length;
		double[][] matrix = new double[n][n + width];
		for (int i = 0; i < n; i++) {
			System.arraycopy(lhs[i], 0, matrix[i], 0, n);
			System.arraycopy(rhs[i], 0, matrix[i], n, width);
		}
		for (int column = 0; column < n; column++) {
			int pivot = column;
			for (int row = column + 1; row < n; row++) {
				if (Math.abs(matrix[row][column]) > Math.abs(matrix[pivot][column])) {
					pivot = row;
				}
			}
			if (Math.abs(matrix[pivot][column]) < 1.0e-12D) {
				return null;
			}
			double[] swap = matrix[column];
			matrix[column] = matrix[pivot];
			matrix[pivot] = swap;
			// Rows above the pivot are cleared too, so no back-substitution is needed.
			for (int row = 0; row < n; row++) {
				if (row != column) {
					double factor = matrix[row][column] / matrix[column][column];
					if (factor == 0D) {
						continue;
					}
					// Entries left of the pivot column are already zero in both rows, so the
					// update starts at the pivot column.
					for (int k = column; k < n + width; k++) {
						matrix[row][k] -= factor * matrix[column][k];
					}
				}
			}
		}
		double[][] out = new double[n][width];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < width; j++) {
				// The left block ends diagonal but not unit, so each row is divided by its pivot
				// here.
				out[i][j] = matrix[i][n + j] / matrix[i][i];
			}
		}
		return out;
	}

	public Approximation getApproximation() {
		return approximation;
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
	public java.util.List<String> getVariableNames() {
		// Returns a new list, so changes by the caller do not reach the dataset's own list.
		return new java.util.ArrayList<>(data.getVariableNames());
	}

	@Override
	public String toString() {
		return "KernelIndependenceTest(" + approximation + ", alpha=" + significanceLevel + ", features=" + features
			+ ", permutations=" + permutations + ", " + getVariableCount() + " variables)";
	}
}

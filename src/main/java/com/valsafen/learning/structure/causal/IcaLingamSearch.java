/*
 * Learns a DAG from the continuous columns of the data in two stages. unmixing() centres and
 * whitens the columns, runs symmetric FastICA from a seeded random start and returns a matrix
 * whose rows are sources and whose columns are variables. search() matches each variable to one
 * source row and rescales those rows into a connection matrix B. It then peels off variables one
 * at a time, least explained first and only among those the knowledge makes eligible, and passes
 * that order with the score and parent limit to DirectLingamSearch.parentsFromOrder.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * ICA-LiNGAM for linear non-Gaussian data: FastICA estimates the unmixing matrix, its rows are
 * permuted to a zero-free diagonal and scaled to a unit one, and the causal order is read off the
 * implied connection matrix, most exogenous first. Each variable's parents are then chosen among
 * the variables before it by the score.
 */
public final class IcaLingamSearch {

    /**
     * Cap on FastICA fixed-point steps; when it is reached without convergence, the last
     * decorrelated matrix is used as it is.
     */
    private static final int MAX_ITERATIONS = 500;
    /**
     * Convergence bound on | |dot| - 1 | for every row, where dot compares a row with its value
     * one step earlier.
     */
    private static final double TOLERANCE = 1e-6;

    private final MixedDataset data;
    private final Knowledge knowledge;
    private Score score;
    private int maxParents = Integer.MAX_VALUE;
    /**
     * No setter for the seed is shown, so every search starts FastICA from the same Gaussian
     * matrix and repeats its result on the same data.
     */
    private long seed = 1;

    public IcaLingamSearch(MixedDataset data, Knowledge knowledge) {
        this.data = data;
        // A null knowledge becomes an unconstrained one of the data's width, so eligible and
        // parentsFromOrder always receive a Knowledge.
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /** The score that chooses each variable's parents among those before it. */
    public IcaLingamSearch withScore(Score score) {
        this.score = score;
        return this;
    }

    /** At most this many parents per variable; below 1 for no limit. */
    public IcaLingamSearch withMaxParents(int maxParents) {
        // For example 0 or -2 become Integer.MAX_VALUE, while 3 stays 3.
        this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        return this;
    }

    /** The learned DAG. */
    public CausalGraph search() {
        int n = data.getVariableCount();
        // Row r of w is estimated source r, and column c holds its weight on variable c.
        double[][] w = unmixing();
        // Each source goes to the variable whose weight on it is largest, largest weights first,
        // so the permuted diagonal has no small entries.
        int[] sourceOf = new int[n];
        boolean[] rowUsed = new boolean[n];
        boolean[] columnUsed = new boolean[n];
        // Greedy matching, one pair per round: among rows and columns not yet used, take the entry
        // of largest magnitude. The bestRow < 0 test seeds each round with the first free pair, so
        // each round assigns exactly one. Example with w = [[0.1, 3], [2, 0.5]]: round one picks
        // (0, 1), giving sourceOf[1] = 0; round two is left with (1, 0), giving sourceOf[0] = 1.
        for (int k = 0; k < n; k++) {
            int bestRow = -1;
            int bestColumn = -1;
            for (int r = 0; r < n; r++) {
                for (int c = 0; c < n; c++) {
                    if (!rowUsed[r] && !columnUsed[c] && (bestRow < 0 || Math.abs(w[r][c]) > Math.abs(w[bestRow][bestColumn]))) {
                        bestRow = r;
                        bestColumn = c;
                    }
                }
            }
            rowUsed[bestRow] = true;
            columnUsed[bestColumn] = true;
            // Keyed by variable: sourceOf[v] is the row that becomes row v after the permutation.
            sourceOf[bestColumn] = bestRow;
        }
        // B = I - W' with W' the permuted unmixing rows scaled to a unit diagonal.
        double[][] b = new double[n][n];
        for (int v = 0; v < n; v++) {
            double[] row = w[sourceOf[v]];
            for (int c = 0; c < n; c++) {
                // Dividing by row[v] puts 1 on the diagonal of W', so b[v][v] is always 0 and
                // b[v][u] is the weight of u in v. Example: row = [2, 0.5] for v = 0 gives b[0][0]
                // = 1 - 1 = 0 and b[0][1] = -0.25. The divisor is the largest entry that was still
                // free when its pair was matched.
                b[v][c] = (v == c ? 1.0 : 0.0) - row[c] / row[v];
            }
        }
        // The most exogenous variable left is the one least explained by the others left.
        List<Integer> left = new ArrayList<>();
        for (int v = 0; v < n; v++) {
            left.add(v);
        }
        int[] order = new int[n];
        // Each position takes, among the eligible variables still left, the one whose squared
        // weights from the other variables left sum smallest; weights from variables already
        // placed no longer count. Only a strictly smaller sum replaces the current best, so ties
        // keep the first variable eligible returns.
        for (int position = 0; position < n; position++) {
            int best = -1;
            double bestIncoming = Double.POSITIVE_INFINITY;
            for (int v : DirectLingamSearch.eligible(left, knowledge)) {
                double incoming = 0.0;
                for (int u : left) {
                    if (u != v) {
                        incoming += b[v][u] * b[v][u];
                    }
                }
                if (incoming < bestIncoming) {
                    bestIncoming = incoming;
                    best = v;
                }
            }
            order[position] = best;
            // Integer.valueOf makes this remove the element by value; remove(int) would instead
            // drop the element at that index.
            left.remove(Integer.valueOf(best));
        }
        return DirectLingamSearch.parentsFromOrder(order, score, knowledge, maxParents, n, data.getVariableNames());
    }

    /** The unmixing matrix of the centred data, by symmetric FastICA with the log-cosh contrast. */
    double[][] unmixing() {
        int n = data.getVariableCount();
        int rows = data.getRowCount();
        // x holds each column centred on its mean, with variables as rows, so the covariance below
        // needs no mean term.
        double[][] x = new double[n][rows];
        for (int v = 0; v < n; v++) {
            double[] column = data.getContinuousColumn(v);
            double mean = 0.0;
            for (double value : column) {
                mean += value;
            }
            mean /= rows;
            for (int i = 0; i < rows; i++) {
                x[v][i] = column[i] - mean;
            }
        }
        // Whitening: K = D^-1/2 E', so z = K x has identity covariance.
        double[][] covariance = new double[n][n];
        for (int a = 0; a < n; a++) {
            for (int c = a; c < n; c++) {
                double sum = 0.0;
                for (int i = 0; i < rows; i++) {
                    sum += x[a][i] * x[c][i];
                }
                covariance[a][c] = covariance[c][a] = sum / rows;
            }
        }
        // The symmetric inverse square root C^-1/2, so z = C^-1/2 x has identity covariance.
        double[][] whitening = symmetricPower(covariance, -0.5);
        double[][] z = multiply(whitening, x);
        Random random = new Random(seed);
        double[][] w = new double[n][n];
        for (double[] row : w) {
            for (int c = 0; c < n; c++) {
                row[c] = random.nextGaussian();
            }
        }
        // Rows are made orthonormal before the first step, as they are after every later step.
        w = decorrelate(w);
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            SearchStop.ifInterrupted("LiNGAM");
            double[][] next = new double[n][n];
            // One symmetric FastICA step: every row k is rebuilt from the old w as mean(z g(w_k
            // z)) - mean(g'(w_k z)) w_k. Here g = tanh is the derivative of log cosh, g' = 1 -
            // tanh^2, and the means run over all data rows.
            for (int k = 0; k < n; k++) {
                double meanDerivative = 0.0;
                for (int i = 0; i < rows; i++) {
                    double projection = 0.0;
                    for (int c = 0; c < n; c++) {
                        projection += w[k][c] * z[c][i];
                    }
                    double g = Math.tanh(projection);
                    meanDerivative += 1.0 - g * g;
                    for (int c = 0; c < n; c++) {
                        next[k][c] += z[c][i] * g;
                    }
                }
                for (int c = 0; c < n; c++) {
                    next[k][c] = next[k][c] / rows - meanDerivative / rows * w[k][c];
                }
            }
            // All rows are decorrelated together after the update, so no row is favoured and the
            // rows cannot converge to the same source.
            next = decorrelate(next);
            double change = 0.0;
            for (int k = 0; k < n; k++) {
                double dot = 0.0;
                for (int c = 0; c < n; c++) {
                    dot += next[k][c] * w[k][c];
                }
                // A source is found only up to sign, so a row that flipped counts as converged;
                // |dot| near 1 means the unit-length row kept its direction.
                change = Math.max(change, Math.abs(Math.abs(dot) - 1.0));
            }
            w = next;
            if (change < TOLERANCE) {
                break;
            }
        }
        // w unmixes the whitened z = K x, so W K unmixes the centred data directly.
        return multiply(w, whitening);
    }

    /** Symmetric decorrelation: (W W')^-1/2 W, whose rows are orthonormal. */
    private static double[][] decorrelate(double[][] w) {
        int n = w.length;
        // wwt = W W', a symmetric matrix, which is what symmetricPower decomposes.
        double[][] wwt = new double[n][n];
        for (int a = 0; a < n; a++) {
            for (int c = 0; c < n; c++) {
                for (int k = 0; k < n; k++) {
                    wwt[a][c] += w[a][k] * w[c][k];
                }
            }
        }
        return multiply(symmetricPower(wwt, -0.5), w);
    }

    /** A symmetric matrix raised to a power through its eigen-decomposition. */
    static double[][] symmetricPower(double[][] matrix, double power) {
        int n = matrix.length;
        double[][] vectors = new double[n][n];
        // Builds V diag(max(lambda, 1e-12)^power) V'. Example: diag(4, 9) with power -0.5 gives
        // diag(0.5, 1/3).
        double[] values = jacobiEigen(matrix, vectors);
        double[][] out = new double[n][n];
        for (int k = 0; k < n; k++) {
            // The floor keeps a negative power from dividing by zero, as with a constant column,
            // and keeps a rounding-negative eigenvalue from giving NaN.
            double scale = Math.pow(Math.max(values[k], 1e-12), power);
            for (int a = 0; a < n; a++) {
                for (int c = 0; c < n; c++) {
                    out[a][c] += vectors[a][k] * scale * vectors[c][k];
                }
            }
        }
        return out;
    }

    /** Eigenvalues of a symmetric matrix by cyclic Jacobi rotations; eigenvectors into the columns of vectors. */
    static double[] jacobiEigen(double[][] matrix, double[][] vectors) {
        int n = matrix.length;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) {
            // Works on a copy, so the caller's matrix is left as it is; vectors must be n by n and
            // is reset to the identity.
            a[i] = matrix[i].clone();
            java.util.Arrays.fill(vectors[i], 0.0);
            vectors[i][i] = 1.0;
        }
        // At most 100 sweeps, and each sweep rotates every off-diagonal pair once.
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0.0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += a[p][q] * a[p][q];
                }
            }
            // Stops once the squared upper off-diagonal entries sum below 1e-22.
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    // A pair that is already zero needs no rotation, and it would divide by zero
                    // in theta.
                    if (Math.abs(a[p][q]) < 1e-300) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
                    // t is the smaller root of t^2 + 2 theta t - 1 = 0, the rotation of at most 45
                    // degrees that zeroes a[p][q].
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
                    // signum(0) is 0, which would give t = 0 and no rotation, so equal diagonal
                    // entries take the 45-degree rotation t = 1 instead.
                    if (theta == 0.0) {
                        t = 1.0;
                    }
                    double c = 1.0 / Math.sqrt(t * t + 1.0);
                    double s = t * c;
                    // Columns p and q are rotated here and rows p and q next, together forming J'
                    // A J; the same column rotation accumulates into vectors.
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p];
                        double akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k];
                        double aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < n; k++) {
                        double vkp = vectors[k][p];
                        double vkq = vectors[k][q];
                        vectors[k][p] = c * vkp - s * vkq;
                        vectors[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        // Eigenvalues come back in diagonal order, unsorted, each matching the same column of
        // vectors.
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            values[i] = a[i][i];
        }
        return values;
    }

    /**
     * Product of a and b: a's column count must equal b.length, and zero entries of a are skipped.
     */
    private static double[][] multiply(double[][] a, double[][] b) {
        int inner = b.length;
        double[][] out = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++) {
            for (int k = 0; k < inner; k++) {
                double aik = a[i][k];
                if (aik == 0.0) {
                    continue;
                }
                for (int j = 0; j < b[0].length; j++) {
                    out[i][j] += aik * b[k][j];
                }
            }
        }
        return out;
    }
}

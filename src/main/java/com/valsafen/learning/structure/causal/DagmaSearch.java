/*
 * Learns a DAG from continuous columns in three stages. weights() fits a weighted adjacency matrix
 * along the central path from the sample covariance. search() then adds the large surviving
 * weights, strongest first, while no cycle forms. DirectLingamSearch.parentsFromOrder finally lets
 * the score choose, in the DAG's topological order, each variable's parents among its DAG parents.
 * The knowledge acts at every stage: only allowed weights are optimised, required edges are placed
 * first, and the candidate knowledge keeps them required. The score must be set with withScore
 * before search, because parent selection calls it.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * DAGMA for linear data: the weighted adjacency matrix W of a linear model is fitted by least squares
 * with an L1 penalty, under the log-determinant acyclicity function
 * h(W) = -log det(sI - W o W) + d log s, which is zero exactly on DAGs. The constraint is met along
 * a central path: each step minimises mu (loss + l1 |W|) + h(W) by Adam from the last step's W,
 * keeping sI - W o W an M-matrix, with mu falling towards zero. Small weights are then cut, and
 * each variable keeps the parents the score prefers among those left.
 */
public final class DagmaSearch {

    private static final double L1 = 0.03;
    private static final double WEIGHT_THRESHOLD = 0.3;
    private static final double[] MU = {1.0, 0.1, 0.01, 0.001};
    private static final double S = 1.0;
    private static final int ITERATIONS = 3000;
    private static final double LEARNING_RATE = 3e-4;

    private final MixedDataset data;
    private final Knowledge knowledge;
    private Score score;
    /**
     * Integer.MAX_VALUE stands for no limit.
     */
    private int maxParents = Integer.MAX_VALUE;

    public DagmaSearch(MixedDataset data, Knowledge knowledge) {
        this.data = data;
        // A null knowledge becomes Knowledge.none, so later code never checks for null.
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /** The score that prunes the parents DAGMA's weights leave. */
    public DagmaSearch withScore(Score score) {
        this.score = score;
        return this;
    }

    /** At most this many parents per variable; below 1 for no limit. */
    public DagmaSearch withMaxParents(int maxParents) {
        this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        return this;
    }

    /** The learned DAG. */
    public CausalGraph search() {
        int d = data.getVariableCount();
        double[][] w = weights();
        // Edges by falling weight, each kept only while no cycle forms and the knowledge allows it.
        List<int[]> edges = new ArrayList<>();
        for (int i = 0; i < d; i++) {
            for (int j = 0; j < d; j++) {
                // Only weights above WEIGHT_THRESHOLD in magnitude become candidate edges, so 0.25
                // is dropped and -0.4 kept; self-loops and forbidden edges never enter.
                if (i != j && Math.abs(w[i][j]) > WEIGHT_THRESHOLD && knowledge.isAllowed(i, j)) {
                    edges.add(new int[]{i, j});
                }
            }
        }
        // Sorting by falling magnitude means that when two candidate edges would close a cycle,
        // the stronger one is kept.
        edges.sort((a, b) -> Double.compare(Math.abs(w[b[0]][b[1]]), Math.abs(w[a[0]][a[1]])));
        CausalGraph dag = new CausalGraph(data.getVariableNames());
        // Required edges go in first and unchecked, so the greedy pass below can never shut them
        // out by a cycle.
        for (int[] e : knowledge.getRequiredEdges()) {
            dag.addDirected(e[0], e[1]);
        }
        for (int[] e : edges) {
            // The adjacency test also blocks i to j once j to i is present, so a pair with both
            // weights above the threshold keeps only its stronger direction.
            if (!dag.isAdjacent(e[0], e[1]) && !dag.wouldCreateCycle(e[0], e[1])) {
                dag.addDirected(e[0], e[1]);
            }
        }
        int[] order = dag.topologicalOrder();
        // The score then chooses each variable's parents among its candidates: the DAG's parents.
        Knowledge within = candidates(dag, d);
        return DirectLingamSearch.parentsFromOrder(order, score, within, maxParents, d, data.getVariableNames());
    }

    /** The knowledge narrowed to the DAG's edges, its required edges kept. */
    private Knowledge candidates(CausalGraph dag, int d) {
        // Forbidding every non-edge of the DAG means isAllowed holds only for DAG edges, so parent
        // selection can drop parents but never add new ones.
        Knowledge.Builder builder = Knowledge.builder(d);
        for (int i = 0; i < d; i++) {
            for (int j = 0; j < d; j++) {
                if (i != j && !dag.isDirected(i, j)) {
                    builder.forbid(i, j);
                }
            }
        }
        // Requiring these again stops parent selection from removing edges the original knowledge
        // demands.
        for (int[] e : knowledge.getRequiredEdges()) {
            builder.require(e[0], e[1]);
        }
        return builder.build();
    }

    /** The fitted weights: W[i][j] is the weight of i in j's equation. */
    double[][] weights() {
        int d = data.getVariableCount();
        int n = data.getRowCount();
        // The sample covariance of the centred columns is all the squared loss needs. The columns
        // keep their scales, which is what identifies direction under equal noise variances.
        double[][] x = new double[d][];
        for (int v = 0; v < d; v++) {
            double[] column = data.getContinuousColumn(v);
            // Centring makes the products below covariances; an empty column averages to 0.
            double mean = java.util.Arrays.stream(column).average().orElse(0.0);
            x[v] = java.util.Arrays.stream(column).map(value -> value - mean).toArray();
        }
        double[][] cov = new double[d][d];
        for (int a = 0; a < d; a++) {
            for (int b = a; b < d; b++) {
                double sum = 0.0;
                for (int i = 0; i < n; i++) {
                    sum += x[a][i] * x[b][i];
                }
                cov[a][b] = cov[b][a] = sum / n;
            }
        }
        double[][] w = new double[d][d];
        // Each mu warm-starts from the last result, going 1.0, 0.1, 0.01, 0.001, so the acyclicity
        // term weighs more and more against the loss.
        for (double mu : MU) {
            w = centralPathStep(w, cov, mu);
        }
        return w;
    }

    /** Minimises mu (loss + l1 |W|) + h(W) by Adam, stepping back when W leaves the M-matrix domain. */
    private double[][] centralPathStep(double[][] start, double[][] cov, double mu) {
        int d = cov.length;
        double[][] w = copy(start);
        double[][] m = new double[d][d];
        double[][] v = new double[d][d];
        // Adam keeps one m and one v per weight; the rate only ever halves within this step.
        double rate = LEARNING_RATE;
        double beta1 = 0.99;
        double beta2 = 0.999;
        for (int t = 1; t <= ITERATIONS; t++) {
            // t & 255 is zero exactly on multiples of 256, so interruption is checked every 256
            // iterations.
            if ((t & 255) == 0) {
                SearchStop.ifInterrupted("DAGMA");
            }
            double[][] inverse = mMatrixInverse(w);
            if (inverse == null) {
                // Left the domain: restart this step from its start with a smaller rate.
                w = copy(start);
                m = new double[d][d];
                v = new double[d][d];
                rate /= 2;
                // Resetting t to 0 lets the loop increment bring it to 1, which restarts both the
                // count and Adam's bias correction.
                t = 0;
                // Starting from 3e-4, the nineteenth halving drops the rate below 1e-9, and the
                // step gives up and returns its start.
                if (rate < 1e-9) {
                    return start;
                }
                continue;
            }
            // Loss gradient: cov (W - I) for 1/2 tr((I-W)' cov (I-W)); h gradient: 2 W o (sI - W o W)^-T.
            for (int i = 0; i < d; i++) {
                for (int j = 0; j < d; j++) {
                    // Diagonal and forbidden weights are zeroed on every iteration and never
                    // receive Adam updates, so they stay zero in the result.
                    if (i == j || !knowledge.isAllowed(i, j)) {
                        w[i][j] = 0.0;
                        continue;
                    }
                    double lossGradient = 0.0;
                    for (int k = 0; k < d; k++) {
                        // Entry (i, j) of cov (W - I), read from the current w, so weights already
                        // updated in this sweep feed later entries.
                        lossGradient += cov[i][k] * (w[k][j] - (k == j ? 1.0 : 0.0));
                    }
                    // inverse[j][i] is entry (i, j) of the transposed inverse in the h gradient;
                    // signum gives the L1 subgradient, which is 0 at 0.
                    double grad = mu * (lossGradient + L1 * Math.signum(w[i][j])) + 2.0 * w[i][j] * inverse[j][i];
                    m[i][j] = beta1 * m[i][j] + (1 - beta1) * grad;
                    v[i][j] = beta2 * v[i][j] + (1 - beta2) * grad * grad;
                    // Bias correction: at t = 1, m is 0.01 * grad, and dividing by 1 - 0.99 gives
                    // back the raw gradient.
                    double mHat = m[i][j] / (1 - Math.pow(beta1, t));
                    double vHat = v[i][j] / (1 - Math.pow(beta2, t));
                    w[i][j] -= rate * mHat / (Math.sqrt(vHat) + 1e-8);
                }
            }
        }
        // The last update goes unchecked in the loop, so it is kept only if W is still in the
        // domain; otherwise the step's start is returned.
        return mMatrixInverse(w) == null ? start : w;
    }

    /** The inverse of sI - W o W, or null when it is not an M-matrix (a non-positive pivot or a negative entry). */
    private static double[][] mMatrixInverse(double[][] w) {
        int d = w.length;
        // The augmented matrix [sI - W o W | I]; Gauss-Jordan elimination turns its right half
        // into the inverse scaled by each row's pivot.
        double[][] a = new double[d][2 * d];
        for (int i = 0; i < d; i++) {
            for (int j = 0; j < d; j++) {
                a[i][j] = (i == j ? S : 0.0) - w[i][j] * w[i][j];
            }
            a[i][d + i] = 1.0;
        }
        // An M-matrix needs no pivoting; every pivot must stay positive.
        for (int c = 0; c < d; c++) {
            // A pivot at or below 1e-12 counts as non-positive and ends the test.
            if (a[c][c] <= 1e-12) {
                return null;
            }
            for (int r = 0; r < d; r++) {
                if (r != c && a[r][c] != 0.0) {
                    double factor = a[r][c] / a[c][c];
                    for (int k = 0; k < 2 * d; k++) {
                        a[r][k] -= factor * a[c][k];
                    }
                }
            }
        }
        double[][] inverse = new double[d][d];
        for (int i = 0; i < d; i++) {
            for (int j = 0; j < d; j++) {
                // Dividing by the remaining diagonal entry completes the inverse. An M-matrix has
                // an entrywise non-negative inverse, so an entry below -1e-9 means W has left the
                // domain.
                inverse[i][j] = a[i][d + j] / a[i][i];
                if (inverse[i][j] < -1e-9) {
                    return null;
                }
            }
        }
        return inverse;
    }

    private static double[][] copy(double[][] a) {
        double[][] out = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            out[i] = a[i].clone();
        }
        return out;
    }
}

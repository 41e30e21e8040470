/*
 * Learns a DAG over continuous columns by greedy forward addition and then backward pruning. Each
 * variable is scored by the Gaussian log-likelihood of a least-squares fit on spline columns of
 * its parents. search first fills bases with every variable's spline columns, which fit reads, so
 * fit and gains work only after that step. A gain matrix holds the likelihood rise of adding each
 * single allowed parent to each child, and only the column of the child just changed is refreshed.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.factor.Matrices;

import java.util.ArrayList;
import java.util.List;

/**
 * CAM, causal additive models: each variable is an additive function of its parents plus Gaussian
 * noise. Edges are added greedily, each time the one that most lowers its child's log residual
 * variance while no cycle forms, then each variable's parents are pruned. A parent's function is
 * fitted by least squares on a piecewise-linear spline basis with knots at its quartiles; every
 * term is charged a BIC penalty scaled by the penalty discount.
 */
public final class CamSearch {

    /** Columns per parent: the value and hinges at its three quartiles. */
    private static final int BASIS = 4;

    private final MixedDataset data;
    private final Knowledge knowledge;
    private double penaltyDiscount = 2.0;
    private int maxParents = Integer.MAX_VALUE;
    private double[][][] bases;

    public CamSearch(MixedDataset data, Knowledge knowledge) {
        this.data = data;
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    public CamSearch withPenaltyDiscount(double penaltyDiscount) {
        this.penaltyDiscount = penaltyDiscount;
        return this;
    }

    /** At most this many parents per variable; below 1 for no limit. */
    public CamSearch withMaxParents(int maxParents) {
        this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        return this;
    }

    /** The learned DAG. */
    public CausalGraph search() {
        int n = data.getVariableCount();
        int rows = data.getRowCount();
        bases = new double[n][][];
        for (int v = 0; v < n; v++) {
            bases[v] = basis(data.getContinuousColumn(v));
        }
        // This is the per-parent BIC charge for four coefficients. With 1000 rows and discount 2
        // it is 2 * 4 * ln(1000) / 2, about 27.6.
        double penalty = penaltyDiscount * BASIS * Math.log(rows) / 2.0;
        CausalGraph dag = new CausalGraph(data.getVariableNames());
        List<List<Integer>> parents = new ArrayList<>();
        double[] current = new double[n];
        for (int v = 0; v < n; v++) {
            parents.add(new ArrayList<>());
        }
        // Required edges go in as given, without a cycle check or the parent limit, and pruning
        // later skips them.
        for (int[] edge : knowledge.getRequiredEdges()) {
            dag.addDirected(edge[0], edge[1]);
            parents.get(edge[1]).add(edge[0]);
        }
        for (int v = 0; v < n; v++) {
            current[v] = fit(v, parents.get(v));
        }
        // gain[p][v]: the score rise of adding p -> v, re-computed for v whenever v's parents change.
        double[][] gain = new double[n][n];
        for (int v = 0; v < n; v++) {
            // A child's fit depends only on its own parents, so its gains stay valid until that
            // child gains a parent.
            gains(v, parents.get(v), current[v], gain);
        }
        while (true) {
            SearchStop.ifInterrupted("CAM");
            int bestParent = -1;
            int bestChild = -1;
            for (int p = 0; p < n; p++) {
                for (int v = 0; v < n; v++) {
                    // The strict comparison keeps the first best pair in scan order on ties.
                    // Existing parents, self-loops and disallowed pairs hold negative infinity and
                    // never pass. Adjacency and cycles are checked here rather than stored, since
                    // they change with every edge added elsewhere.
                    if (gain[p][v] > penalty && (bestParent < 0 || gain[p][v] > gain[bestParent][bestChild])
                            && parents.get(v).size() < maxParents && !dag.isAdjacent(p, v) && !dag.wouldCreateCycle(p, v)) {
                        bestParent = p;
                        bestChild = v;
                    }
                }
            }
            // The search stops when no admissible edge gains more than its penalty. Each round
            // adds one new adjacency, so the loop always ends.
            if (bestParent < 0) {
                break;
            }
            dag.addDirected(bestParent, bestChild);
            parents.get(bestChild).add(bestParent);
            current[bestChild] = fit(bestChild, parents.get(bestChild));
            gains(bestChild, parents.get(bestChild), current[bestChild], gain);
        }
        // Pruning: a parent goes when the fit without it loses less than its penalty.
        for (int v = 0; v < n; v++) {
            boolean pruned = true;
            while (pruned) {
                pruned = false;
                // Iterates over a copy because the parent list is replaced on each removal. Later
                // parents in the pass are tested against the reduced set, and passes repeat until
                // one removes nothing.
                for (int p : new ArrayList<>(parents.get(v))) {
                    if (knowledge.isRequired(p, v)) {
                        continue;
                    }
                    List<Integer> without = new ArrayList<>(parents.get(v));
                    without.remove(Integer.valueOf(p));
                    double fitted = fit(v, without);
                    // An edge that beat the penalty when it was added can still be removed here,
                    // once parents added later explain the same variation.
                    if (current[v] - fitted < penalty) {
                        parents.set(v, without);
                        current[v] = fitted;
                        dag.removeEdge(p, v);
                        pruned = true;
                    }
                }
            }
        }
        return dag;
    }

    private void gains(int v, List<Integer> parents, double base, double[][] gain) {
        for (int p = 0; p < gain.length; p++) {
            gain[p][v] = Double.NEGATIVE_INFINITY;
            if (p != v && !parents.contains(p) && knowledge.isAllowed(p, v)) {
                List<Integer> with = new ArrayList<>(parents);
                with.add(p);
                gain[p][v] = fit(v, with) - base;
            }
        }
    }

    /** The log-likelihood of v's additive fit on the parents: -rows/2 log(residual variance). */
    private double fit(int v, List<Integer> parents) {
        double[] y = data.getContinuousColumn(v);
        int rows = y.length;
        int k = 1 + BASIS * parents.size();
        double[][] x = new double[rows][k];
        for (int i = 0; i < rows; i++) {
            x[i][0] = 1.0;
            int c = 1;
            for (int p : parents) {
                for (int b = 0; b < BASIS; b++) {
                    x[i][c++] = bases[p][b][i];
                }
            }
        }
        double residual = residualSumOfSquares(x, y);
        // The floor keeps the log finite when a fit is exact.
        return -rows / 2.0 * Math.log(Math.max(residual / rows, 1e-300));
    }

    /** The column and its hinges max(0, x - q) at the quartiles, standardised. */
    private static double[][] basis(double[] column) {
        double[] sorted = column.clone();
        java.util.Arrays.sort(sorted);
        double[][] out = new double[BASIS][column.length];
        for (int b = 0; b < BASIS; b++) {
            // Knots sit at sorted positions floor((n - 1) * b / 4): with 9 rows, indices 2, 4 and
            // 6. Column 0 is the raw value, and its knot is never used.
            double knot = b == 0 ? Double.NEGATIVE_INFINITY : sorted[(int) ((sorted.length - 1) * b / 4.0)];
            for (int i = 0; i < column.length; i++) {
                out[b][i] = b == 0 ? column[i] : Math.max(0.0, column[i] - knot);
            }
            out[b] = NonGaussianity.standardise(out[b]);
        }
        return out;
    }

    /** The residual sum of squares of the least-squares fit of y on the columns of x, by the normal equations. */
    static double residualSumOfSquares(double[][] x, double[] y) {
        int k = x[0].length;
        double[][] a = new double[k][k];
        double[] b = new double[k];
        // Accumulates X'X and X'y in one pass over the rows.
        for (int i = 0; i < y.length; i++) {
            for (int r = 0; r < k; r++) {
                b[r] += x[i][r] * y[i];
                for (int c = 0; c < k; c++) {
                    a[r][c] += x[i][r] * x[i][c];
                }
            }
        }
        for (int r = 0; r < k; r++) {
            // A small ridge keeps collinear basis columns solvable.
            a[r][r] += 1e-9 * (1.0 + a[r][r]);
        }
        // Solves the ridged normal equations (X'X) beta = X'y, then recomputes the residuals row
        // by row from beta.
        double[] beta = Matrices.solveSpd(a, b);
        double rss = 0.0;
        for (int i = 0; i < y.length; i++) {
            double fitted = 0.0;
            for (int r = 0; r < k; r++) {
                fitted += x[i][r] * beta[r];
            }
            rss += (y[i] - fitted) * (y[i] - fitted);
        }
        return rss;
    }
}

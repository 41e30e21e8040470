/*
 * Standardises every continuous column, then fills the causal order one position at a time. Among
 * the remaining variables the knowledge lets come next, it takes the one with the smallest sum of
 * squared negative pairwise likelihood ratios. It then replaces each remaining column by its
 * standardised residual on that variable. parentsFromOrder, which DagmaSearch also uses, turns any
 * order into a DAG by score-guided forward and backward parent selection over the earlier
 * variables. The score must be set with withScore, because parent selection calls it.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * DirectLiNGAM for linear non-Gaussian data: the causal order is found one variable at a time, each
 * time taking the most exogenous of those left (the one the pairwise likelihood ratio most often
 * reads as a cause) and regressing it out of the rest. Each variable's parents are then chosen
 * among the variables before it by the score.
 */
public final class DirectLingamSearch {

    private final MixedDataset data;
    private final Knowledge knowledge;
    private Score score;
    private int maxParents = Integer.MAX_VALUE;

    public DirectLingamSearch(MixedDataset data, Knowledge knowledge) {
        this.data = data;
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /** The score that chooses each variable's parents among those before it. */
    public DirectLingamSearch withScore(Score score) {
        this.score = score;
        return this;
    }

    /** At most this many parents per variable; below 1 for no limit. */
    public DirectLingamSearch withMaxParents(int maxParents) {
        this.maxParents = maxParents < 1 ? Integer.MAX_VALUE : maxParents;
        return this;
    }

    /** The learned DAG. */
    public CausalGraph search() {
        int n = data.getVariableCount();
        double[][] columns = new double[n][];
        for (int v = 0; v < n; v++) {
            // Columns are standardised here and again after every residual step, so each
            // comparison sees columns put through the same standardisation.
            columns[v] = NonGaussianity.standardise(data.getContinuousColumn(v));
        }
        List<Integer> left = new ArrayList<>();
        for (int v = 0; v < n; v++) {
            left.add(v);
        }
        int[] order = new int[n];
        for (int position = 0; position < n; position++) {
            SearchStop.ifInterrupted("DirectLiNGAM");
            int best = -1;
            // Smaller is better; the comparison is strict, so on a tie the earlier variable in
            // eligible's order is kept.
            double bestMeasure = Double.POSITIVE_INFINITY;
            for (int x : eligible(left, knowledge)) {
                // Hyvarinen and Smith's measure: the squared evidence that another variable causes x.
                double measure = 0.0;
                for (int y : left) {
                    if (y != x) {
                        double ratio = NonGaussianity.pairwiseLikelihoodRatio(columns[x], columns[y]);
                        // Only negative ratios add, squared: ratios of -2 and 0.5 against two
                        // others give 4 + 0 = 4, and a variable with no negative ratio scores the
                        // best possible 0.
                        measure += Math.min(0.0, ratio) * Math.min(0.0, ratio);
                    }
                }
                if (measure < bestMeasure) {
                    bestMeasure = measure;
                    best = x;
                }
            }
            order[position] = best;
            // Integer.valueOf makes remove drop the element equal to best, not the element at
            // index best.
            left.remove(Integer.valueOf(best));
            for (int y : left) {
                // Removing the chosen variable's effect from every remaining column comes before
                // the next position is chosen.
                columns[y] = NonGaussianity.standardise(residual(columns[y], columns[best]));
            }
        }
        return parentsFromOrder(order, score, knowledge, maxParents, n, data.getVariableNames());
    }

    /** y with its least-squares regression on x removed. */
    static double[] residual(double[] y, double[] x) {
        double xy = 0.0;
        double xx = 0.0;
        for (int i = 0; i < y.length; i++) {
            xy += x[i] * y[i];
            xx += x[i] * x[i];
        }
        // A zero x column gives slope 0 and leaves y unchanged. No intercept is fitted: for x =
        // (1, 2) and y = (2, 4), b = 10 / 5 = 2 and the residual is 0.
        double b = xx == 0.0 ? 0.0 : xy / xx;
        double[] r = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            r[i] = y[i] - b * x[i];
        }
        return r;
    }

    /**
     * The variables of those left that may come next under the knowledge: none of them has a
     * required cause still left, nor a variable of an earlier tier left.
     */
    static List<Integer> eligible(List<Integer> left, Knowledge knowledge) {
        List<Integer> out = new ArrayList<>();
        for (int x : left) {
            boolean free = true;
            for (int y : left) {
                if (y != x && (knowledge.isRequired(y, x)
                        || knowledge.getTier(y) >= 0 && knowledge.getTier(x) >= 0 && knowledge.getTier(y) < knowledge.getTier(x))) {
                    free = false;
                    break;
                }
            }
            if (free) {
                out.add(x);
            }
        }
        // Contradictory knowledge leaves nothing free; the order then simply goes on.
        return out.isEmpty() ? left : out;
    }

    /**
     * The DAG in which each variable takes, among the variables before it that the knowledge
     * allows, the parents the score prefers: required parents first, then forward selection while
     * the score rises and the limit allows, then backward removal while it rises.
     */
    static CausalGraph parentsFromOrder(int[] order, Score score, Knowledge knowledge, int maxParents,
                                        int n, List<String> names) {
        CausalGraph dag = new CausalGraph(names);
        List<Integer> before = new ArrayList<>();
        for (int v : order) {
            SearchStop.ifInterrupted("parent selection");
            List<Integer> parents = new ArrayList<>();
            for (int p : before) {
                // Earlier variables with a required edge or a required adjacency to v are forced
                // in; an adjacency is oriented into v because the other end comes earlier.
                if (knowledge.isRequired(p, v) || isRequiredAdjacency(knowledge, p, v)) {
                    parents.add(p);
                }
            }
            double current = score.localScore(v, toArray(parents));
            boolean improved = true;
            // Each round adds the one earlier variable that raises the score most, and stops when
            // none beats current or the limit is reached; required parents count toward the limit.
            while (improved && parents.size() < maxParents) {
                improved = false;
                int bestParent = -1;
                double bestScore = current;
                for (int p : before) {
                    if (!parents.contains(p) && knowledge.isAllowed(p, v)) {
                        parents.add(p);
                        double s = score.localScore(v, toArray(parents));
                        // The trial parent was appended last, so removing the last index undoes
                        // it.
                        parents.remove(parents.size() - 1);
                        if (s > bestScore) {
                            bestScore = s;
                            bestParent = p;
                        }
                    }
                }
                if (bestParent >= 0) {
                    parents.add(bestParent);
                    current = bestScore;
                    improved = true;
                }
            }
            improved = true;
            while (improved) {
                improved = false;
                // Iterates over a copy because parents changes inside the loop; a removal is kept
                // only when the score strictly rises, and any kept removal triggers another pass.
                for (int p : new ArrayList<>(parents)) {
                    if (knowledge.isRequired(p, v) || isRequiredAdjacency(knowledge, p, v)) {
                        continue;
                    }
                    parents.remove(Integer.valueOf(p));
                    double s = score.localScore(v, toArray(parents));
                    if (s > current) {
                        current = s;
                        improved = true;
                    } else {
                        parents.add(p);
                    }
                }
            }
            for (int p : parents) {
                // Every parent comes earlier in the order, so these edges can never form a cycle.
                dag.addDirected(p, v);
            }
            before.add(v);
        }
        return dag;
    }

    private static boolean isRequiredAdjacency(Knowledge knowledge, int a, int b) {
        for (int[] pair : knowledge.getRequiredAdjacencies()) {
            if (pair[0] == a && pair[1] == b || pair[0] == b && pair[1] == a) {
                return true;
            }
        }
        return false;
    }

    private static int[] toArray(List<Integer> list) {
        // Sorting means the same parent set always reaches the score as the same array.
        return list.stream().mapToInt(Integer::intValue).sorted().toArray();
    }
}

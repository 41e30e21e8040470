package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.List;

/**
 * FASK for linear non-Gaussian data: adjacencies from a Fisher Z adjacency search, plus pairs whose
 * correlation differs where one or the other variable is positive (a skewed dependence the tests
 * can miss), then every adjacency oriented by the left-right rule.
 */
public final class FaskSearch {

    /** The difference of conditional correlations above which a pair is linked regardless of the tests. */
    static final double SKEW_EDGE_THRESHOLD = 0.3;
    /** The largest conditioning set the adjacency search tries. */
    static final int MAX_DEPTH = 3;

    private final MixedDataset data;
    private final Knowledge knowledge;
    private double alpha = 0.05;

    public FaskSearch(MixedDataset data, Knowledge knowledge) {
        this.data = data;
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /** The significance level of the adjacency tests. */
    public FaskSearch withAlpha(double alpha) {
        this.alpha = alpha;
        return this;
    }

    /** The learned DAG. */
    public CausalGraph search() {
        CausalGraph skeleton = adjacencySearch(new FisherZTest(data, alpha), knowledge, MAX_DEPTH, data.getVariableNames());
        int n = data.getVariableCount();
        double[][] columns = new double[n][];
        for (int v = 0; v < n; v++) {
            columns[v] = NonGaussianity.standardise(data.getContinuousColumn(v));
        }
        for (int x = 0; x < n; x++) {
            for (int y = x + 1; y < n; y++) {
                if (!skeleton.isAdjacent(x, y) && (knowledge.isAllowed(x, y) || knowledge.isAllowed(y, x))) {
                    double difference = NonGaussianity.correlationWherePositive(columns[x], columns[y], columns[x])
                            - NonGaussianity.correlationWherePositive(columns[x], columns[y], columns[y]);
                    if (Math.abs(difference) > SKEW_EDGE_THRESHOLD) {
                        skeleton.addUndirected(x, y);
                    }
                }
            }
        }
        return new PairwiseOrientation(data, PairwiseOrientation.Rule.FASK_LEFT_RIGHT, knowledge)
                .withReorientAll(true).orient(skeleton);
    }

    /**
     * The adjacency phase of PC: from the complete graph, a pair is unlinked once the test finds it
     * independent given some set of the first variable's other neighbours, trying sets of size 0,
     * 1, ... up to maxDepth (negative for no limit). Pairs the knowledge forbids both ways start
     * unlinked; required pairs stay.
     */
    static CausalGraph adjacencySearch(IndependenceTest test, Knowledge knowledge, int maxDepth, List<String> names) {
        int n = names.size();
        CausalGraph graph = new CausalGraph(names);
        for (int x = 0; x < n; x++) {
            for (int y = x + 1; y < n; y++) {
                if (knowledge.isAllowed(x, y) || knowledge.isAllowed(y, x)) {
                    graph.addUndirected(x, y);
                }
            }
        }
        for (int depth = 0; maxDepth < 0 || depth <= maxDepth; depth++) {
            boolean more = false;
            for (int x = 0; x < n; x++) {
                for (int y : graph.getAdjacent(x)) {
                    SearchStop.ifInterrupted("FASK");
                    if (knowledge.isProtected(x, y) || knowledge.isProtected(y, x)) {
                        continue;
                    }
                    List<Integer> others = new ArrayList<>();
                    for (int a : graph.getAdjacent(x)) {
                        if (a != y) {
                            others.add(a);
                        }
                    }
                    if (others.size() < depth) {
                        continue;
                    }
                    more |= others.size() > depth;
                    if (separatedBySubset(test, x, y, others, depth)) {
                        graph.removeEdge(x, y);
                    }
                }
            }
            if (!more) {
                break;
            }
        }
        return graph;
    }

    private static boolean separatedBySubset(IndependenceTest test, int x, int y, List<Integer> from, int size) {
        int[] chosen = new int[size];
        int[] positions = new int[size];
        for (int i = 0; i < size; i++) {
            positions[i] = i;
        }
        while (true) {
            for (int i = 0; i < size; i++) {
                chosen[i] = from.get(positions[i]);
            }
            if (test.checkIndependence(x, y, chosen.clone()).isIndependent()) {
                return true;
            }
            int i = size - 1;
            while (i >= 0 && positions[i] == from.size() - size + i) {
                i--;
            }
            if (i < 0) {
                return false;
            }
            positions[i]++;
            for (int j = i + 1; j < size; j++) {
                positions[j] = positions[j - 1] + 1;
            }
        }
    }
}

/*
 * Learns a directed graph from continuous data in three passes over one shared graph. A PC
 * adjacency search with Fisher Z tests, capped at MAX_DEPTH, builds the skeleton. A pairwise skew
 * measure then adds links for untouched pairs, and PairwiseOrientation finally orients every link.
 * withAlpha must be called before search to take effect.
 */
package com.valsafen.learning.structure.causal;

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
        // With no knowledge given, a no-constraint Knowledge sized to the dataset is used, so
        // later isAllowed calls never see null.
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /** The significance level of the adjacency tests. */
    public FaskSearch withAlpha(double alpha) {
        this.alpha = alpha;
        return this;
    }

    /** The learned DAG. */
    public CausalGraph search() {
        // Only the graph of the adjacency result is kept; its separating sets play no further
        // part.
        CausalGraph skeleton = new PcSearch(new FisherZTest(data, alpha), knowledge).withMaxDepth(MAX_DEPTH)
                .adjacencies("FASK").graph;
        int n = data.getVariableCount();
        double[][] columns = new double[n][];
        // Columns are transformed once here and reused for every pair below.
        for (int v = 0; v < n; v++) {
            columns[v] = NonGaussianity.standardise(data.getContinuousColumn(v));
        }
        for (int x = 0; x < n; x++) {
            for (int y = x + 1; y < n; y++) {
                // Only pairs the tests left apart are scored, and only when knowledge allows an
                // arrow in at least one direction.
                if (!skeleton.isAdjacent(x, y) && (knowledge.isAllowed(x, y) || knowledge.isAllowed(y, x))) {
                    // Per the class description, the third argument picks whose positive rows are
                    // used: first x's, then y's.
                    double difference = NonGaussianity.correlationWherePositive(columns[x], columns[y], columns[x])
                            - NonGaussianity.correlationWherePositive(columns[x], columns[y], columns[y]);
                    // Both signs count. For example, 0.45 - 0.10 = 0.35 and 0.10 - 0.45 = -0.35
                    // both exceed 0.3 and add the link.
                    if (Math.abs(difference) > SKEW_EDGE_THRESHOLD) {
                        skeleton.addUndirected(x, y);
                    }
                }
            }
        }
        // Reorienting all means the skew-added links and the tested ones are oriented by the same
        // rule.
        return new PairwiseOrientation(data, PairwiseOrientation.Rule.FASK_LEFT_RIGHT, knowledge)
                .withReorientAll(true).orient(skeleton);
    }
}

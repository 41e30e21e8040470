/*
 * Converts two graphs to CPDAGs and compares them pair by pair. It counts adjacencies found in
 * both for precision and recall, and pairs that differ in adjacency or either endpoint mark for
 * the structural Hamming distance.
 */
package com.valsafen.learning.structure.causal;

/** Distances between two graphs over the same variables. */
public final class StructureMetrics {

    private StructureMetrics() {
    }

    /**
     * Compares the equivalence classes of a reference and an estimate: each is read as a CPDAG
     * (a DAG through its CPDAG, a pattern through its DAG extension's CPDAG, kept as it is where
     * it has none).
     */
    public static Result compareAsCpdags(CausalGraph reference, CausalGraph estimate) {
        CausalGraph ref = asCpdag(reference);
        CausalGraph est = asCpdag(estimate);
        int both = 0;
        int shd = 0;
        for (int a = 0; a < ref.size(); a++) {
            for (int b = a + 1; b < ref.size(); b++) {
                boolean inRef = ref.isAdjacent(a, b);
                boolean inEst = est.isAdjacent(a, b);
                if (inRef && inEst) {
                    both++;
                    // Both endpoint marks are compared, so a directed edge against an undirected
                    // one, or one pointing the other way, adds 1.
                    if (ref.markAt(a, b) != est.markAt(a, b) || ref.markAt(b, a) != est.markAt(b, a)) {
                        shd++;
                    }
                } else if (inRef || inEst) {
                    // An adjacency in only one graph adds 1, so every pair adds at most 1.
                    shd++;
                }
            }
        }
        // An estimate with no edges makes this 0/0, which is NaN. Recall does the same for an
        // empty reference.
        double precision = (double) both / est.getEdgeCount();
        double recall = (double) both / ref.getEdgeCount();
        // F1 is NaN when precision and recall are both 0 or either is NaN.
        return new Result(precision, recall, 2 * precision * recall / (precision + recall), shd);
    }

    private static CausalGraph asCpdag(CausalGraph g) {
        CausalGraph dag = g.isDag() ? g : GraphTransforms.cpdagToDag(g);
        // If no DAG extension is found, the graph is compared as it stands.
        return dag != null ? GraphTransforms.dagToCpdag(dag) : g;
    }

    /** Adjacency precision, recall and F1 (NaN where undefined) and the structural Hamming distance. */
    public static final class Result {
        public final double adjacencyPrecision;
        public final double adjacencyRecall;
        public final double adjacencyF1;
        /** Pairs added, removed or marked differently, each counting once. */
        public final int shdTextbook;

        Result(double adjacencyPrecision, double adjacencyRecall, double adjacencyF1, int shdTextbook) {
            this.adjacencyPrecision = adjacencyPrecision;
            this.adjacencyRecall = adjacencyRecall;
            this.adjacencyF1 = adjacencyF1;
            this.shdTextbook = shdTextbook;
        }
    }
}

/*
 * Finishes an order-based search with the knowledge. addRequiredAdjacencies puts the required
 * links into a DAG without breaking its order. applyKnowledgeOrientations then directs the
 * undirected edges of a pattern that the knowledge allows in one direction only, handing each
 * round to Meek closure.
 */
package com.valsafen.learning.structure.causal;

/** The last knowledge steps of an order-based search: required links added, forced directions drawn. */
public final class KnowledgeFinalisation {

    private KnowledgeFinalisation() {
    }

    /**
     * Adds to a DAG built from an order every required edge and required adjacency it lacks
     * that the order can carry: an edge from the earlier variable to the later, so no cycle can
     * close. A required edge the order runs against is left out.
     */
    public static void addRequiredAdjacencies(CausalGraph dag, Knowledge knowledge, int[] order) {
        // position is the inverse of order, so order must hold each variable index exactly once;
        // for order {2,0,1}, position becomes {1,2,0}.
        int[] position = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            position[order[i]] = i;
        }
        for (int[] e : knowledge.getRequiredEdges()) {
            // Adjacency in either direction passes this check, so a required edge is not added
            // when its reverse is already in the DAG.
            if (!dag.isAdjacent(e[0], e[1]) && position[e[0]] < position[e[1]]) {
                dag.addDirected(e[0], e[1]);
            }
        }
        for (int[] e : knowledge.getRequiredAdjacencies()) {
            if (!dag.isAdjacent(e[0], e[1])) {
                // The direction comes from the order alone, since either direction fulfils a
                // required adjacency.
                boolean forward = position[e[0]] < position[e[1]];
                dag.addDirected(forward ? e[0] : e[1], forward ? e[1] : e[0]);
            }
        }
    }

    /**
     * Directs in place every undirected edge the knowledge allows one way only, and what Meek's
     * rules then force, until nothing more moves. An edge the knowledge allows neither way, or a
     * direction that would close a cycle, is left undirected.
     */
    public static void applyKnowledgeOrientations(CausalGraph graph, Knowledge knowledge) {
        boolean changed = true;
        // The loop repeats because Meek closure and each newly directed edge can change which
        // edges are still undirected and which directions would close a cycle; it ends with a
        // round that directs nothing.
        while (changed) {
            changed = false;
            for (int[] e : graph.edgeList()) {
                if (!graph.isUndirected(e[0], e[1])) {
                    continue;
                }
                boolean forward = knowledge.isAllowed(e[0], e[1]);
                // Equal answers mean both directions are allowed or both are forbidden, so the
                // knowledge settles only the lopsided case.
                if (forward == knowledge.isAllowed(e[1], e[0])) {
                    continue;
                }
                int from = forward ? e[0] : e[1];
                int to = forward ? e[1] : e[0];
                // A refused direction does not set changed, so a round in which every candidate
                // would close a cycle ends the loop.
                if (!graph.wouldCreateCycle(from, to)) {
                    graph.addDirected(from, to);
                    changed = true;
                }
            }
            if (changed) {
                GraphTransforms.meekClosure(graph);
            }
        }
    }
}

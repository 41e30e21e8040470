/*
 * Lets a constraint-based search run on a known graph instead of data. checkIndependence asks
 * connected, which first marks the conditioning set and all its ancestors. It then walks out from
 * x's neighbours over states made of a node and whether the walk entered it through an arrowhead.
 * Reaching y in either state means an m-connecting path exists.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Answers independence questions from a graph instead of data: x and y are independent given z
 * exactly when z m-separates them, so that every path between them has a non-collider in z or a
 * collider with neither itself nor a descendant in z. Directed, bidirected and undirected edges
 * are read by their marks. The p-value is 1 for independence and 0 otherwise.
 */
public class MSeparationOracle implements IndependenceTest {

    private final CausalGraph graph;

    public MSeparationOracle(CausalGraph graph) {
        this.graph = graph;
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        boolean separated = !connected(x, y, conditioningSet);
        return new Result(separated, separated ? 1.0 : 0.0);
    }

    /** Whether some path from x to y is m-connecting given z, by a search over (node, arrived-by-arrowhead) states. */
    private boolean connected(int x, int y, int[] z) {
        int n = graph.size();
        // z may be empty; then no node is conditioned and only z's ancestors, of which there are
        // none, could open a collider.
        boolean[] conditioned = new boolean[n];
        for (int v : z) {
            conditioned[v] = true;
        }
        // The conditioning set with its ancestors: the colliders that let a path through.
        boolean[] opensCollider = conditioned.clone();
        Deque<Integer> up = new ArrayDeque<>();
        for (int v : z) {
            up.push(v);
        }
        // Parents are climbed from every member of z; each variable is pushed at most once, so the
        // climb ends even when the graph has a directed cycle.
        while (!up.isEmpty()) {
            for (int parent : graph.getParents(up.pop())) {
                if (!opensCollider[parent]) {
                    opensCollider[parent] = true;
                    up.push(parent);
                }
            }
        }
        boolean[][] seen = new boolean[n][2];
        Deque<int[]> walk = new ArrayDeque<>();
        for (int next : graph.getAdjacent(x)) {
            // The second field is 1 when the edge has an arrowhead at next; for x -> m the walk
            // starts in state (m, 1).
            walk.push(new int[] {next, graph.markAt(x, next) == CausalGraph.ARROW ? 1 : 0});
        }
        while (!walk.isEmpty()) {
            int[] state = walk.pop();
            int node = state[0];
            if (seen[node][state[1]]) {
                continue;
            }
            seen[node][state[1]] = true;
            // A y adjacent to x is reached at once, so two adjacent variables are never separated,
            // whatever z holds.
            if (node == y) {
                return true;
            }
            for (int next : graph.getAdjacent(node)) {
                // Paths may not pass back through x, since every path starts there.
                if (next == x) {
                    continue;
                }
                // Example: x -> m <- y with z empty. The walk enters m in state 1, and the m-y
                // edge has an arrowhead at m, so m is a collider that opensCollider does not hold;
                // the step is refused and the result is separated, p 1.0. With z = {m} the step
                // passes and p is 0.0.
                boolean collider = state[1] == 1 && graph.markAt(next, node) == CausalGraph.ARROW;
                if (collider ? opensCollider[node] : !conditioned[node]) {
                    walk.push(new int[] {next, graph.markAt(node, next) == CausalGraph.ARROW ? 1 : 0});
                }
            }
        }
        return false;
    }

    /** Any level in (0, 1) reads the oracle's p-values alike; this is the usual one. */
    @Override
    public double getSignificanceLevel() {
        return 0.05;
    }

    @Override
    public int getVariableCount() {
        return graph.size();
    }

    @Override
    public List<String> getVariableNames() {
        return graph.getVariableNames();
    }
}

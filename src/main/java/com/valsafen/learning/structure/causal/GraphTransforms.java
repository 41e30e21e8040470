/*
 * Converts between DAGs and partially directed graphs. meekClosure orients undirected edges until
 * no rule fires, and both dagToCpdag and the knowledge step of cpdagToDag rely on it. cpdagToDag
 * copies the pattern, lets knowledge fix edge directions, and extends the rest by repeatedly
 * removing sinks. It then rejects the result if it has a collider the pattern lacks.
 * completeByName is the fallback for a pattern with no extension: it places links one by one in
 * name order, turning any that would break knowledge or close a cycle.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** Moves between DAGs and their equivalence classes: Meek closure, CPDAG of a DAG, DAG extension of a CPDAG. */
public final class GraphTransforms {

    private GraphTransforms() {
    }

    /**
     * Orients in place every undirected edge that Meek's rules R1–R4 force, until none applies,
     * and returns the same graph. Only tail-tail edges count as undirected.
     */
    public static CausalGraph meekClosure(CausalGraph g) {
        // A predicate that is always false means no unshielded triple is treated as ambiguous.
        return meekClosure(g, t -> false);
    }

    /**
     * As {@link #meekClosure(CausalGraph)}, but no rule reads an unshielded triple {end, middle, end}
     * the predicate calls ambiguous as a non-collider (conservative PC).
     */
    public static CausalGraph meekClosure(CausalGraph g, Predicate<int[]> ambiguous) {
        // Repeats full passes until one orients nothing. Each orientation removes an undirected
        // edge, so the number of passes is at most the number of undirected edges plus one.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int[] e : g.edgeList()) {
                // Re-reads the mark, because an edge oriented earlier in the same pass may appear
                // again or may already be directed.
                if (!g.isUndirected(e[0], e[1])) {
                    continue;
                }
                // The e[0] to e[1] direction is tried first, so if rules force both directions,
                // that one wins.
                if (forced(g, e[0], e[1], ambiguous)) {
                    g.addDirected(e[0], e[1]);
                    changed = true;
                } else if (forced(g, e[1], e[0], ambiguous)) {
                    g.addDirected(e[1], e[0]);
                    changed = true;
                }
            }
        }
        return g;
    }

    /** Whether a Meek rule orients the undirected edge a --- b as a --> b. */
    private static boolean forced(CausalGraph g, int a, int b, Predicate<int[]> ambiguous) {
        int n = g.size();
        for (int c = 0; c < n; c++) {
            // R1: c --> a --- b with c and b apart.
            if (c != b && g.isDirected(c, a) && !g.isAdjacent(c, b) && !ambiguous.test(new int[]{c, a, b})) {
                return true;
            }
            // R2: a --> c --> b.
            if (g.isDirected(a, c) && g.isDirected(c, b)) {
                return true;
            }
        }
        int[] intoB = g.getParents(b);
        for (int i = 0; i < intoB.length; i++) {
            int c = intoB[i];
            // R3: a --- c --> b and a --- d --> b with c and d apart.
            if (g.isUndirected(a, c)) {
                // Only pairs i < j are tried, so each unordered pair of b's parents is checked
                // once.
                for (int j = i + 1; j < intoB.length; j++) {
                    int d = intoB[j];
                    if (g.isUndirected(a, d) && !g.isAdjacent(c, d) && !ambiguous.test(new int[]{c, a, d})) {
                        return true;
                    }
                }
            }
            // R4: a --- d --> c --> b with a adjacent to c and d apart from b.
            if (g.isAdjacent(a, c)) {
                for (int d : g.getParents(c)) {
                    // Requires d to be undirected with a and a parent of c, with d not adjacent to
                    // b. a only needs to be adjacent to c, whatever the mark.
                    if (d != b && g.isUndirected(a, d) && !g.isAdjacent(d, b) && !ambiguous.test(new int[]{d, a, b})) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The CPDAG of a DAG: its skeleton with the unshielded colliders directed, closed under Meek's rules. */
    public static CausalGraph dagToCpdag(CausalGraph dag) {
        CausalGraph cpdag = new CausalGraph(dag.getVariableNames());
        for (int[] e : dag.edgeList()) {
            cpdag.addUndirected(e[0], e[1]);
        }
        // For each node, every pair of non-adjacent parents directs both edges into it. For
        // example, with x → z ← y and x, y apart, both edges are directed; a parent in several
        // such pairs is directed more than once, with the same result.
        for (int c = 0; c < dag.size(); c++) {
            int[] parents = dag.getParents(c);
            for (int i = 0; i < parents.length; i++) {
                for (int j = i + 1; j < parents.length; j++) {
                    if (!dag.isAdjacent(parents[i], parents[j])) {
                        cpdag.addDirected(parents[i], c);
                        cpdag.addDirected(parents[j], c);
                    }
                }
            }
        }
        return meekClosure(cpdag);
    }

    /** A DAG extending the pattern (no new unshielded collider, no cycle), or null where none exists. */
    public static CausalGraph cpdagToDag(CausalGraph pattern) {
        return cpdagToDag(pattern, null);
    }

    /**
     * A DAG extending the pattern, with no unshielded collider the pattern lacks, whose every
     * orientation of an open edge the knowledge allows, or null where no such extension exists. Edges the pattern already directs are kept as they
     * are; any edge that is not directed counts as open. Knowledge null means none.
     */
    public static CausalGraph cpdagToDag(CausalGraph pattern, Knowledge knowledge) {
        // Every edge not directed in the pattern, whatever its marks, is copied as undirected and
        // listed as open.
        CausalGraph w = new CausalGraph(pattern.getVariableNames());
        List<int[]> open = new ArrayList<>();
        for (int[] e : pattern.edgeList()) {
            if (pattern.isDirected(e[0], e[1])) {
                w.addDirected(e[0], e[1]);
            } else if (pattern.isDirected(e[1], e[0])) {
                w.addDirected(e[1], e[0]);
            } else {
                w.addUndirected(e[0], e[1]);
                open.add(e);
            }
        }
        if (knowledge != null) {
            // Orient what the knowledge settles and close under Meek's rules until nothing moves,
            // so every edge left open may go either way and the plain extension below is complete.
            boolean changed = true;
            while (changed) {
                changed = false;
                for (int[] e : w.edgeList()) {
                    if (!w.isUndirected(e[0], e[1])) {
                        continue;
                    }
                    // If only one direction is allowed, the edge is oriented that way; if neither
                    // is allowed, no extension can exist.
                    boolean forward = knowledge.isAllowed(e[0], e[1]);
                    boolean backward = knowledge.isAllowed(e[1], e[0]);
                    if (!forward && !backward) {
                        return null;
                    }
                    if (forward != backward) {
                        w.addDirected(forward ? e[0] : e[1], forward ? e[1] : e[0]);
                        changed = true;
                    }
                }
                if (changed) {
                    // Closure may orient edges that knowledge then rules on in the next pass, so
                    // the two steps alternate until neither moves anything.
                    meekClosure(w);
                }
            }
            // Meek's rules take no account of knowledge, so this check catches an open edge that
            // closure pushed into a forbidden direction.
            for (int[] e : open) {
                if (w.isDirected(e[0], e[1]) && !knowledge.isAllowed(e[0], e[1])
                        || w.isDirected(e[1], e[0]) && !knowledge.isAllowed(e[1], e[0])) {
                    return null;
                }
            }
        }
        CausalGraph dag = extend(w);
        // The sink-removal step checks only the working graph, so the result is also compared
        // against the pattern for new colliders.
        return dag == null || makesCollider(dag, pattern) ? null : dag;
    }

    /** True when the DAG has an unshielded collider with an edge the pattern left open. */
    private static boolean makesCollider(CausalGraph dag, CausalGraph pattern) {
        for (int z = 0; z < dag.size(); z++) {
            int[] parents = dag.getParents(z);
            for (int i = 0; i < parents.length; i++) {
                for (int j = i + 1; j < parents.length; j++) {
                    int x = parents[i];
                    int y = parents[j];
                    // A collider counts as new unless the pattern already directs both of its
                    // edges into z.
                    if (!dag.isAdjacent(x, y) && (!pattern.isDirected(x, z) || !pattern.isDirected(y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Dor and Tarsi's extension: repeatedly take a sink whose undirected neighbours are adjacent
     * to all its other neighbours, point its undirected edges into it and set it aside.
     */
    private static CausalGraph extend(CausalGraph w) {
        int n = w.size();
        CausalGraph dag = new CausalGraph(w.getVariableNames());
        // Only directed edges are copied now; each undirected edge is added when one of its ends
        // is taken as a sink.
        for (int[] e : w.edgeList()) {
            if (w.isDirected(e[0], e[1])) {
                dag.addDirected(e[0], e[1]);
            } else if (w.isDirected(e[1], e[0])) {
                dag.addDirected(e[1], e[0]);
            }
        }
        boolean[] alive = new boolean[n];
        java.util.Arrays.fill(alive, true);
        for (int step = 0; step < n; step++) {
            int sink = -1;
            // Takes the lowest-index removable node, so the result is deterministic.
            for (int x = 0; x < n && sink < 0; x++) {
                if (alive[x] && isRemovable(w, alive, x)) {
                    sink = x;
                }
            }
            if (sink < 0) {
                // No removable node among those left means the working graph has no acyclic
                // extension without new colliders.
                return null;
            }
            for (int y = 0; y < n; y++) {
                // Pointing every remaining undirected edge into the sink cannot close a cycle,
                // because the sink has no directed edge to any remaining node.
                if (alive[y] && w.isUndirected(y, sink)) {
                    dag.addDirected(y, sink);
                }
            }
            alive[sink] = false;
        }
        return dag;
    }

    /**
     * A node is removable when it has no directed edge to a remaining node, and each remaining
     * undirected neighbour y is adjacent to every other remaining neighbour of it. For example,
     * with x --- y and x --- z but y and z apart, x is not removable.
     */
    private static boolean isRemovable(CausalGraph w, boolean[] alive, int x) {
        int n = w.size();
        for (int y = 0; y < n; y++) {
            if (alive[y] && w.isDirected(x, y)) {
                return false;
            }
        }
        for (int y = 0; y < n; y++) {
            if (!alive[y] || !w.isUndirected(x, y)) {
                continue;
            }
            for (int z = 0; z < n; z++) {
                if (z != y && alive[z] && w.isAdjacent(x, z) && !w.isAdjacent(y, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {@link #completeByName(CausalGraph, Knowledge, List)} without reporting the links left out. */
    public static CausalGraph completeByName(CausalGraph graph, Knowledge knowledge) {
        return completeByName(graph, knowledge, new ArrayList<>());
    }

    /**
     * A DAG over the pattern's links for when it has no extension: the links the knowledge
     * requires go first, then directed links in their direction, then the rest from the name
     * that sorts first, each turned round where its direction is not allowed or closes a
     * cycle. A link with no direction left is not added and goes into {@code dropped}.
     */
    public static CausalGraph completeByName(CausalGraph graph, Knowledge knowledge, List<int[]> dropped) {
        // A null knowledge is replaced by one that allows and requires nothing.
        Knowledge k = knowledge != null ? knowledge : Knowledge.none(graph.size());
        CausalGraph dag = new CausalGraph(graph.getVariableNames());
        List<int[]> directed = new ArrayList<>();
        List<int[]> rest = new ArrayList<>();
        for (int[] e : graph.edgeList()) {
            if (k.isRequired(e[0], e[1]) || k.isRequired(e[1], e[0])) {
                // If both directions are required, e[0] is taken as the tail. A required link is
                // never turned round: it is dropped if it is forbidden or would close a cycle.
                int from = k.isRequired(e[0], e[1]) ? e[0] : e[1];
                place(dag, k, from, from == e[0] ? e[1] : e[0], false, dropped);
            } else if (graph.isDirected(e[0], e[1])) {
                directed.add(e);
            } else if (graph.isDirected(e[1], e[0])) {
                directed.add(new int[]{e[1], e[0]});
            } else {
                // On equal names, e[0] becomes the tail.
                int first = graph.getName(e[0]).compareTo(graph.getName(e[1])) <= 0 ? e[0] : e[1];
                rest.add(new int[]{first, first == e[0] ? e[1] : e[0]});
            }
        }
        // Sorting by tail name and then head name makes the placement order depend on names rather
        // than on indices.
        Comparator<int[]> byName = Comparator.<int[], String>comparing(e -> graph.getName(e[0]))
                .thenComparing(e -> graph.getName(e[1]));
        directed.sort(byName);
        rest.sort(byName);
        for (int[] e : directed) {
            place(dag, k, e[0], e[1], true, dropped);
        }
        for (int[] e : rest) {
            place(dag, k, e[0], e[1], true, dropped);
        }
        return dag;
    }

    private static void place(CausalGraph dag, Knowledge k, int from, int to, boolean mayTurn, List<int[]> dropped) {
        if (k.isAllowed(from, to) && !dag.wouldCreateCycle(from, to)) {
            dag.addDirected(from, to);
        } else if (mayTurn && k.isAllowed(to, from) && !dag.wouldCreateCycle(to, from)) {
            dag.addDirected(to, from);
        } else {
            // Dropped links are reported as an index pair, smaller index first, whatever direction
            // was tried.
            dropped.add(new int[]{Math.min(from, to), Math.max(from, to)});
        }
    }
}

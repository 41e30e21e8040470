/*
 * search() completes the starting graph into a CPDAG, then edits that one graph in place. The
 * forward phase and then the backward phase each rescan every ordered pair and candidate set, and
 * score each operator as the difference of two local scores of its target. Each applies only the
 * best operator to a copy, re-completes the copy and writes it back with copyInto, stopping when
 * no gain exceeds EPSILON. Completion runs Dor and Tarsi's extension, rebuilds the class and
 * applies knowledge orientations. With a CachedScore, adjacency reads, node visits and edge edits
 * are reported to it as work.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Greedy Equivalence Search: a forward phase that inserts edges into the equivalence class
 * (CPDAG) while the score improves, then a backward phase that deletes them while it improves
 * (Chickering, 2002). Each step applies the single best Insert or Delete operator and re-completes
 * the result into a CPDAG, with knowledge orientations applied. The forward phase starts from the
 * given initial graph, or else from the knowledge's seeded edges; only allowed edges are inserted,
 * and protected ones are never deleted.
 *
 * <p>The result is a CPDAG, with any score: choosing a member of the class is left to the caller.</p>
 */
public class GesSearch {

    /**
     * A move must gain more than this to be applied, so gains lost in rounding noise end a phase
     * instead of keeping it going.
     */
    private static final double EPSILON = 1e-9;

    private final Score score;
    private final Knowledge knowledge;
    /**
     * Taken from the score once; every loop runs over indices 0 to variableCount - 1, so graphs
     * given to the search must use the same indexing.
     */
    private final int variableCount;

    private CausalGraph initialGraph;
    private int maxInDegree = Integer.MAX_VALUE;
    private boolean faithfulnessAssumed = false;
    private boolean symmetricFirstStep = false;
    private CliqueCostGuard cliqueCostGuard;

    /** Creates a search over the score's variables under the given knowledge. */
    public GesSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
    }

    /** Starts the forward phase from this graph (a DAG or a CPDAG) rather than the empty one. */
    public GesSearch withInitialGraph(CausalGraph initialGraph) {
        this.initialGraph = initialGraph;
        return this;
    }

    /** Maximum number of parents per variable; below 1 means no limit. */
    public GesSearch withMaxInDegree(int maxInDegree) {
        this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
        return this;
    }

    /**
     * Whether pairs the first step finds without an effect edge (no real score gain from either
     * one as the other's only parent) are never joined, as faithfulness implies. Defaults off.
     */
    public GesSearch withFaithfulnessAssumed(boolean faithfulnessAssumed) {
        this.faithfulnessAssumed = faithfulnessAssumed;
        return this;
    }

    /**
     * Whether the first step, from a graph without edges, scores each pair in both directions
     * rather than only from the lower-indexed variable to the higher (where knowledge allows that
     * direction). Only matters for a score that is not score-equivalent. Defaults off.
     */
    public GesSearch withSymmetricFirstStep(boolean symmetricFirstStep) {
        this.symmetricFirstStep = symmetricFirstStep;
        return this;
    }

    /** Refuses any insertion whose resulting class is outside the guard's clique-cost budget. */
    public GesSearch withCliqueCostGuard(CliqueCostGuard cliqueCostGuard) {
        this.cliqueCostGuard = cliqueCostGuard;
        return this;
    }

    /** Runs both phases and returns the learned class. */
    public CausalGraph search() {
        CausalGraph graph;
        if (initialGraph != null) {
            // Knowledge seeds are added only when no initial graph is given; complete builds its
            // result from copies, so the forward and backward phases edit that result, not the
            // caller's graph.
            graph = complete(initialGraph);
        } else {
            CausalGraph seeded = new CausalGraph(score.getVariableNames());
            knowledge.seedAll(seeded);
            graph = complete(seeded);
        }
        forwardEquivalenceSearch(graph);
        backwardEquivalenceSearch(graph);
        KnowledgeFinalisation.applyKnowledgeOrientations(graph, knowledge);
        return graph;
    }

    /** The forward phase on a CPDAG, in place: best Insert operators while the score improves. */
    void forwardEquivalenceSearch(CausalGraph graph) {
        // Computed once per phase from single-parent scores, so the faithfulness filter does not
        // change as the graph grows.
        boolean[][] effect = faithfulnessAssumed ? effectEdges() : null;
        // Inserts the guard refused, as {x, y, T...}, kept until the graph next changes.
        List<int[]> refused = new ArrayList<>();
        while (true) {
            SearchStop.ifInterrupted("GES");
            // The first step is the one taken with no edges at all, which a seeded or initial
            // graph may never have.
            boolean firstStep = graph.getEdgeCount() == 0;
            double bestGain = EPSILON;
            int bestX = -1, bestY = -1;
            int[] bestT = null;
            for (int y = 0; y < variableCount; y++) {
                int[] neighbours = neighbours(graph, y);
                int[] parents = graph.getParents(y);
                for (int x = 0; x < variableCount; x++) {
                    // Skips x --> y when x is the higher index on an edgeless graph, because y -->
                    // x gives the same class and is scored when the loops reach that pair. It is
                    // kept when knowledge forbids y --> x, as this direction is then the pair's
                    // only chance.
                    if (x == y || graph.isAdjacent(x, y) || !knowledge.isAllowed(x, y)
                            || (effect != null && !effect[x][y])
                            || (firstStep && x > y && !symmetricFirstStep && knowledge.isAllowed(y, x))) {
                        continue;
                    }
                    // NA is y's undirected neighbours adjacent to x; Insert needs NA ∪ T to be a
                    // clique, so if NA alone is not one, no T can help.
                    int[] na = adjacentTo(graph, neighbours, x, true);
                    if (!isClique(graph, na)) {
                        continue;
                    }
                    // T is drawn from y's neighbours not adjacent to x; with NA as the base,
                    // cliqueExtensions returns every such T, the empty one included, that keeps NA
                    // ∪ T a clique.
                    int[] t0 = adjacentTo(graph, neighbours, x, false);
                    List<int[]> subsets = new ArrayList<>();
                    cliqueExtensions(graph, na, t0, 0, new int[0], subsets);
                    for (int[] t : subsets) {
                        // The gain compares y's score with and without x over NA ∪ T ∪ Pa(y). For
                        // example, NA = {2}, T = {5} and parents {1} score y over {1, 2, 5} plus x
                        // against {1, 2, 5} alone.
                        int[] conditioning = union(union(na, t), parents);
                        work(CachedScore.ADJACENCY_READS, conditioning.length + 1);
                        // In the resulting DAG y's parents are the conditioning set plus x, hence
                        // the + 1; the work is counted before this check, so skipped candidates
                        // count too.
                        if (conditioning.length + 1 > maxInDegree || !allAllowed(t, y)) {
                            continue;
                        }
                        double gain = score.localScore(y, union(conditioning, new int[]{x}))
                                - score.localScore(y, conditioning);
                        // Validity is checked only for a candidate that would win.
                        if (gain > bestGain && !semiDirectedPath(graph, y, x, union(na, t))
                                && !isRefused(refused, x, y, t)) {
                            // Reached only when the insert gains the most so far, no semi-directed
                            // path from y to x avoids NA ∪ T (the validity rule for Insert), and
                            // the guard has not refused it.
                            bestGain = gain;
                            bestX = x;
                            bestY = y;
                            bestT = t;
                        }
                    }
                }
            }
            if (bestX < 0) {
                return;
            }
            // The Insert adds x --> y and t --> y for each t in T on a copy; completion then sets
            // the rest of the class's orientations.
            CausalGraph trial = new CausalGraph(graph);
            trial.addDirected(bestX, bestY);
            for (int t : bestT) {
                trial.addDirected(t, bestY);
            }
            trial = complete(trial);
            // A refused insert is remembered and the scan rerun, so the next-best candidate can
            // win; if every improving insert is refused, bestX stays -1 and the phase ends.
            if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled() && !cliqueCostGuard.isWithinBudget(trial)) {
                int[] key = new int[bestT.length + 2];
                key[0] = bestX;
                key[1] = bestY;
                System.arraycopy(bestT, 0, key, 2, bestT.length);
                refused.add(key);
                continue;
            }
            // Any change to the graph changes which classes the inserts lead to, so earlier
            // refusals no longer hold.
            refused.clear();
            // Written back into the caller's graph object rather than replacing it, since the
            // phases work in place.
            copyInto(trial, graph);
        }
    }

    /**
     * The backward phase on a CPDAG (or a DAG), in place: best Delete operators while the score
     * improves. Knowledge-protected edges are never deleted.
     */
    public void backwardEquivalenceSearch(CausalGraph graph) {
        while (true) {
            SearchStop.ifInterrupted("GES");
            double bestGain = EPSILON;
            int bestX = -1, bestY = -1;
            int[] bestH = null;
            for (int y = 0; y < variableCount; y++) {
                int[] neighbours = neighbours(graph, y);
                int[] parents = graph.getParents(y);
                for (int x : graph.getAdjacent(y)) {
                    // Only x --> y and x --- y are deleted from y's side; an undirected edge is
                    // also met from x's side as (y, x), and y --> x is met when the loop reaches
                    // x.
                    if (!(graph.isDirected(x, y) || graph.isUndirected(x, y))
                            || knowledge.isProtected(x, y) || knowledge.isProtected(y, x)) {
                        continue;
                    }
                    int[] na = adjacentTo(graph, neighbours, x, true);
                    // Delete(x, y, H) needs NA \ H to be a clique; each such clique C gives H = NA \ C.
                    List<int[]> cliques = new ArrayList<>();
                    cliqueExtensions(graph, new int[0], na, 0, new int[0], cliques);
                    for (int[] c : cliques) {
                        // With NA of size k this tries up to 2^k sets; the empty C gives H = NA.
                        int[] h = difference(na, c);
                        if (!deletionOrientationsAllowed(graph, x, y, h)) {
                            continue;
                        }
                        // Pa(y) may contain x, so x is removed; the gain is y's score over (C ∪
                        // Pa(y)) minus x, against the same set with x.
                        int[] without = difference(union(c, parents), new int[]{x});
                        work(CachedScore.ADJACENCY_READS, without.length + 1);
                        double gain = score.localScore(y, without)
                                - score.localScore(y, union(without, new int[]{x}));
                        if (gain > bestGain) {
                            bestGain = gain;
                            bestX = x;
                            bestY = y;
                            bestH = h;
                        }
                    }
                }
            }
            if (bestX < 0) {
                return;
            }
            CausalGraph next = new CausalGraph(graph);
            // Delete removes the x-y edge and, for each h in H, turns the undirected y --- h into
            // y --> h, and x --- h, where present, into x --> h.
            next.removeEdge(bestX, bestY);
            for (int h : bestH) {
                next.addDirected(bestY, h);
                if (next.isUndirected(bestX, h)) {
                    next.addDirected(bestX, h);
                }
            }
            copyInto(complete(next), graph);
        }
    }

    /**
     * GES's backward phase read on a DAG, in place: repeatedly removes the edge whose removal most
     * improves its child's local score, keeping the graph a DAG. Protected edges stay.
     */
    public void backwardSearchOnDag(CausalGraph dag) {
        while (true) {
            SearchStop.ifInterrupted("GES");
            double bestGain = EPSILON;
            int bestFrom = -1, bestTo = -1;
            for (int to = 0; to < variableCount; to++) {
                int[] parents = dag.getParents(to);
                // Only one edge goes per round, so each child's score with its current parents is
                // the baseline for dropping one parent at a time.
                double current = score.localScore(to, parents);
                for (int from : parents) {
                    if (knowledge.isProtected(from, to) || knowledge.isProtected(to, from)) {
                        continue;
                    }
                    double gain = score.localScore(to, difference(parents, new int[]{from})) - current;
                    if (gain > bestGain) {
                        bestGain = gain;
                        bestFrom = from;
                        bestTo = to;
                    }
                }
            }
            if (bestFrom < 0) {
                return;
            }
            // Removing an edge cannot create a cycle, so the graph stays a DAG without any
            // re-completion.
            dag.removeEdge(bestFrom, bestTo);
            work(CachedScore.EDGE_EDITS, 1);
        }
    }

    /** The sorted, duplicate-free union of two variable sets. */
    public static int[] union(int[] a, int[] b) {
        int[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        // Example: union([3, 1], [1, 2]) is [1, 2, 3].
        return Arrays.stream(all).sorted().distinct().toArray();
    }

    /** The sorted, duplicate-free members of {@code a} that are not in {@code b}. */
    public static int[] difference(int[] a, int[] b) {
        // Duplicates within a are dropped too: difference([4, 2, 2], [4]) is [2].
        return Arrays.stream(a).filter(v -> !contains(b, v)).sorted().distinct().toArray();
    }

    /** For each ordered pair, whether either variable as the other's only parent is a real effect. */
    private boolean[][] effectEdges() {
        boolean[][] effect = new boolean[variableCount][variableCount];
        for (int x = 0; x < variableCount; x++) {
            for (int y = x + 1; y < variableCount; y++) {
                // The gain for y from having the lower-indexed x as its only parent; with the
                // symmetric first step the reverse direction counts too, and the larger gain
                // decides.
                double bump = score.localScore(y, new int[]{x}) - score.localScore(y, new int[0]);
                if (symmetricFirstStep) {
                    bump = Math.max(bump, score.localScore(x, new int[]{y}) - score.localScore(x, new int[0]));
                }
                // Filled for both orders so the forward phase can read effect[x][y] for either
                // direction.
                effect[x][y] = effect[y][x] = score.isEffectEdge(bump);
            }
        }
        return effect;
    }

    /** Whether Delete's new orientations (y --> h, and x --> h where x --- h) are all allowed. */
    private boolean deletionOrientationsAllowed(CausalGraph graph, int x, int y, int[] h) {
        for (int v : h) {
            // Every h comes from y's undirected neighbours, so y --- h is always oriented out of
            // y; x --- h is checked only where that edge exists.
            if (!knowledge.isAllowed(y, v) || (graph.isUndirected(x, v) && !knowledge.isAllowed(x, v))) {
                return false;
            }
        }
        return true;
    }

    private boolean allAllowed(int[] from, int to) {
        for (int v : from) {
            if (!knowledge.isAllowed(v, to)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRefused(List<int[]> refused, int x, int y, int[] t) {
        for (int[] key : refused) {
            // T must match in order, which holds because cliqueExtensions lists each set in pool
            // order and the graph has not changed since the refusal.
            if (key[0] == x && key[1] == y && Arrays.equals(Arrays.copyOfRange(key, 2, key.length), t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every set {@code base ∪ S}, S a subset of {@code pool} from {@code start} on, that
     * is a clique, as the sets S; {@code base} must itself be a clique.
     */
    private static void cliqueExtensions(CausalGraph graph, int[] base, int[] pool, int start, int[] chosen,
            List<int[]> out) {
        // Adds the current set first, so the empty set is always included; each recursion takes
        // only later pool entries, so no set appears twice. Example: pool [a, b], with a and b
        // adjacent to each other and to the base, yields [], [a], [a, b], [b].
        out.add(chosen);
        for (int i = start; i < pool.length; i++) {
            int v = pool[i];
            if (adjacentToAll(graph, v, base) && adjacentToAll(graph, v, chosen)) {
                int[] next = Arrays.copyOf(chosen, chosen.length + 1);
                next[chosen.length] = v;
                cliqueExtensions(graph, base, pool, i + 1, next, out);
            }
        }
    }

    private static boolean adjacentToAll(CausalGraph graph, int v, int[] others) {
        for (int o : others) {
            if (!graph.isAdjacent(v, o)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isClique(CausalGraph graph, int[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                if (!graph.isAdjacent(nodes[i], nodes[j])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The variables joined to v by an undirected edge. */
    private static int[] neighbours(CausalGraph graph, int v) {
        return Arrays.stream(graph.getAdjacent(v)).filter(w -> graph.isUndirected(v, w)).toArray();
    }

    /** The given neighbours that are (or, with {@code adjacent} false, are not) adjacent to x. */
    private static int[] adjacentTo(CausalGraph graph, int[] neighbours, int x, boolean adjacent) {
        return Arrays.stream(neighbours).filter(w -> w != x && graph.isAdjacent(w, x) == adjacent).toArray();
    }

    /** Whether a semi-directed path leads from {@code from} to {@code to} avoiding the blocked nodes. */
    private boolean semiDirectedPath(CausalGraph graph, int from, int to, int[] blocked) {
        boolean[] seen = new boolean[graph.size()];
        for (int b : blocked) {
            // Blocked nodes start as seen, so the search never passes through them.
            seen[b] = true;
        }
        Deque<Integer> queue = new ArrayDeque<>();
        queue.add(from);
        seen[from] = true;
        while (!queue.isEmpty()) {
            int v = queue.poll();
            work(CachedScore.NODE_VISITS, 1);
            for (int w : graph.getAdjacent(v)) {
                // A semi-directed path may follow v --> w or v --- w, but never an edge pointing
                // into v.
                if (graph.isDirected(v, w) || graph.isUndirected(v, w)) {
                    if (w == to) {
                        return true;
                    }
                    if (!seen[w]) {
                        seen[w] = true;
                        queue.add(w);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Re-completes a PDAG into the CPDAG of its DAG extensions, with knowledge orientations
     * applied; a PDAG without an extension is returned as it is.
     */
    private CausalGraph complete(CausalGraph pdag) {
        CausalGraph dag = extend(pdag);
        if (dag == null) {
            // Returned as a copy, so the phases never share the graph they pass in.
            return new CausalGraph(pdag);
        }
        // Rebuilding the class visits every variable and rewrites every edge.
        work(CachedScore.NODE_VISITS, pdag.size());
        work(CachedScore.EDGE_EDITS, pdag.getEdgeCount());
        CausalGraph cpdag = GraphTransforms.dagToCpdag(dag);
        KnowledgeFinalisation.applyKnowledgeOrientations(cpdag, knowledge);
        return cpdag;
    }

    /**
     * A DAG extension of a PDAG by Dor and Tarsi's method: repeatedly take a sink whose undirected
     * neighbours are adjacent to all its other neighbours, and orient its undirected edges into
     * it. Null when no extension exists.
     */
    static CausalGraph extend(CausalGraph pdag) {
        CausalGraph work = new CausalGraph(pdag);
        CausalGraph dag = new CausalGraph(pdag);
        boolean[] removed = new boolean[pdag.size()];
        // Each round removes one node, so all n rounds must find a sink for an extension to exist.
        for (int left = pdag.size(); left > 0; left--) {
            int sink = -1;
            for (int x = 0; x < pdag.size() && sink < 0; x++) {
                // The lowest-index qualifying node is taken: not yet removed, no children in the
                // working copy, and its undirected neighbours adjacent to all its other adjacents.
                if (!removed[x] && work.getChildren(x).length == 0 && neighboursFormClique(work, x)) {
                    sink = x;
                }
            }
            if (sink < 0) {
                return null;
            }
            for (int y : work.getAdjacent(sink)) {
                if (work.isUndirected(y, sink)) {
                    // Undirected edges are oriented into the sink in the output; every edge of the
                    // sink is then dropped from the working copy so the next round sees only the
                    // rest of the graph.
                    dag.addDirected(y, sink);
                }
                work.removeEdge(y, sink);
            }
            removed[sink] = true;
        }
        return dag;
    }

    /** Whether every undirected neighbour of x is adjacent to all of x's other adjacents. */
    private static boolean neighboursFormClique(CausalGraph graph, int x) {
        int[] adjacent = graph.getAdjacent(x);
        for (int y : adjacent) {
            if (graph.isUndirected(x, y)) {
                for (int z : adjacent) {
                    if (z != y && !graph.isAdjacent(y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Replaces every edge of {@code target} with those of {@code source}. */
    static void copyInto(CausalGraph source, CausalGraph target) {
        // All of target's edges are removed before source's are written, so edges absent from
        // source do not survive; each edge keeps source's two end marks.
        for (int[] e : target.edgeList()) {
            target.removeEdge(e[0], e[1]);
        }
        for (int[] e : source.edgeList()) {
            target.setEdge(e[0], e[1], source.markAt(e[1], e[0]), source.markAt(e[0], e[1]));
        }
    }

    /** Records graph work on a cached score, for the search's counted run time. */
    private void work(int kind, long units) {
        // Other scores take no count, so the work calls cost nothing for them.
        if (score instanceof CachedScore) {
            ((CachedScore) score).countGraphWork(kind, units);
        }
    }

    private static boolean contains(int[] set, int v) {
        for (int s : set) {
            if (s == v) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "GesSearch(" + variableCount + " variables, " + score + ")";
    }
}

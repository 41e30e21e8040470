/*
 * Learns a graph by hill-climbing over variable orders. For any order, each variable's parents are
 * picked from its predecessors by that variable's grow-shrink tree, and the order's score is the
 * sum of local scores. Each restart builds a starting order that respects required edges and
 * tiers, then climbs: tuckSearch tries moving a child with its ancestors ahead of a parent,
 * recursing through moves that keep the score until one improves it. The best order's DAG then
 * gets required adjacencies, is turned into a CPDAG when the score is score-equivalent, gets
 * knowledge orientations, and may be trimmed to a budget.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

/**
 * GRaSP, the greedy relaxation of the sparsest permutation (Lam, Andrews and Ramsey, 2022): a
 * search over variable orderings, each inducing a DAG whose parents are chosen among
 * predecessors by grow-shrink trees, moved by "tucks" along the DAG's edges. A depth-first
 * search follows score-preserving tucks (any edge at the first level, covered edges deeper) until
 * one strictly improves the score, and stops when none does.
 *
 * <p>With a score-equivalent score the result is a CPDAG, otherwise a DAG.</p>
 */
public class GraspSearch {

    /**
     * Score tolerance, so rounding noise neither counts as an improvement nor rules out a tie.
     */
    private static final double EPSILON = 1e-9;
    /** How many tucks deep the depth-first search follows score-preserving tucks. */
    private static final int DEPTH = 3;
    /** Deepest level at which an uncovered edge may be tucked. */
    private static final int UNCOVERED_DEPTH = 1;

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;
    /**
     * Passed to each grow-shrink tree as the cap on parent count.
     */
    private int maxInDegree = Integer.MAX_VALUE;
    private int restarts = 1;
    private CliqueCostGuard cliqueCostGuard;
    private GrowShrinkTree[] trees;
    /**
     * Drives both restart shuffles and edge shuffles; it is reseeded on every search call.
     */
    private Random random;

    /** Creates a search over the score's variables under the given knowledge. */
    public GraspSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
    }

    /** Maximum number of parents per variable; below 1 means no limit. */
    public GraspSearch withMaxInDegree(int maxInDegree) {
        this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
        return this;
    }

    /**
     * Number of starting orderings (minimum 1): the first is the tier-sorted identity order, later
     * ones break ties among same-tier variables by a fixed-seed shuffle. The best result is kept.
     */
    public GraspSearch withRestarts(int restarts) {
        this.restarts = Math.max(1, restarts);
        return this;
    }

    /** Drops the weakest edges after the search until the graph fits the guard's budget. */
    public GraspSearch withCliqueCostGuard(CliqueCostGuard cliqueCostGuard) {
        this.cliqueCostGuard = cliqueCostGuard;
        return this;
    }

    /** Runs the search and returns the learned graph. */
    public CausalGraph search() {
        trees = new GrowShrinkTree[variableCount];
        for (int v = 0; v < variableCount; v++) {
            trees[v] = new GrowShrinkTree(score, knowledge, v, maxInDegree);
        }
        // A fixed seed makes repeated searches on the same score return the same graph.
        random = new Random(0L);
        int[] bestOrder = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int attempt = 0; attempt < restarts; attempt++) {
            int[] rank = new int[variableCount];
            for (int v = 0; v < variableCount; v++) {
                rank[v] = v;
            }
            if (attempt > 0) {
                // A Fisher-Yates shuffle of ranks; the ranks only break ties within a tier in
                // initialOrder.
                for (int i = variableCount - 1; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    int t = rank[i];
                    rank[i] = rank[j];
                    rank[j] = t;
                }
            }
            int[] order = climb(initialOrder(rank));
            double s = scoreOrder(order);
            // Strict comparison, so on a tie the earlier attempt's order is kept.
            if (s > bestScore) {
                bestScore = s;
                bestOrder = order;
            }
        }
        CausalGraph graph = new CausalGraph(score.getVariableNames());
        int[][] parents = parentsOf(bestOrder);
        for (int v = 0; v < variableCount; v++) {
            for (int p : parents[v]) {
                graph.addDirected(p, v);
            }
        }
        KnowledgeFinalisation.addRequiredAdjacencies(graph, knowledge, bestOrder);
        if (score.isScoreEquivalent()) {
            graph = GraphTransforms.dagToCpdag(graph);
        }
        // Applied after the CPDAG step so the conversion cannot undo knowledge orientations.
        KnowledgeFinalisation.applyKnowledgeOrientations(graph, knowledge);
        if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled()) {
            trimToBudget(graph);
        }
        return graph;
    }

    /** Repeats the depth-first tuck search from the current order until it finds no improvement. */
    private int[] climb(int[] order) {
        // Each round raises the score by more than EPSILON, so the climb cannot revisit an order
        // and ends.
        while (true) {
            int[] better = tuckSearch(order, scoreOrder(order), 1, new HashSet<>());
            if (better == null) {
                return order;
            }
            order = better;
        }
    }

    /**
     * Tries a tuck along each edge of the order's DAG, in random order: returns the first order
     * scoring above {@code target}, and recurses (up to {@link #DEPTH}) into tucks that keep the
     * score, never tucking the same pair twice on one path. Null when nothing improves.
     */
    private int[] tuckSearch(int[] order, double target, int depth, Set<Long> tucked) {
        SearchStop.ifInterrupted("GRaSP");
        int[][] parents = parentsOf(order);
        List<int[]> edges = new ArrayList<>();
        for (int x = 0; x < variableCount; x++) {
            for (int y : parents[x]) {
                // Stored as {parent, child}.
                edges.add(new int[]{y, x});
            }
        }
        Collections.shuffle(edges, random);
        for (int[] edge : edges) {
            int y = edge[0], x = edge[1];
            // The edge is covered when x's parents are exactly y's parents plus y, compared
            // element by element.
            boolean covered = Arrays.equals(parents[x], GesSearch.union(parents[y], new int[]{y}));
            // A key for the unordered pair, kept in a long so large variable counts cannot
            // overflow. For example, with 10 variables, pair (7, 3) gives 3 × 10 + 7 = 37.
            long pair = (long) Math.min(x, y) * variableCount + Math.max(x, y);
            // Any edge may be tucked at the first level; deeper levels take only covered edges,
            // and never a pair already tucked on this path.
            if ((!covered && depth > UNCOVERED_DEPTH) || tucked.contains(pair)) {
                continue;
            }
            int[] candidate = tuck(order, parents, x, y);
            if (!knowledge.respectsTiers(candidate) || !respectsRequiredEdges(candidate)) {
                continue;
            }
            double s = scoreOrder(candidate);
            if (s > target + EPSILON) {
                return candidate;
            }
            // The target stays at the starting score, so a deeper level must beat the original
            // order, not the intermediate one.
            if (s > target - EPSILON && depth < DEPTH) {
                tucked.add(pair);
                int[] deeper = tuckSearch(candidate, target, depth + 1, tucked);
                // Removed on the way back so sibling branches may tuck the same pair.
                tucked.remove(pair);
                if (deeper != null) {
                    return deeper;
                }
            }
        }
        return null;
    }

    /**
     * Moves x, with its ancestors lying between y and x, to just before its parent y, keeping
     * their relative order; everything else keeps its place.
     */
    private static int[] tuck(int[] order, int[][] parents, int x, int y) {
        int i = indexOf(order, y), j = indexOf(order, x);
        boolean[] moved = new boolean[order.length];
        moved[x] = true;
        // Walks back from x toward y, marking the parents of each marked node that lie after y. y
        // itself is never marked. Parents always precede their child, so every mark falls inside
        // the segment.
        for (int k = j; k > i; k--) {
            if (moved[order[k]]) {
                for (int p : parents[order[k]]) {
                    if (indexOf(order, p) > i) {
                        moved[p] = true;
                    }
                }
            }
        }
        int[] result = order.clone();
        int out = i;
        // Rebuilds the segment from y to x with marked nodes first and the rest after. For
        // example, [y, a, x] with a a parent of x becomes [a, x, y].
        for (int k = i; k <= j; k++) {
            if (moved[order[k]]) {
                result[out++] = order[k];
            }
        }
        for (int k = i; k <= j; k++) {
            if (!moved[order[k]]) {
                result[out++] = order[k];
            }
        }
        return result;
    }

    /** Each variable's parents chosen among its predecessors in the order. */
    private int[][] parentsOf(int[] order) {
        int[][] parents = new int[variableCount][];
        boolean[] before = new boolean[variableCount];
        for (int v : order) {
            // Each tree sees only the variables placed before v, so parents always precede their
            // child in the order.
            parents[v] = trees[v].parents(before);
            before[v] = true;
        }
        return parents;
    }

    private double scoreOrder(int[] order) {
        int[][] parents = parentsOf(order);
        double total = 0;
        for (int v = 0; v < variableCount; v++) {
            total += score.localScore(v, parents[v]);
        }
        return total;
    }

    /** A topological order of the required edges, ties broken by tier and then by rank. */
    private int[] initialOrder(int[] rank) {
        // Kahn's topological sort over required edges, with the queue ordered by tier and then by
        // rank.
        int[] indegree = new int[variableCount];
        for (int[] edge : knowledge.getRequiredEdges()) {
            indegree[edge[1]]++;
        }
        PriorityQueue<Integer> ready = new PriorityQueue<>((a, b) -> knowledge.getTier(a) != knowledge.getTier(b)
                ? Integer.compare(knowledge.getTier(a), knowledge.getTier(b)) : Integer.compare(rank[a], rank[b]));
        for (int v = 0; v < variableCount; v++) {
            if (indegree[v] == 0) {
                ready.add(v);
            }
        }
        int[] order = new int[variableCount];
        boolean[] placed = new boolean[variableCount];
        int filled = 0;
        while (filled < variableCount) {
            if (ready.isEmpty()) {
                // A cycle of required edges: the rest follow in tier and rank order.
                for (int v = 0; v < variableCount; v++) {
                    if (!placed[v]) {
                        ready.add(v);
                    }
                }
            }
            int v = ready.poll();
            if (placed[v]) {
                continue;
            }
            placed[v] = true;
            order[filled++] = v;
            for (int[] edge : knowledge.getRequiredEdges()) {
                if (edge[0] == v && --indegree[edge[1]] == 0 && !placed[edge[1]]) {
                    ready.add(edge[1]);
                }
            }
        }
        return order;
    }

    /**
     * True when each required edge's tail comes before its head in the order.
     */
    private boolean respectsRequiredEdges(int[] order) {
        int[] position = new int[variableCount];
        for (int i = 0; i < order.length; i++) {
            position[order[i]] = i;
        }
        for (int[] edge : knowledge.getRequiredEdges()) {
            if (position[edge[0]] > position[edge[1]]) {
                return false;
            }
        }
        return true;
    }

    /** Removes, while the graph is over budget, the unprotected edge whose loss costs least score. */
    private void trimToBudget(CausalGraph graph) {
        while (!cliqueCostGuard.isWithinBudget(graph) && graph.getEdgeCount() > 0) {
            double bestLoss = Double.MAX_VALUE;
            int bestFrom = -1, bestTo = -1;
            for (int[] edge : graph.edgeList()) {
                if (knowledge.isProtected(edge[0], edge[1]) || knowledge.isProtected(edge[1], edge[0])) {
                    continue;
                }
                // The tail is edge[1] only when the edge is directed from edge[1]; otherwise,
                // including for undirected edges, edge[0] is taken.
                int from = graph.isDirected(edge[1], edge[0]) ? edge[1] : edge[0];
                int to = from == edge[0] ? edge[1] : edge[0];
                // Read with from as a parent, so an undirected edge is costed like a directed one.
                int[] parents = graph.getParents(to);
                // Using union and difference gives the score with and without from as a parent,
                // whether or not from is already among to's parents.
                double loss = score.localScore(to, GesSearch.union(parents, new int[]{from}))
                        - score.localScore(to, GesSearch.difference(parents, new int[]{from}));
                if (loss < bestLoss) {
                    bestLoss = loss;
                    bestFrom = from;
                    bestTo = to;
                }
            }
            // Every remaining edge is protected, so trimming stops even though the graph is still
            // over budget.
            if (bestFrom < 0) {
                return;
            }
            graph.removeEdge(bestFrom, bestTo);
        }
    }

    private static int indexOf(int[] order, int v) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == v) {
                return i;
            }
        }
        // -1 when v does not occur in the order.
        return -1;
    }

    @Override
    public String toString() {
        return "GraspSearch(" + variableCount + " variables, " + score + ")";
    }
}

/*
 * Learns a DAG by repeated single-edge moves. search sets the candidate matrix and the variable
 * order, seeds a graph from knowledge, runs climb, then converts to a CPDAG for a score-equivalent
 * score and applies knowledge orientations. Each climb round lists every legal move from freshly
 * computed local scores and reachability, picks the largest gain, checks the clique-cost guard on
 * a copy, and applies the move in place. candidate and order must be set by search before climb or
 * moves run. Several methods are package-visible and non-final, so a subclass can replace the
 * candidate set or drive the climb.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * Greedy hill climbing over DAGs: each step applies the single edge addition, removal or reversal
 * that most improves the score, until none does. Moves respect knowledge (forbidden and required
 * edges, tiers), the in-degree cap and acyclicity; the clique-cost guard refuses an adding or
 * reversing move whose graph would be over budget, and a refused move stays refused.
 *
 * <p>The stable variant (Kitson and Constantinou) visits variables in an order read from the data
 * rather than the column order, so equal-scoring moves, such as the two directions of a new edge
 * under a score-equivalent score, are settled the same way whatever the columns' order: by
 * increasing entropy in the categorical data, or by decreasing empty-family score without it,
 * with names breaking ties.</p>
 *
 * <p>With a score-equivalent score the result is the DAG's CPDAG, otherwise the DAG.</p>
 */
public class HillClimbSearch {

    /**
     * A move's gain must exceed this to count, and a later move must beat the current best by more
     * than it to replace that best.
     */
    static final double EPSILON = 1e-9;
    /**
     * These move type codes are stored in Move.type and in the top bits of Move.key.
     */
    static final int ADD = 0;
    static final int REMOVE = 1;
    static final int REVERSE = 2;

    final Score score;
    final Knowledge knowledge;
    final int variableCount;
    int maxInDegree = Integer.MAX_VALUE;
    CliqueCostGuard cliqueCostGuard;
    private boolean stable;
    private DiscreteDataset categoricalData;
    /** candidate[p][c]: whether p may become a parent of c (all true unless a subclass narrows it). */
    boolean[][] candidate;
    /** The order in which moves are listed, and so the order that settles ties. */
    private int[] order;

    /** Creates a search over the score's variables under the given knowledge. */
    public HillClimbSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
    }

    /** Whether to run the stable variant (see the class doc). Defaults off. */
    public HillClimbSearch withStable(boolean stable) {
        this.stable = stable;
        return this;
    }

    /** The categorical records the stable variant reads entropies from; null when there are none. */
    public HillClimbSearch withCategoricalData(DiscreteDataset categoricalData) {
        this.categoricalData = categoricalData;
        return this;
    }

    /** Maximum number of parents per variable; below 1 means no limit. */
    public HillClimbSearch withMaxInDegree(int maxInDegree) {
        this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
        return this;
    }

    /** Refuses adding and reversing moves whose graph is outside the guard's clique-cost budget. */
    public HillClimbSearch withCliqueCostGuard(CliqueCostGuard cliqueCostGuard) {
        this.cliqueCostGuard = cliqueCostGuard;
        return this;
    }

    /** Runs the search and returns the learned graph. */
    public CausalGraph search() {
        candidate = candidates();
        // Without the stable variant, moves are listed in column order.
        order = stable ? stableOrder() : IntStream.range(0, variableCount).toArray();
        CausalGraph dag = startGraph();
        climb(dag);
        // Knowledge orientations are applied last, so knowledge-dictated directions hold on the
        // returned graph whichever form it takes.
        CausalGraph result = score.isScoreEquivalent() ? GraphTransforms.dagToCpdag(dag) : dag;
        KnowledgeFinalisation.applyKnowledgeOrientations(result, knowledge);
        return result;
    }

    /** The parent candidates: every pair allowed. */
    boolean[][] candidates() {
        boolean[][] all = new boolean[variableCount][variableCount];
        for (boolean[] row : all) {
            Arrays.fill(row, true);
        }
        return all;
    }

    /** Applies the best improving move until none is left. */
    void climb(CausalGraph dag) {
        // Refused keys persist for the whole climb, even after later moves change the graph, so a
        // refused move is never retried.
        Set<Long> refused = new HashSet<>();
        while (true) {
            SearchStop.ifInterrupted(name());
            Move best = null;
            for (Move m : moves(dag)) {
                // The strict margin means the earliest listed move wins a tie. For example, gains
                // of 5.0 and then 5.0+1e-12 keep the first.
                if (m.gain > (best == null ? EPSILON : best.gain + EPSILON) && !refused.contains(m.key())) {
                    best = m;
                }
            }
            if (best == null) {
                return;
            }
            // The guard judges a copy, so a refused move leaves dag untouched, and the next round
            // lists all moves again minus the refused ones.
            if (cliqueCostGuard != null && !withinBudget(applied(dag, best), best)) {
                refused.add(best.key());
                continue;
            }
            apply(dag, best);
        }
    }

    /** The search's name in stop messages. */
    String name() {
        return stable ? "HC-Stable" : "HC";
    }

    /** The DAG the climb starts from: the knowledge's required edges and adjacencies and its initial guesses. */
    private CausalGraph startGraph() {
        CausalGraph dag = new CausalGraph(score.getVariableNames());
        knowledge.seedAll(dag);
        return dag;
    }

    /** Every legal move from the DAG with its score gain, listed in the search's variable order. */
    List<Move> moves(CausalGraph dag) {
        // Every variable's local score is recomputed from the current graph each round.
        int[][] parents = new int[variableCount][];
        double[] local = new double[variableCount];
        for (int v = 0; v < variableCount; v++) {
            parents[v] = dag.getParents(v);
            local[v] = score.localScore(v, parents[v]);
        }
        // Adding a→b closes a cycle exactly when b already reaches a, which reach[b][a] answers.
        boolean[][] reach = reachability(dag);
        // Each variable is visited by the reachability walks, and each pair's parents are read.
        work(CachedScore.NODE_VISITS, (long) variableCount * variableCount);
        work(CachedScore.ADJACENCY_READS, (long) variableCount * variableCount);
        List<Move> moves = new ArrayList<>();
        for (int a : order) {
            for (int b : order) {
                if (a == b) {
                    continue;
                }
                if (!dag.isAdjacent(a, b)) {
                    // The in-degree cap is checked against b's current parent count.
                    if (candidate[a][b] && knowledge.isAllowed(a, b) && parents[b].length < maxInDegree && !reach[b][a]) {
                        moves.add(new Move(ADD, a, b,
                                score.localScore(b, GesSearch.union(parents[b], new int[]{a})) - local[b]));
                    }
                } else if (dag.isDirected(a, b)) {
                    // The removal gain is computed once and reused for the reversal, since a
                    // reversal also drops a from b's parents.
                    double removal = score.localScore(b, GesSearch.difference(parents[b], new int[]{a})) - local[b];
                    // An edge protected in either direction cannot be removed.
                    if (!knowledge.isProtected(a, b) && !knowledge.isProtected(b, a)) {
                        moves.add(new Move(REMOVE, a, b, removal));
                    }
                    // The reversal is refused when any other a-to-b path exists, because b→a would
                    // then close a cycle.
                    if (!knowledge.isRequired(a, b) && knowledge.isAllowed(b, a) && candidate[b][a]
                            && parents[a].length < maxInDegree && !otherPath(dag, reach, a, b)) {
                        // Reversal gain: b's change from losing a plus a's change from gaining b.
                        moves.add(new Move(REVERSE, a, b, removal
                                + score.localScore(a, GesSearch.union(parents[a], new int[]{b})) - local[a]));
                    }
                }
            }
        }
        return moves;
    }

    /** reach[u][v]: whether a directed path of one or more edges leads from u to v. */
    private boolean[][] reachability(CausalGraph dag) {
        int[][] children = new int[variableCount][];
        for (int v = 0; v < variableCount; v++) {
            children[v] = dag.getChildren(v);
        }
        boolean[][] reach = new boolean[variableCount][variableCount];
        for (int u = 0; u < variableCount; u++) {
            // variableCount slots are enough, because each variable is marked in reach before it
            // is pushed, so it is pushed at most once per u.
            int[] stack = new int[variableCount];
            int top = 0;
            for (int c : children[u]) {
                reach[u][c] = true;
                stack[top++] = c;
            }
            while (top > 0) {
                for (int c : children[stack[--top]]) {
                    if (!reach[u][c]) {
                        reach[u][c] = true;
                        stack[top++] = c;
                    }
                }
            }
        }
        return reach;
    }

    /** Whether a directed path from a to b exists besides the edge a --> b itself. */
    private static boolean otherPath(CausalGraph dag, boolean[][] reach, int a, int b) {
        for (int c : dag.getChildren(a)) {
            // A child c other than b that reaches b gives a path from a to b avoiding the direct
            // edge.
            if (c != b && reach[c][b]) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the DAG with the move applied. */
    CausalGraph applied(CausalGraph dag, Move m) {
        // apply runs on the copy, so the guard can inspect the would-be graph before the real one
        // changes.
        CausalGraph copy = new CausalGraph(dag);
        apply(copy, m);
        return copy;
    }

    /** Applies a move in place, counting its edge edits. */
    void apply(CausalGraph dag, Move m) {
        // A reversal counts as two edits: one removal and one addition.
        work(CachedScore.EDGE_EDITS, m.type == REVERSE ? 2 : 1);
        // For REMOVE this line is the whole move. For REVERSE the edge is removed and then
        // re-added the other way.
        dag.removeEdge(m.from, m.to);
        if (m.type == ADD) {
            dag.addDirected(m.from, m.to);
        } else if (m.type == REVERSE) {
            dag.addDirected(m.to, m.from);
        }
    }

    /** Whether the guard admits the graph a move leads to; removals always pass. */
    boolean withinBudget(CausalGraph after, Move m) {
        // The guard is consulted only for ADD and REVERSE, and a null or disabled guard admits
        // every move.
        return m.type == REMOVE || cliqueCostGuard == null || cliqueCostGuard.isDisabled()
                || cliqueCostGuard.isWithinBudget(after);
    }

    /** Records graph work on a cached score, for the search's counted run time. */
    void work(int kind, long units) {
        if (score instanceof CachedScore) {
            ((CachedScore) score).countGraphWork(kind, units);
        }
    }

    /** Variables by increasing entropy (or decreasing empty-family score), then by name. */
    private int[] stableOrder() {
        double[] key = new double[variableCount];
        for (int v = 0; v < variableCount; v++) {
            // Sorting ascending puts low-entropy variables first. Without categorical data the key
            // is the negated empty-family score, so higher-scoring variables come first.
            key[v] = categoricalData != null ? entropy(categoricalData, v) : -score.localScore(v, new int[0]);
        }
        // Variable names break ties between equal keys, so the order does not depend on column
        // positions.
        return IntStream.range(0, variableCount).boxed()
                .sorted(Comparator.<Integer>comparingDouble(v -> key[v]).thenComparing(v -> score.getVariableNames().get(v)))
                .mapToInt(Integer::intValue).toArray();
    }

    private static double entropy(DiscreteDataset data, int v) {
        int[] counts = new int[data.getStateCount(v)];
        for (int state : data.getColumn(v)) {
            counts[state]++;
        }
        double h = 0;
        for (int c : counts) {
            if (c > 0) {
                // Entropy uses natural logs: a 50/50 binary column gives ln 2 ≈ 0.693, and a
                // constant column gives 0.
                double p = c / (double) data.getRowCount();
                h -= p * Math.log(p);
            }
        }
        return h;
    }

    /** An edge move and the score gain it brings. */
    static final class Move {
        final int type;
        final int from;
        final int to;
        final double gain;

        Move(int type, int from, int to, double gain) {
            this.type = type;
            this.from = from;
            this.to = to;
            this.gain = gain;
        }

        /**
         * type, from and to are packed at bits 40, 20 and 0, which keeps keys distinct for indices
         * below 2^20. For example, REVERSE from 3 to 5 gives 2<<40 | 3<<20 | 5.
         */
        long key() {
            return ((long) type << 40) | ((long) from << 20) | to;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + variableCount + " variables, " + score + ")";
    }
}

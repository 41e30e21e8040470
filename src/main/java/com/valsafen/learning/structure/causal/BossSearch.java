package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BOSS, an order-based score search.
 *
 * <p>It climbs the discrete space of variable <em>orderings</em> rather than
 * edge structures. Each ordering induces a DAG: every variable's parents are
 * chosen among its predecessors in the ordering by the decomposed local
 * score.</p>
 *
 * <p>The search starts from a topological sort of the required edges and moves
 * one variable at a time between positions, accepting any move that improves
 * the score of the induced DAG. It stops at the first ordering that cannot be
 * improved by any single move — a local optimum in the space of permutations,
 * not a guarantee of a global one. The best ordering found across restarts is
 * kept. ({@code maxIterations} bounds the rounds of improvement.)</p>
 *
 * <p>The first restart starts from the tier-sorted identity order; later
 * restarts break ties among same-tier variables by a shuffle drawn from the
 * seed, so the search is reproducible for a given seed.</p>
 *
 * @see GesSearch
 */
public class BossSearch {

    private final Score score;
    private final Knowledge knowledge;
    private final int variableCount;

    private int maxInDegree = Integer.MAX_VALUE;
    private int maxIterations = 100;
    private CliqueCostGuard cliqueCostGuard = null;
    private boolean useBackwardSweep = true;
    private boolean dagBackwardPhase = true;
    private int restarts = 1;
    private long seed = 0L;
    private boolean gesStart = false;
    private boolean bestClassMember = true;
    /**
     * These four stay NaN until search() sets them.
     */
    private double plainStartScore = Double.NaN;
    private double gesDagScore = Double.NaN;
    private double gesOrderScore = Double.NaN;
    private double gesStartScore = Double.NaN;

    /** Permutation for the current restart; breaks ties between same-tier variables in the starting order. */
    private int[] startRank;

    /**
     * Parent-set cache: a variable's chosen parent set is a pure function of
     * (variable, predecessor set), so it is recomputed only when that set
     * changes.
     */
    private final Map<ParentKey, int[]> parentCache = new HashMap<>();

    /** Per-variable Grow-Shrink parent search, indexed lazily. */
    private Map<Integer, GrowShrinkTree> trees;

    /** Whether parent selection uses a per-variable Grow-Shrink Tree (default). */
    private boolean useGrowShrinkTrees = true;

    /** Creates a BOSS search with no background knowledge. */
    public BossSearch(Score score) {
        // Sized to the score so the count check in the other constructor passes.
        this(score, Knowledge.none(score.getVariableCount()));
    }

    /** Creates a BOSS search with the given background knowledge. */
    public BossSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = score.getVariableCount();
        // Knowledge must cover exactly the score's variables, since both are indexed by the same
        // variable numbers.
        if (knowledge.getVariableCount() != variableCount) {
            throw new IllegalArgumentException(
                "Knowledge covers " + knowledge.getVariableCount() + " variables"
                + " but the score covers " + variableCount);
        }
    }

    /** Maximum number of parents per variable; below 1 means no limit. */
    public BossSearch withMaxInDegree(int maxInDegree) {
        // Any value below 1, including 0 and negatives, means no limit.
        this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
        return this;
    }

    /** Maximum passes over the order; each pass tries moving every variable. */
    public BossSearch withMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
        return this;
    }

    /**
     * Drops the weakest edges until the graph fits the guard's budget after the
     * search finishes.
     */
    public BossSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.cliqueCostGuard = guard;
        return this;
    }

    /**
     * Number of start orderings for the search (minimum 1). Restart 1 starts
     * from the tier-sorted identity order; later restarts from a shuffle drawn
     * from the seed (see {@link #withSeed}). The best-scoring ordering is kept.
     * Defaults to 1.
     */
    public BossSearch withRestarts(int restarts) {
        // At least one restart always runs.
        this.restarts = Math.max(1, restarts);
        return this;
    }

    /** Seed for the shuffled start orders of the later restarts. Defaults to 0. */
    public BossSearch withSeed(long seed) {
        this.seed = seed;
        return this;
    }

    /**
     * Controls whether the search removes edges whenever doing so improves the
     * score ({@code true}) or keeps the learned graph exactly as found by the
     * order search ({@code false}). Defaults to {@code true}.
     */
    public BossSearch withBackwardSweep(boolean useBackwardSweep) {
        this.useBackwardSweep = useBackwardSweep;
        return this;
    }

    /**
     * Whether, for a non-score-equivalent score, the backward sweep runs GES's
     * backward phase on the DAG ({@code true}, default) rather than the
     * equivalence-class backward search. Only matters with
     * {@link #withBackwardSweep(boolean)} on.
     */
    public BossSearch withDagBackwardPhase(boolean dagBackwardPhase) {
        this.dagBackwardPhase = dagBackwardPhase;
        return this;
    }

    /**
     * Whether the search also climbs from an ordering taken from a GES result,
     * keeping it when it scores better than the plain restarts. Defaults to
     * {@code false}.
     */
    public BossSearch withGesStart(boolean gesStart) {
        this.gesStart = gesStart;
        return this;
    }

    /**
     * Whether a non-score-equivalent search returns the best member of the
     * class ({@link ClassMembers#toBestMember}). Defaults to {@code true}.
     */
    public BossSearch withBestClassMember(boolean bestClassMember) {
        this.bestClassMember = bestClassMember;
        return this;
    }

    /** Score of the best plain-restart ordering's graph; valid after {@link #search()}. */
    public double getPlainStartScore() {
        return plainStartScore;
    }

    /** Score of the GES graph (as a DAG) before climbing, otherwise NaN; valid after {@link #search()}. */
    public double getGesDagScore() {
        return gesDagScore;
    }

    /**
     * Score of the GES-topology ordering's graph before climbing, when the
     * comparison started there, otherwise NaN; valid after {@link #search()}.
     */
    public double getGesOrderScore() {
        return gesOrderScore;
    }

    /**
     * Score of the ordering reached by climbing from the GES ordering, or NaN
     * when the GES start was off or gave no ordering; valid after
     * {@link #search()}.
     */
    public double getGesStartScore() {
        return gesStartScore;
    }

    /**
     * Runs the search and returns the learned graph. With a score-equivalent
     * score the graph is a CPDAG (a Markov equivalence class); with a
     * non-score-equivalent score it is a DAG.
     *
     * @return the best graph found across the restarts
     */
    public CausalGraph search() {
        int[] bestOrder = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        // One generator serves all restarts: each later restart gets a different shuffle, and the
        // sequence repeats for the same seed.
        java.util.Random random = new java.util.Random(seed);

        for (int attempt = 0; attempt < restarts; attempt++) {
            startRank = attempt == 0 ? identityRank() : shuffledRank(random);
            int[] order = climb(initialOrder());
            double score = scoreOrder(order);
            // The strict comparison keeps the earliest restart on a tie, so the identity-order
            // restart wins ties.
            if (score > bestScore) {
                bestScore = score;
                bestOrder = order;
            }
        }
        plainStartScore = bestScore;
        // Cleared on every call, so a search without a GES start never reports figures from an
        // earlier call.
        gesStartScore = Double.NaN;
        gesOrderScore = Double.NaN;
        gesDagScore = Double.NaN;

        if (gesStart) {
            int[] gesOrder = gesOrder();
            if (gesOrder != null) {
                gesOrderScore = scoreOrder(gesOrder);
                int[] order = climb(gesOrder);
                double score = scoreOrder(order);
                gesStartScore = score;
                // The GES-start order must beat the plain restarts by more than 1e-9 to replace
                // them; a tie keeps the plain result.
                if (score > bestScore + 1e-9) {
                    bestScore = score;
                    bestOrder = order;
                }
            }
        }

        CausalGraph graph = toDag(bestOrder);
        // Required adjacencies are added before the CPDAG conversion.
        KnowledgeFinalisation.addRequiredAdjacencies(graph, knowledge, bestOrder);
        if (score.isScoreEquivalent()) {
            graph = GraphTransforms.dagToCpdag(graph);
        }
        if (useBackwardSweep) {
            // A non-score-equivalent score may use GES's backward phase on the DAG;
            // otherwise the equivalence-class backward search runs.
            if (score.isScoreEquivalent() || !dagBackwardPhase) {
                new GesSearch(score, knowledge).backwardEquivalenceSearch(graph);
            } else {
                new GesSearch(score, knowledge).backwardSearchOnDag(graph);
            }
        }
        if (bestClassMember && !score.isScoreEquivalent()) {
            // A non-score-equivalent score scores every orientation of every edge,
            // so the returned graph is the best-scoring member of its class.
            ClassMembers.toBestMember(graph, score, knowledge);
        }
        // Knowledge orientations are applied after the backward sweep and the class-member choice,
        // so they settle direction before any trimming.
        KnowledgeFinalisation.applyKnowledgeOrientations(graph, knowledge);
        // The budget is checked on the finished graph, after every edge change above.
        if (cliqueCostGuard != null && !cliqueCostGuard.isDisabled()
                && !cliqueCostGuard.isWithinBudget(graph)) {
            trimToBudget(graph);
        }
        return graph;
    }

    /**
     * The tier-sorted topological order of the GES result as a DAG, a start for
     * the climb. Null when the GES graph has no DAG extension or the order
     * breaks a required edge. Records the GES DAG's score.
     */
    private int[] gesOrder() {
        // GES gets the same in-degree limit as this search.
        GesSearch ges = new GesSearch(score, knowledge).withMaxInDegree(maxInDegree);
        CausalGraph gesGraph = ges.search();
        CausalGraph dag = GraphTransforms.cpdagToDag(gesGraph, knowledge);
        // With no DAG extension the GES start is skipped and its scores stay NaN.
        if (dag == null) {
            return null;
        }
        // This scores the DAG's own parent sets rather than the sets chooseParents would pick for
        // an order, so it can differ from gesOrderScore.
        double forced = 0;
        for (int v = 0; v < variableCount; v++) {
            forced += score.localScore(v, dag.getParents(v));
        }
        gesDagScore = forced;
        // Sorting by tier can break the DAG's topological order, so required edges are rechecked
        // and a violating order is dropped.
        int[] order = knowledge.orderByTier(dag.topologicalOrder());
        return respectsRequiredEdges(order) ? order : null;
    }

    private int[] identityRank() {
        int[] rank = new int[variableCount];
        for (int v = 0; v < variableCount; v++) {
            rank[v] = v;
        }
        return rank;
    }

    private int[] shuffledRank(java.util.Random random) {
        int[] rank = identityRank();
        // Fisher–Yates shuffle, so every permutation is equally likely under the generator.
        for (int i = variableCount - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = rank[i];
            rank[i] = rank[j];
            rank[j] = t;
        }
        return rank;
    }

    /**
     * Hill-climbing over variable orderings: each round tries moving every
     * variable to every position, keeping for each the best move that improves
     * the score, and stops when a full round finds none.
     *
     * @param order the ordering to climb from; not modified
     * @return the locally optimal ordering
     */
    private int[] climb(int[] order) {
        double orderScore = scoreOrder(order);
        for (int iter = 0; iter < maxIterations; iter++) {
            boolean improved = false;
            for (int v = 0; v < variableCount; v++) {
                // Interruption is checked once per variable per round, before that variable's
                // candidate moves.
                SearchStop.ifInterrupted("BOSS");
                // Positions are visited, not variables: once an accepted move shifts the order,
                // whichever variable now sits at position v is tried, so fromPos always equals v.
                int variable = order[v];
                int fromPos = indexOf(order, variable);
                int bestPos = fromPos;
                // Starting from the current order's score means only a strictly improving move is
                // kept for this variable.
                double bestScore = orderScore;
                for (int toPos = 0; toPos < variableCount; toPos++) {
                    if (toPos == fromPos) {
                        continue;
                    }
                    // moveWithin returns a copy, so the order stays unchanged until a move is
                    // accepted.
                    int[] candidate = moveWithin(order, fromPos, toPos);
                    // Tiers are checked before scoring, so moves that cross tiers cost no score
                    // evaluations.
                    if (!knowledge.respectsTiers(candidate)) {
                        continue;
                    }
                    // A move from a required-compatible order need not stay
                    // compatible.
                    if (!respectsRequiredEdges(candidate)) {
                        continue;
                    }
                    double s = scoreOrder(candidate);
                    // A move must beat the current best by more than 1e-9, so equal-scoring
                    // reorders are never accepted and a round without real gain ends the climb.
                    if (s > bestScore + 1e-9) {
                        bestScore = s;
                        bestPos = toPos;
                    }
                }
                if (bestPos != fromPos) {
                    order = moveWithin(order, fromPos, bestPos);
                    // The accepted move's score is reused rather than recomputed, and later
                    // candidates in this round compare against it.
                    orderScore = bestScore;
                    improved = true;
                }
            }
            // Stops at a local optimum, or after maxIterations rounds even while still improving.
            if (!improved) {
                break;
            }
        }
        return order;
    }

    /**
     * The starting ordering: a topological ordering of the required edges, with
     * ties broken by tier and then by the restart's rank.
     */
    private int[] initialOrder() {
        Integer[] vertices = new Integer[variableCount];
        for (int v = 0; v < variableCount; v++) {
            vertices[v] = v;
        }
        // Tier first, then the restart's rank.
        java.util.Arrays.sort(vertices, this::compareByTier);

        List<int[]> required = knowledge.getRequiredEdges();
        int[] indegree = new int[variableCount];
        for (int[] edge : required) {
            // Each required edge, duplicates included, adds one here and is subtracted once in the
            // loop below, so the counts stay consistent.
            indegree[edge[1]]++;
        }
        List<Integer> ready = new ArrayList<>();
        for (Integer v : vertices) {
            if (indegree[v] == 0) {
                ready.add(v);
            }
        }
        int[] order = new int[variableCount];
        int filled = 0;
        while (!ready.isEmpty()) {
            // The head of ready has the lowest tier, then the lowest rank, among vertices whose
            // required sources are all placed.
            int v = ready.remove(0);
            order[filled++] = v;
            for (int[] edge : required) {
                if (edge[0] == v && --indegree[edge[1]] == 0) {
                    // insert in tier order so ready stays tier-sorted
                    int i = 0;
                    // The vertex goes before the first entry that does not compare lower, which
                    // keeps ready sorted by tier and rank.
                    while (i < ready.size()
                            && compareByTier(ready.get(i), edge[1]) < 0) {
                        i++;
                    }
                    ready.add(i, edge[1]);
                }
            }
        }
        if (filled < variableCount) {
            // A required cycle blocks the topological sort; append the rest in
            // tier order rather than crashing.
            for (Integer v : vertices) {
                boolean placed = false;
                // A linear scan per vertex makes this quadratic, but it runs only when a cycle
                // left vertices unplaced.
                for (int i = 0; i < filled; i++) {
                    if (order[i] == v) { placed = true; break; }
                }
                if (!placed) {
                    order[filled++] = v;
                }
            }
        }
        return order;
    }

    /**
     * Orders variables by tier, breaking ties with {@code startRank}: a random
     * permutation on later restarts and the identity rank on the first.
     */
    private int compareByTier(int a, int b) {
        int byTier = Integer.compare(knowledge.getTier(a), knowledge.getTier(b));
        if (byTier != 0) return byTier;
        // Before any search, startRank is null and ties fall back to the variable index.
        int[] rank = startRank != null ? startRank : identityRank();
        return Integer.compare(rank[a], rank[b]);
    }

    /** True when the ordering places every required edge's source before its target. */
    private boolean respectsRequiredEdges(int[] order) {
        // Assumes order is a full permutation of the variables; a missing variable keeps position
        // 0.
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

    private static int indexOf(int[] order, int variable) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == variable) {
                return i;
            }
        }
        return -1;
    }

    /** Returns a copy of the order with the element at {@code fromPos} moved to {@code toPos}. */
    private static int[] moveWithin(int[] order, int fromPos, int toPos) {
        int[] result = new int[order.length];
        int element = order[fromPos];
        int out = 0;
        for (int i = 0; i < order.length; i++) {
            if (i == fromPos) {
                continue;
            }
            if (out == toPos) {
                result[out++] = element;
            }
            result[out++] = order[i];
        }
        // When toPos is the last index the loop never reaches it, so the element is placed at the
        // end here.
        if (out < order.length) {
            result[order.length - 1] = element;
        }
        return result;
    }

    /** Sum of the decomposed local scores of the DAG induced by an ordering. */
    private double scoreOrder(int[] order) {
        double total = 0;
        int[] available = new int[variableCount]; // all predecessors seen so far
        for (int pos = 0; pos < order.length; pos++) {
            int variable = order[pos];
            // All predecessors of `variable` (the first `pos` in the order).
            int[] parents = chooseParents(variable, java.util.Arrays.copyOf(available, pos));
            total += score.localScore(variable, parents);
            available[pos] = variable;
        }
        return total;
    }

    /**
     * Enables (default) or disables per-variable Grow-Shrink Trees for parent
     * selection; disabled, the search uses a greedy grow-then-shrink subset
     * search.
     */
    public BossSearch withGrowShrinkTrees(boolean useGrowShrinkTrees) {
        this.useGrowShrinkTrees = useGrowShrinkTrees;
        return this;
    }

    /**
     * Total Grow-Shrink Tree nodes expanded across all variables (summed over trees
     * built so far); 0 when trees are disabled.
     */
    public long getTreeNodesExpanded() {
        long total = 0;
        if (trees != null) {
            for (GrowShrinkTree tree : trees.values()) {
                total += tree.getNodesExpanded();
            }
        }
        return total;
    }

    /** Parent selection via a per-variable {@link GrowShrinkTree}. */
    private int[] chooseParentsFromTree(int variable, int[] predecessors) {
        // Trees are built on first use and kept for the life of this search, so their expansions
        // accumulate across restarts.
        if (trees == null) {
            trees = new HashMap<>();
        }
        GrowShrinkTree tree = trees.get(variable);
        if (tree == null) {
            tree = new GrowShrinkTree(score, knowledge, variable, maxInDegree);
            trees.put(variable, tree);
        }
        // The mask covers all variables with only predecessors set, so a tree can never pick a
        // variable later in the order.
        boolean[] allowed = new boolean[score.getVariableCount()];
        for (int p : predecessors) {
            allowed[p] = true;
        }
        return tree.parents(allowed);
    }

    /**
     * Parent set of {@code variable} chosen from {@code predecessors}: add the
     * predecessor that most improves the local score until none helps (or the
     * in-degree limit is reached), then drop any parent whose removal improves
     * the score, and finally add back required parents. Knowledge-forbidden
     * parents are never chosen.
     *
     * <p>Results are memoised on (variable, predecessor set) when Grow-Shrink
     * Trees are disabled.</p>
     *
     * @param variable     the variable whose parents are being chosen
     * @param predecessors the variables eligible to be parents (those earlier in the order)
     * @return the chosen parent set, sorted ascending when chosen here
     */
    private int[] chooseParents(int variable, int[] predecessors) {
        // The tree path bypasses parentCache, which fills only when trees are off.
        if (useGrowShrinkTrees) {
            return chooseParentsFromTree(variable, predecessors);
        }
        ParentKey key = new ParentKey(variable, predecessors);
        int[] memo = parentCache.get(key);
        if (memo != null) {
            // The cached array itself is returned and shared between callers, so it must not be
            // modified.
            return memo;
        }
        List<Integer> parents = new ArrayList<>();
        double current = score.localScore(variable, new int[0]);

        // Forward: add the predecessor most improving the score, until none helps.
        boolean added = true;
        // The in-degree cap applies only here; required parents added below can take the set past
        // maxInDegree.
        while (added && parents.size() < maxInDegree) {
            added = false;
            int best = -1;
            double bestScore = current;
            for (int p : predecessors) {
                // Forbidden parents are skipped here, and the shrink below only removes parents,
                // so a forbidden parent never enters.
                if (parents.contains(p) || !knowledge.isAllowed(p, variable)) {
                    continue;
                }
                double s = score.localScore(variable, plus(parents, p));
                if (s > bestScore + 1e-9) {
                    bestScore = s;
                    best = p;
                }
            }
            if (best >= 0) {
                parents.add(best);
                current = bestScore;
                added = true;
            }
        }

        // Backward: drop any parent whose removal improves the score, so a
        // redundant (compensating) parent added above is excluded.
        boolean removed = true;
        while (removed && !parents.isEmpty()) {
            removed = false;
            int worst = -1;
            double bestScore = current;
            for (int i = 0; i < parents.size(); i++) {
                int p = parents.get(i);
                // Required parents are never dropped by the shrink.
                if (knowledge.isRequired(p, variable)) {
                    continue;
                }
                double s = score.localScore(variable, minus(parents, p));
                if (s > bestScore + 1e-9) {
                    bestScore = s;
                    worst = p;
                }
            }
            if (worst >= 0) {
                parents.remove(Integer.valueOf(worst));
                current = bestScore;
                removed = true;
            }
        }

        // Add back required parents the selection left out.
        for (int p : predecessors) {
            if (knowledge.isRequired(p, variable) && !parents.contains(p)) {
                parents.add(p);
            }
        }

        int[] result = toArray(parents);
        // Sorted so the result does not depend on the order in which parents were added.
        java.util.Arrays.sort(result);
        parentCache.put(key, result);
        return result;
    }

    /** (variable, predecessor set) with order-independent equality, as the memo key. */
    private static final class ParentKey {
        private final int variable;
        private final int[] predecessors;
        private final int hash;

        ParentKey(int variable, int[] predecessors) {
            this.variable = variable;
            // Cloned so later changes to the caller's array cannot alter a stored key. Sorted so
            // the same set in any order gives equal keys.
            this.predecessors = predecessors.clone();
            java.util.Arrays.sort(this.predecessors);
            // Computed once from the sorted array, which keeps it consistent with equals.
            this.hash = 31 * (31 + variable) + java.util.Arrays.hashCode(this.predecessors);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ParentKey)) {
                return false;
            }
            ParentKey that = (ParentKey) o;
            return variable == that.variable && java.util.Arrays.equals(predecessors, that.predecessors);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    private static int[] plus(List<Integer> parents, int extra) {
        int[] result = new int[parents.size() + 1];
        for (int i = 0; i < parents.size(); i++) {
            result[i] = parents.get(i);
        }
        result[parents.size()] = extra;
        java.util.Arrays.sort(result);
        return result;
    }

    private static int[] minus(List<Integer> parents, int drop) {
        // Sized one smaller, so drop must appear exactly once. Callers pass only members of a list
        // that holds no duplicates.
        int[] result = new int[parents.size() - 1];
        int idx = 0;
        for (int p : parents) {
            if (p != drop) {
                result[idx++] = p;
            }
        }
        java.util.Arrays.sort(result);
        return result;
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /** Builds the DAG induced by an ordering, connecting each variable to its chosen parents. */
    private CausalGraph toDag(int[] order) {
        CausalGraph dag = new CausalGraph(score.getVariableNames());
        int[] available = new int[variableCount];
        for (int pos = 0; pos < order.length; pos++) {
            int variable = order[pos];
            // Uses the same predecessor sets that scoreOrder used for this order.
            for (int parent : chooseParents(variable, java.util.Arrays.copyOf(available, pos))) {
                dag.addDirected(parent, variable);
            }
            available[pos] = variable;
        }
        return dag;
    }

    /**
     * Repeatedly removes the edge whose removal most improves the graph's score,
     * until no removal improves it. Knowledge-protected edges are never removed.
     */
    private void backwardSweep(CausalGraph graph) {
        boolean removed = true;
        while (removed) {
            SearchStop.ifInterrupted("BOSS");
            removed = false;
            double bestGain = 0;
            int bestFrom = -1, bestTo = -1;
            for (int[] edge : graph.edgeList()) {
                for (int dir = 0; dir < 2; dir++) {
                    int from = dir == 0 ? edge[0] : edge[1];
                    int to = dir == 0 ? edge[1] : edge[0];
                    // An undirected edge may be removed from either end — test both.
                    if (!graph.isDirected(from, to) && !graph.isUndirected(from, to)) {
                        continue;
                    }
                    if (knowledge.isProtected(from, to)) {
                        continue;
                    }
                    // An undirected edge counts from among to's parents, whichever end is read.
                    int[] parents = GesSearch.union(graph.getParents(to), new int[]{from});
                    int[] reduced = GesSearch.difference(parents, new int[]{from});
                    // An unchanged length would mean from is not a parent of to, so there is
                    // nothing to remove.
                    if (reduced.length == parents.length) {
                        continue;
                    }
                    double gain = score.localScore(to, reduced) - score.localScore(to, parents);
                    if (gain > bestGain + 1e-9) {
                        bestGain = gain;
                        bestFrom = from;
                        bestTo = to;
                    }
                }
            }
            if (bestFrom >= 0) {
                graph.removeEdge(bestFrom, bestTo);
                removed = true;
            }
        }
    }

    /**
     * Removes edges until the graph fits the clique cost budget, each time the
     * unprotected edge whose removal loses the least score.
     */
    private void trimToBudget(CausalGraph graph) {
        // Stops once the graph is within budget or has no edges left.
        while (!cliqueCostGuard.isWithinBudget(graph) && graph.getEdgeCount() > 0) {
            double bestLoss = Double.MAX_VALUE;
            int bestFrom = -1, bestTo = -1;
            for (int[] edge : graph.edgeList()) {
                // A directed edge is costed at its child; an undirected one is costed as edge[0]
                // to edge[1].
                int from = graph.isDirected(edge[1], edge[0]) ? edge[1] : edge[0];
                int to = from == edge[0] ? edge[1] : edge[0];
                // An edge protected in either direction is never trimmed.
                if (knowledge.isProtected(edge[0], edge[1]) || knowledge.isProtected(edge[1], edge[0])) {
                    continue;
                }
                int[] parents = GesSearch.union(graph.getParents(to), new int[]{from});
                int[] reduced = GesSearch.difference(parents, new int[]{from});
                // Loss is negative when removal improves the score, and such an edge is picked
                // first.
                double loss = score.localScore(to, parents) - score.localScore(to, reduced);
                // The strict comparison keeps the first edge in edgeList order on a tie.
                if (loss < bestLoss) {
                    bestLoss = loss;
                    bestFrom = from;
                    bestTo = to;
                }
            }
            // Every remaining edge is protected, so the graph is left as it is, possibly still
            // over budget.
            if (bestFrom < 0) {
                return;
            }
            graph.removeEdge(bestFrom, bestTo);
        }
    }

    @Override
    public String toString() {
        return "BossSearch(" + variableCount + " variables, " + score + ")";
    }
}

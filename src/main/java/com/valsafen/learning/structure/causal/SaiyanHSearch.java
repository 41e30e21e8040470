package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Saiyan-H style structure search: candidate adjacencies are gated by pairwise mutual
 * information, optionally seeded as a maximum-mutual-information spanning forest, refined by
 * greedy hill climbing (add, remove, reverse) on the score, and joined into one connected
 * structure by the highest-mutual-information allowed edges.
 */
public class SaiyanHSearch {

    private final DiscreteDataset data;

    private final Score score;

    private final Knowledge knowledge;

    /** Variable count, cached. */
    private final int variableCount;

    /**
     * Association gate: a candidate pair needs mutual information at least this fraction of the
     * smaller of the two variables' strongest mutual information. Zero keeps every positively
     * associated allowed pair (default).
     */
    private double associationFraction = DEFAULT_ASSOCIATION_FRACTION;

    /** Maximum parents per variable for orientation; {@code Integer.MAX_VALUE} if unset. */
    private int maxInDegree = Integer.MAX_VALUE;

    /** Guard against pathological loops. */
    private int maxIterations = 2000;

    /** Optional cliquishness budget that caps the density of a candidate graph, if armed. */
    private CliqueCostGuard cliqueCostGuard = null;

    /**
     * Whether the search first seeds a maximum-mutual-information spanning forest over the
     * candidate adjacencies before refinement. Defaults on.
     */
    private boolean seedSpanningForest = true;

    /**
     * Whether, after seeding, the search runs a refinement pass that need not keep the graph
     * connected, before the component connector runs. Defaults on.
     */
    private boolean freeRemovalPass = true;

    /** Default fraction of the smaller mutual-information maximum that admits a candidate edge. */
    public static final double DEFAULT_ASSOCIATION_FRACTION = 0.0;

    /** Neighbourhood move: add a directed edge from to to. */
    private static final int ADD = 0;

    /** Neighbourhood move: remove a directed edge from to to. */
    private static final int REMOVE = 1;

    /** Neighbourhood move: reverse a directed edge. */
    private static final int REVERSE = 2;

    /**
     * Creates a search.
     *
     * @param data      the complete discrete records
     * @param score     the score over the whole data
     * @param knowledge the forbidden, required and protected edges
     */
    public SaiyanHSearch(DiscreteDataset data, Score score, Knowledge knowledge) {
        this.data = data;
        this.score = score;
        this.knowledge = knowledge;
        this.variableCount = data.getVariableCount();
    }

    /**
     * Sets the association gate for the discovery stage: a candidate edge is admitted only if its
     * pairwise mutual information is at least {@code fraction} of the smaller of the two
     * variables' best (maximum) mutual information with any other variable. Defaults to
     * {@value #DEFAULT_ASSOCIATION_FRACTION} (every positively associated allowed candidate).
     *
     * @param fraction the association gate, in {@code [0, 1]}
     *
     * @return this, for chaining
     */
    public SaiyanHSearch withAssociationFraction(double fraction) {
        this.associationFraction = fraction;
        return this;
    }

    /**
     * Sets the maximum number of parents any variable may acquire during orientation.
     *
     * @param maxInDegree the cap, or a value below one for unbounded
     *
     * @return this, for chaining
     */
    public SaiyanHSearch withMaxInDegree(int maxInDegree) {
        // Zero and negative caps both mean unbounded.
        this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
        return this;
    }

    /**
     * Enables or disables the maximum-mutual-information spanning-forest seed (see the field comment).
     *
     * @param seedSpanningForest whether to seed the spanning-forest skeleton
     *
     * @return this, for chaining
     */
    SaiyanHSearch withSeedSpanningForest(boolean seedSpanningForest) {
        this.seedSpanningForest = seedSpanningForest;
        return this;
    }

    /**
     * Enables or disables the free refinement pass after seeding (see the field comment).
     *
     * @param freeRemovalPass whether to run the free refinement pass
     *
     * @return this, for chaining
     */
    SaiyanHSearch withFreeRemovalPass(boolean freeRemovalPass) {
        this.freeRemovalPass = freeRemovalPass;
        return this;
    }

    /**
     * Arms the optional cliquishness budget: greedy orientation consults the guard before each
     * edge-adding or reversing move and refuses (then remembers to refuse for the rest of the
     * refinement pass) a move whose resulting graph is outside the guard's budget, so a refused
     * top-scoring move cannot stall the loop. Off by default.
     *
     * @param cliqueCostGuard the guard judging candidate graphs against the budget
     *
     * @return this, for chaining
     */
    public SaiyanHSearch withCliqueCostGuard(CliqueCostGuard cliqueCostGuard) {
        this.cliqueCostGuard = cliqueCostGuard;
        return this;
    }

    /**
     * Sets the orientation loop's iteration cap.
     *
     * @param maxIterations the cap
     *
     * @return this, for chaining
     */
    public SaiyanHSearch withMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
        return this;
    }

    /**
     * Runs the discovery search.
     *
     * @return the discovered causal structure
     */
    public CausalGraph search() {
        double[][] mi = pairwiseMutualInformation();
        boolean[][] candidate = candidateAdjacencies(mi);

        CausalGraph graph = new CausalGraph(data.getVariableNames());
        // Knowledge edges go in first, so the forest grows from their components rather than
        // duplicating their paths.
        knowledge.seedAll(graph);
        // Order matters: the last refinement keeps connectedness, so it cannot undo the joins that
        // connect adds.
        if (seedSpanningForest) {
            seedSpanningForest(graph, mi, candidate);
            if (freeRemovalPass) {
                // Refine the seeded forest first, free to disconnect it.
                orientAndRefine(graph, candidate, false);
            }
            // Then join the components and refine again, keeping the graph connected.
            connect(graph, mi);
            orientAndRefine(graph, candidate, true);
        } else {
            // Without a seed, connect and the second pass run only when refinement left separate
            // parts.
            orientAndRefine(graph, candidate, false);
            // Without the seed, join any separate components afterwards and refine again.
            if (!isConnected(graph)) {
                connect(graph, mi);
                orientAndRefine(graph, candidate, true);
            }
        }
        return graph;
    }

    /**
     * Pairwise mutual information for every variable pair, computed from the whole dataset once.
     *
     * It is symmetric and nonnegative and is computed here in nats from the joint contingency
     * table (sum over joint states of P(x,y) * ln(P(x,y) / P(x)P(y))).
     *
     * @return a symmetric matrix of pairwise mutual information estimates
     */
    double[][] pairwiseMutualInformation() {
        // The diagonal stays 0.0, so a variable never counts as its own best partner.
        double[][] mi = new double[variableCount][variableCount];
        double n = data.getRowCount();
        for (int a = 0; a < variableCount; a++) {
            for (int b = a + 1; b < variableCount; b++) {
                // Read here as joint[state of a][state of b]; both marginals are summed from it.
                int[][] joint = data.countJoint(b, new int[]{a});
                int aStates = data.getStateCount(a);
                int bStates = data.getStateCount(b);
                double[] marginalA = new double[aStates];
                double[] marginalB = new double[bStates];
                for (int i = 0; i < aStates; i++) {
                    for (int j = 0; j < bStates; j++) {
                        marginalA[i] += joint[i][j];
                        marginalB[j] += joint[i][j];
                    }
                }
                double sum = 0.0;
                for (int i = 0; i < aStates; i++) {
                    for (int j = 0; j < bStates; j++) {
                        double jointCount = joint[i][j];
                        // Empty cells are skipped, taking 0·ln 0 as 0 and avoiding the log of
                        // zero. The term equals P(x,y)·ln(P(x,y)/(P(x)P(y))); with n = 100, a
                        // count of 50 and marginals 50 and 50, it gives 0.5·ln 2 ≈ 0.347.
                        if (jointCount > 0) {
                            sum += (jointCount / n)
                                    * Math.log((jointCount * n) / (marginalA[i] * marginalB[j]));
                        }
                    }
                }
                mi[a][b] = sum;
                mi[b][a] = sum;
            }
        }
        return mi;
    }

    /**
     * The candidate adjacencies: an allowed pair is offered for orientation iff its pairwise mutual
     * information is positive and at least {@code associationFraction} of the smaller of the two
     * variables' best (maximum) mutual information with any other variable. Required edges and
     * required adjacencies bypass the gate entirely.
     *
     * @param mi the pairwise mutual-information matrix
     *
     * @return {@code candidate[a][b]} is true iff the pair may be oriented
     */
    private boolean[][] candidateAdjacencies(double[][] mi) {
        double[] best = new double[variableCount];
        for (int a = 0; a < variableCount; a++) {
            for (int b = 0; b < variableCount; b++) {
                if (a != b) {
                    // Mutual information is never negative, so starting each best at 0.0 loses
                    // nothing.
                    best[a] = Math.max(best[a], mi[a][b]);
                }
            }
        }
        boolean[][] candidate = new boolean[variableCount][variableCount];
        for (int a = 0; a < variableCount; a++) {
            for (int b = a + 1; b < variableCount; b++) {
                // Either direction being allowed is enough; the direction is chosen when the edge
                // is added.
                boolean allowed = knowledge.isAllowed(a, b) || knowledge.isAllowed(b, a);
                // A fraction of 0.5 with bests 0.4 and 0.2 gives a cutoff of 0.1, so a pair at
                // 0.08 is out. With the default of 0, only the positivity test decides.
                double cutoff = associationFraction * Math.min(best[a], best[b]);
                boolean associated = mi[a][b] >= cutoff && mi[a][b] > 0.0;
                candidate[a][b] = candidate[b][a] = allowed && associated;
            }
        }
        // Required pairs are marked after the gate and override it, whatever their mutual
        // information or permission.
        for (int[] edge : knowledge.getRequiredEdges()) {
            candidate[edge[0]][edge[1]] = candidate[edge[1]][edge[0]] = true;
        }
        for (int[] adj : knowledge.getRequiredAdjacencies()) {
            candidate[adj[0]][adj[1]] = candidate[adj[1]][adj[0]] = true;
        }
        return candidate;
    }

    /**
     * Seeds a maximum-mutual-information spanning forest: walking candidate pairs from strongest
     * to weakest mutual information and adding an edge only when it joins two previously separate
     * components, starting from the components of the edges already in the graph. Each link is
     * oriented via {@link #addOriented}.
     */
    private void seedSpanningForest(CausalGraph graph, double[][] mi, boolean[][] candidate) {
        // This is a union-find parent array in which each variable starts as its own root.
        int[] component = new int[variableCount];
        for (int i = 0; i < variableCount; i++) {
            component[i] = i;
        }
        // Variables already joined by graph edges share a component, so no second path is seeded
        // between them.
        for (int[] edge : graph.edgeList()) {
            union(component, edge[0], edge[1]);
        }
        List<int[]> pairs = new ArrayList<int[]>();
        for (int a = 0; a < variableCount; a++) {
            for (int b = a + 1; b < variableCount; b++) {
                if (candidate[a][b]) {
                    pairs.add(new int[]{a, b});
                }
            }
        }
        // The negated key sorts strongest first, Kruskal style, giving a maximum spanning forest
        // over the candidates. List.sort is stable, so ties keep the a-then-b scan order.
        pairs.sort(Comparator.comparingDouble(pair -> -mi[pair[0]][pair[1]]));
        for (int[] pair : pairs) {
            int ra = find(component, pair[0]);
            int rb = find(component, pair[1]);
            if (ra != rb) {
                addOriented(graph, pair[0], pair[1]);
                union(component, pair[0], pair[1]);
            }
        }
    }

    /**
     * Joins disconnected components with the highest-mutual-information allowed edge, oriented
     * through {@link #addOriented}, until the graph is one connected structure. A bridge is
     * allowed if knowledge allows at least one of its directions; mutual information is not
     * gated here, so a weak but necessary bridge can be added.
     *
     * @throws StructureLearningException if no allowed bridge exists in either direction between any
     *                                    two remaining components
     */
    private void connect(CausalGraph graph, double[][] mi) {
        // Components are rebuilt from the graph as refinement left it.
        int[] component = new int[variableCount];
        for (int i = 0; i < variableCount; i++) {
            component[i] = i;
        }
        for (int[] edge : graph.edgeList()) {
            union(component, edge[0], edge[1]);
        }
        while (componentCount(component) > 1) {
            int bestA = -1;
            int bestB = -1;
            // Starting below zero lets a pair with zero mutual information still serve as a
            // bridge.
            double bestMi = -1.0;
            for (int a = 0; a < variableCount; a++) {
                for (int b = 0; b < variableCount; b++) {
                    if (a == b || find(component, a) == find(component, b)) {
                        continue;
                    }
                    // The strict comparison keeps the first pair found among equal values.
                    if (mi[a][b] > bestMi && (knowledge.isAllowed(a, b) || knowledge.isAllowed(b, a))) {
                        bestMi = mi[a][b];
                        bestA = a;
                        bestB = b;
                    }
                }
            }
            // No pair across the remaining components is allowed in either direction.
            if (bestA < 0) {
                throw new StructureLearningException("Cannot connect the discovered structure: knowledge forbids every remaining edge between the disconnected parts, in both directions. Relax a forbidden edge or a tier, or use a search that does not guarantee connectedness.");
            }
            addOriented(graph, bestA, bestB);
            union(component, bestA, bestB);
        }
    }

    private int componentCount(int[] component) {
        int count = 0;
        for (int i = 0; i < variableCount; i++) {
            // Each root stands for one component.
            if (find(component, i) == i) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds the pair as a single directed edge in a knowledge-allowed, acyclic direction: first
     * {@code a -> b}, then {@code b -> a}, within the in-degree cap; failing both, the same two
     * directions ignoring the cap. Adds nothing if neither direction is possible.
     */
    private void addOriented(CausalGraph graph, int a, int b) {
        // A direction within the in-degree cap is preferred over the stated order; the cap is
        // dropped only when both capped directions fail.
        if (canOrient(graph, a, b, true)) {
            graph.addDirected(a, b);
        } else if (canOrient(graph, b, a, true)) {
            graph.addDirected(b, a);
        } else if (canOrient(graph, a, b, false)) {
            graph.addDirected(a, b);
        } else if (canOrient(graph, b, a, false)) {
            graph.addDirected(b, a);
        }
    }

    private boolean canOrient(CausalGraph graph, int from, int to, boolean respectInDegree) {
        return knowledge.isAllowed(from, to)
                && !graph.wouldCreateCycle(from, to)
                && (!respectInDegree || graph.getParents(to).length < maxInDegree);
    }

    private static int find(int[] component, int node) {
        while (component[node] != node) {
            // This is path halving: each step points the node at its grandparent, which shortens
            // later lookups.
            component[node] = component[component[node]];
            node = component[node];
        }
        return node;
    }

    private static void union(int[] component, int a, int b) {
        // Links a's root under b's root without rank; path halving keeps the trees shallow.
        component[find(component, a)] = find(component, b);
    }

    /**
     * Greedy hill climbing on the score: each iteration applies the best improving move among
     * adding a candidate edge, removing an unprotected directed edge and reversing one. Additions
     * are knowledge-allowed, association-gated, acyclic and within the in-degree cap. With
     * {@code preserveConnectedness}, a removal that would disconnect the graph is not considered.
     * Stops when no move improves the score or the iteration cap is reached.
     */
    private void orientAndRefine(CausalGraph graph, boolean[][] candidate, boolean preserveConnectedness) {
        // Moves vetoed by the guard stay vetoed for the rest of this pass, so the loop converges
        // even when the highest-scoring move is one the guard refuses.
        Set<Long> refused = new HashSet<>();
        for (int iteration = 0; iteration < maxIterations; iteration++) {
            SearchStop.ifInterrupted("SaiyanH");
            // Starting at zero admits only strictly improving moves.
            double bestGain = 0.0;
            int bestType = -1;
            int bestFrom = -1;
            int bestTo = -1;
            for (int a = 0; a < variableCount; a++) {
                for (int b = 0; b < variableCount; b++) {
                    if (a == b) {
                        continue;
                    }
                    if (!graph.isAdjacent(a, b)) {
                        if (candidate[a][b]
                                && knowledge.isAllowed(a, b)
                                && !graph.wouldCreateCycle(a, b)
                                && graph.getParents(b).length < maxInDegree
                                && !refused.contains(moveKey(ADD, a, b))) {
                            // This is the gain for b from taking a as an extra parent.
                            double gain = delta(graph, b, a, true);
                            if (gain > bestGain) {
                                bestGain = gain;
                                bestType = ADD;
                                bestFrom = a;
                                bestTo = b;
                            }
                        }
                    } else if (graph.isDirected(a, b) && !knowledge.isProtected(a, b)) {
                        // An edge stays only when removing it would not improve the child's local
                        // score. Protected edges are exempt.
                        double removeGain = delta(graph, b, a, false);
                        // The connectivity walk runs only for a removal that would already win.
                        if (removeGain > bestGain && (!preserveConnectedness || staysConnectedWithout(graph, a, b))) {
                            bestGain = removeGain;
                            bestType = REMOVE;
                            bestFrom = a;
                            bestTo = b;
                        }
                        // Reversal makes a the child of b, so the cap is checked on a's parents.
                        if (knowledge.isAllowed(b, a) && graph.getParents(a).length < maxInDegree) {
                            // Remove the edge in place to test acyclicity of the reversal, then put it
                            // back; only the best move is applied below.
                            graph.removeEdge(a, b);
                            // With a -> b present, b -> a would always close a cycle, so the test
                            // needs the edge taken out.
                            boolean reverses = !graph.wouldCreateCycle(b, a);
                            graph.addDirected(a, b);
                            if (reverses && !refused.contains(moveKey(REVERSE, a, b))) {
                                // This sums the two families: b's gain from losing parent a plus
                                // a's gain from gaining parent b. With a -> b back in place, a's
                                // parent set is unchanged.
                                double reverseGain = delta(graph, b, a, false) + deltaAfterRemoval(graph, a, b);
                                if (reverseGain > bestGain) {
                                    bestGain = reverseGain;
                                    bestType = REVERSE;
                                    bestFrom = a;
                                    bestTo = b;
                                }
                            }
                        }
                    }
                }
            }
            // Convergence: stop once no move improves the score.
            if (bestType < 0 || bestGain <= 1e-9) {
                break;
            }
            // A move the clique-cost guard refuses is remembered and skipped.
            if (!allowedByCliqueCost(graph, bestType, bestFrom, bestTo)) {
                // A refused move still uses up an iteration, so refusals count against
                // maxIterations.
                refused.add(moveKey(bestType, bestFrom, bestTo));
                continue;
            }
            switch (bestType) {
                case ADD -> graph.addDirected(bestFrom, bestTo);
                case REMOVE -> graph.removeEdge(bestFrom, bestTo);
                case REVERSE -> {
                    graph.removeEdge(bestFrom, bestTo);
                    graph.addDirected(bestTo, bestFrom);
                }
                default -> {
                    return;
                }
            }
        }
    }

    /**
     * Whether a move survives the optional clique-cost guard. Removal only sparsifies and so is
     * always admitted; an adding or reversing move is trial-applied to a copy and refused when the
     * copy is outside the guard's budget. Always admitted when no guard is armed or it is disabled.
     */
    private boolean allowedByCliqueCost(CausalGraph graph, int type, int a, int b) {
        if (cliqueCostGuard == null || cliqueCostGuard.isDisabled() || type == REMOVE) {
            return true;
        }
        // The trial runs on a copy, so a refused move leaves the live graph untouched.
        CausalGraph trial = new CausalGraph(graph);
        if (type == ADD) {
            trial.addDirected(a, b);
        } else {
            trial.removeEdge(a, b);
            trial.addDirected(b, a);
        }
        return cliqueCostGuard.isWithinBudget(trial);
    }

    /** A unique key for one move, so the guard can remember a refused move without re-scoring it. */
    private static long moveKey(int type, int a, int b) {
        // Type sits in bits 40 and up, a in bits 20–39 and b in bits 0–19, so keys stay unique
        // while indices are below 2^20. REVERSE (2) with 3 and 5 gives 2·2^40 + 3·2^20 + 5.
        return (((long) type << 40) | ((long) a << 20) | b);
    }

    /**
     * The local-score change from adding {@code newParent} to {@code child}'s parent set
     * ({@code adding} true) or removing it ({@code adding} false). The child's parent set without
     * {@code newParent} is {@code without}, and with it added is {@code with}.
     */
    private double delta(CausalGraph graph, int child, int newParent, boolean adding) {
        int[] current = graph.getParents(child);
        // newParent is removed whether or not it is present, so one formula serves both
        // directions, and a positive result is an improvement either way.
        int[] without = GesSearch.difference(current, new int[]{newParent});
        int[] with = GesSearch.union(without, new int[]{newParent});
        return adding
                ? score.localScore(child, with) - score.localScore(child, without)
                : score.localScore(child, without) - score.localScore(child, with);
    }

    /**
     * The gain for {@code from} from taking {@code to} as an extra parent:
     * {@code score(from | parents + to) - score(from | parents)}.
     */
    private double deltaAfterRemoval(CausalGraph graph, int from, int to) {
        int[] current = graph.getParents(from);
        // Scored on from's own family, with to added to its current parents.
        int[] with = GesSearch.union(current, new int[]{to});
        return score.localScore(from, with) - score.localScore(from, current);
    }

    /** Whether the skeleton stays connected with the adjacency between {@code from} and {@code to} ignored. */
    private boolean staysConnectedWithout(CausalGraph graph, int from, int to) {
        boolean[] seen = new boolean[variableCount];
        int[] stack = new int[variableCount];
        int top = 0;
        // The walk starts at variable 0, and the graph is connected iff every variable is reached.
        stack[top++] = 0;
        seen[0] = true;
        int count = 1;
        while (top > 0) {
            int node = stack[--top];
            for (int next = 0; next < variableCount; next++) {
                // The ignored adjacency is skipped both ways, since the walk is undirected.
                if (!seen[next] && graph.isAdjacent(node, next)
                        && !(node == from && next == to)
                        && !(node == to && next == from)) {
                    seen[next] = true;
                    count++;
                    stack[top++] = next;
                }
            }
        }
        return count == variableCount;
    }

    /**
     * Whether the skeleton is connected — every variable reachable from every other over the
     * undirected skeleton.
     *
     * @param graph the discovered structure
     *
     * @return true iff every variable shares one connected network with every other
     */
    public static boolean isConnected(CausalGraph graph) {
        // An empty or one-variable graph counts as connected.
        if (graph.size() <= 1) {
            return true;
        }
        boolean[] seen = new boolean[graph.size()];
        int[] stack = new int[graph.size()];
        int top = 0;
        stack[top++] = 0;
        seen[0] = true;
        int count = 1;
        while (top > 0) {
            int node = stack[--top];
            for (int neighbour : graph.getAdjacent(node)) {
                if (!seen[neighbour]) {
                    seen[neighbour] = true;
                    count++;
                    stack[top++] = neighbour;
                }
            }
        }
        return count == graph.size();
    }

    @Override
    public String toString() {
        return "SaiyanHSearch(" + variableCount + " variables, association fraction " + associationFraction + ")";
    }
}

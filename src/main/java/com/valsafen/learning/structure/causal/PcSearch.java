/*
 * Builds a pattern in stages that must run in order. First, adjacencies starts from every pair
 * knowledge allows and removes links by conditional tests, filling an Adjacencies record with
 * separating sets, each pair's largest p-value and the set that gave it. Then search orients the
 * links knowledge fixes, reads all unshielded triples with a TripleReader, orients the colliders,
 * runs Meek's rules with the ambiguous triples excluded, and trims the result using those
 * p-values. The Adjacencies arrays are written only through separates and removeNonDiscoveries.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/**
 * PC (Spirtes and Glymour, 1991) and the conservative CPC (Ramsey, Zhang and Spirtes, 2006).
 *
 * <p>The adjacency search is order-independent: at each depth every link is tested against the
 * subsets of that size of its ends' neighbours as they stood when the depth began, and removed
 * once one separates the pair. Unshielded triples are then read as colliders: from the recorded
 * separating set, or by default from the neighbour subset with the largest p-value; CPC reads
 * every separating subset, orients a collider only when none holds the middle variable and
 * leaves the triple unoriented (and out of Meek's rules) when some do and some do not. Meek's
 * rules finish the pattern.</p>
 */
public class PcSearch {

    /**
     * Answers of TripleReader.read. Only COLLIDER triples get oriented, and only AMBIGUOUS ones
     * are kept out of Meek's rules.
     */
    static final int COLLIDER = 0;
    static final int NONCOLLIDER = 1;
    static final int AMBIGUOUS = 2;

    /** How an unshielded triple is read. */
    enum TripleRule { SEPSET, MAX_P, CONSERVATIVE }

    private final IndependenceTest test;
    private final Knowledge knowledge;
    private boolean conservative;
    private boolean sepsetColliders;
    /**
     * Zero leaves each test's own decision in charge. Above zero, separates compares p-values
     * against this level instead.
     */
    private double falseDiscoveryRate;
    private FalseDiscoveryRate.Procedure procedure = FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG;
    private int maxDepth = -1;
    private UntestedEdgeRule untestedEdgeRule = UntestedEdgeRule.DEFAULT;
    /**
     * Null disables trimming, since trimToBudget's loop needs a guard.
     */
    private CliqueCostGuard guard;

    public PcSearch(IndependenceTest test, Knowledge knowledge) {
        this.test = test;
        this.knowledge = knowledge;
    }

    /** CPC: colliders only where every separating set leaves the middle variable out. */
    public PcSearch withConservative(boolean conservative) {
        this.conservative = conservative;
        return this;
    }

    /** Whether colliders are read from the recorded separating sets rather than the largest p-value. */
    public PcSearch withSepsetColliders(boolean sepsetColliders) {
        this.sepsetColliders = sepsetColliders;
        return this;
    }

    /**
     * Removes links by false-discovery-rate control at this level (0 disables): after each depth a
     * link stays only while its largest p-value so far is a discovery among every tested pair's.
     */
    public PcSearch withFalseDiscoveryRate(double q) {
        this.falseDiscoveryRate = q;
        return this;
    }

    /** The step-up procedure for that rate. */
    public PcSearch withFalseDiscoveryProcedure(FalseDiscoveryRate.Procedure procedure) {
        this.procedure = procedure;
        return this;
    }

    /** The largest conditioning set; negative for no limit. */
    public PcSearch withMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    /**
     * CORROBORATED tests each link only against its smaller-neighbourhood end's subsets, then keeps
     * a surviving link only if it stays dependent given the neighbours of both ends most associated
     * with them (at most max-depth of them).
     */
    public PcSearch withUntestedEdgeRule(UntestedEdgeRule rule) {
        this.untestedEdgeRule = rule;
        return this;
    }

    /** Drops the weakest links of the finished pattern until it fits the guard's budget. */
    public PcSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.guard = guard;
        return this;
    }

    /** The CPDAG (for CPC, the pattern with its ambiguous triples unoriented). */
    public CausalGraph search() {
        String name = conservative ? "CPC" : "PC";
        Adjacencies found = adjacencies(name);
        CausalGraph g = found.graph;
        // Knowledge first, and no Meek rule before the colliders, which the rules build on.
        for (int[] e : g.edgeList()) {
            boolean forward = knowledge.isAllowed(e[0], e[1]);
            // When exactly one direction is allowed, the arrow is fixed. When both or neither are,
            // the link stays undirected for the triple and Meek phases.
            if (forward != knowledge.isAllowed(e[1], e[0])) {
                g.addDirected(forward ? e[0] : e[1], forward ? e[1] : e[0]);
            }
        }
        // CONSERVATIVE takes precedence over the sepset flag, and MAX_P is used when neither is
        // set.
        TripleReader reader = new TripleReader(test, g, maxDepth, conservative ? TripleRule.CONSERVATIVE
                : sepsetColliders ? TripleRule.SEPSET : TripleRule.MAX_P, found.sepsets);
        Set<List<Integer>> ambiguous = new HashSet<>();
        List<int[]> colliders = new ArrayList<>();
        // Every triple is read before any is oriented, so the reading does not depend on the order.
        for (int[] t : unshieldedTriples(g)) {
            SearchStop.ifInterrupted(name);
            int kind = reader.read(t[0], t[1], t[2]);
            if (kind == COLLIDER) {
                colliders.add(t);
            } else if (kind == AMBIGUOUS) {
                ambiguous.add(tripleKey(t[0], t[1], t[2]));
            }
        }
        for (int[] t : colliders) {
            int x = t[0];
            int z = t[1];
            int y = t[2];
            // Arrowheads are added one collider at a time. An earlier collider can leave z
            // pointing at x or y, or make a cycle possible, and the later collider is then skipped
            // whole rather than half-oriented.
            if (knowledge.isAllowed(x, z) && knowledge.isAllowed(y, z) && !g.isDirected(z, x) && !g.isDirected(z, y)
                    && !g.wouldCreateCycle(x, z) && !g.wouldCreateCycle(y, z)) {
                g.addDirected(x, z);
                g.addDirected(y, z);
            }
        }
        // The predicate receives each triple as x, z, y, and tripleKey makes it match whichever
        // end comes first.
        GraphTransforms.meekClosure(g, t -> ambiguous.contains(tripleKey(t[0], t[1], t[2])));
        // Does nothing without a guard. The weakness table ranks which links go first.
        trimToBudget(g, guard, knowledge, found.weakness);
        return g;
    }

    /** Every unshielded triple {x, z, y} with x below y. */
    static List<int[]> unshieldedTriples(CausalGraph g) {
        List<int[]> out = new ArrayList<>();
        // Each pair of z's neighbours is taken once (j above i), so every unshielded triple
        // appears once for its middle variable.
        for (int z = 0; z < g.size(); z++) {
            int[] around = g.getAdjacent(z);
            for (int i = 0; i < around.length; i++) {
                for (int j = i + 1; j < around.length; j++) {
                    if (!g.isAdjacent(around[i], around[j])) {
                        out.add(new int[]{around[i], z, around[j]});
                    }
                }
            }
        }
        return out;
    }

    /** What the adjacency phase found. */
    static final class Adjacencies {
        final CausalGraph graph;
        /** The separating set recorded for each unlinked pair; null where none is known. */
        final int[][][] sepsets;
        /** The largest p-value met for each pair, -1 where untested: how weak its link is. */
        final double[][] weakness;
        /** The conditioning set that gave that p-value. */
        final int[][][] weakest;

        Adjacencies(CausalGraph graph) {
            int n = graph.size();
            this.graph = graph;
            this.sepsets = new int[n][n][];
            this.weakest = new int[n][n][];
            this.weakness = new double[n][n];
            // -1 sits below every p-value, so the first valid test always replaces it.
            // removeNonDiscoveries uses a nonnegative entry to tell which pairs were tested.
            for (double[] row : weakness) {
                Arrays.fill(row, -1.0);
            }
        }
    }

    /** The adjacency phase alone, with undirected links; the search name is for the stop message. */
    Adjacencies adjacencies(String search) {
        int n = test.getVariableCount();
        Adjacencies a = new Adjacencies(new CausalGraph(test.getVariableNames()));
        CausalGraph g = a.graph;
        for (int x = 0; x < n; x++) {
            for (int y = x + 1; y < n; y++) {
                // Starts from the complete graph minus the pairs knowledge forbids in both
                // directions, unless the pair is protected.
                if (knowledge.isAllowed(x, y) || knowledge.isAllowed(y, x) || isProtected(x, y)) {
                    g.addUndirected(x, y);
                }
            }
        }
        boolean fast = untestedEdgeRule == UntestedEdgeRule.CORROBORATED;
        double[][] marginal = null;
        // The loop stops at maxDepth, or once no side had more neighbours than the depth just
        // tried, since no larger subset then exists.
        for (int depth = 0; maxDepth < 0 || depth <= maxDepth; depth++) {
            int[][] neighbours = new int[n][];
            // Read before any removal at this depth. Calling g.getAdjacent inside the edge loop
            // instead would make the result depend on edge order.
            for (int v = 0; v < n; v++) {
                neighbours[v] = g.getAdjacent(v);
            }
            boolean more = false;
            for (int[] e : g.edgeList()) {
                SearchStop.ifInterrupted(search);
                int x = e[0];
                int y = e[1];
                if (isProtected(x, y)) {
                    continue;
                }
                int[] ofX = without(neighbours[x], y);
                int[] ofY = without(neighbours[y], x);
                // CORROBORATED tests only the smaller neighbourhood, x's on a tie. Otherwise both
                // ends are tried, and the first side that separates the pair ends the link.
                int[][] sides = fast ? new int[][]{ofX.length <= ofY.length ? ofX : ofY} : new int[][]{ofX, ofY};
                for (int[] side : sides) {
                    // Records whether a larger subset exists for the next depth. It is not updated
                    // for the second side once the first side removes the link.
                    more |= side.length > depth;
                    // Both size bounds equal depth, so only sets of exactly that size are tried.
                    // At depth 0 that is the single empty set, a marginal test.
                    if (side.length >= depth && anySubset(side, depth, depth, s -> separates(x, y, s, a))) {
                        g.removeEdge(x, y);
                        break;
                    }
                }
            }
            if (falseDiscoveryRate > 0) {
                // Runs after each depth over every pair's largest p-value so far, including pairs
                // already removed.
                removeNonDiscoveries(a);
            }
            // Copies weakness right after depth 0, while each entry is still a marginal p-value.
            // Later depths can only raise the entries, and corroborate ranks neighbours by these
            // marginal values.
            if (depth == 0 && fast) {
                marginal = new double[n][];
                for (int v = 0; v < n; v++) {
                    marginal[v] = a.weakness[v].clone();
                }
            }
            if (!more) {
                break;
            }
        }
        if (fast) {
            corroborate(a, marginal, search);
        }
        return a;
    }

    /** Keeps each surviving link only if a test given its ends' most associated neighbours still finds dependence. */
    private void corroborate(Adjacencies a, double[][] marginal, String search) {
        CausalGraph g = a.graph;
        for (int[] e : g.edgeList()) {
            SearchStop.ifInterrupted(search);
            int x = e[0];
            int y = e[1];
            if (isProtected(x, y)) {
                continue;
            }
            // Pools both ends' other neighbours once each and orders them by the smaller of their
            // marginal p-values with either end, since smaller means more associated. It keeps the
            // first maxDepth of them; maxDepth 0 gives a marginal test. Example: marginals 0.01
            // and 0.3 for v, and 0.2 and 0.04 for w, rank v (0.01) before w (0.04).
            int[] s = IntStream.concat(Arrays.stream(without(g.getAdjacent(x), y)),
                            Arrays.stream(without(g.getAdjacent(y), x))).distinct().boxed()
                    .sorted(Comparator.comparingDouble(v -> Math.min(marginal[x][v], marginal[y][v])))
                    .mapToInt(Integer::intValue).limit(maxDepth < 0 ? Long.MAX_VALUE : maxDepth).toArray();
            // One test decides, and its p-value and separating set are recorded like any other.
            if (separates(x, y, s, a)) {
                g.removeEdge(x, y);
            }
        }
    }

    /** Removes every unprotected link whose largest p-value is above the false-discovery cutoff. */
    private void removeNonDiscoveries(Adjacencies a) {
        int n = a.graph.size();
        // Room for every unordered pair, but only the m tested ones are passed on.
        double[] family = new double[n * (n - 1) / 2];
        int m = 0;
        for (int x = 0; x < n; x++) {
            for (int y = x + 1; y < n; y++) {
                if (a.weakness[x][y] >= 0) {
                    family[m++] = a.weakness[x][y];
                }
            }
        }
        double cut = FalseDiscoveryRate.cutoff(Arrays.copyOf(family, m), falseDiscoveryRate, procedure);
        for (int[] e : a.graph.edgeList()) {
            if (!isProtected(e[0], e[1]) && a.weakness[e[0]][e[1]] > cut) {
                a.graph.removeEdge(e[0], e[1]);
                // The set behind the largest p-value becomes the separating set, so triple reading
                // has one for this pair.
                a.sepsets[e[0]][e[1]] = a.sepsets[e[1]][e[0]] = a.weakest[e[0]][e[1]];
            }
        }
    }

    /**
     * Runs one test of x and y given s: records its p-value and, when it separates the pair (p above
     * the false-discovery level when one is set), the separating set.
     */
    boolean separates(int x, int y, int[] s, Adjacencies a) {
        // An invalid result leaves weakness and sepsets unchanged.
        IndependenceTest.Result r = test.checkIndependence(x, y, s);
        // A test that could not run counts as dependent.
        if (!r.isValid()) {
            return false;
        }
        double p = r.getPValue();
        // Both entries are kept symmetric, each the maximum over every valid test of the pair so
        // far.
        if (p > a.weakness[x][y]) {
            a.weakness[x][y] = a.weakness[y][x] = p;
            a.weakest[x][y] = a.weakest[y][x] = s.clone();
        }
        // Under false-discovery control, the raw p-value is compared with q itself and the test's
        // own decision is ignored. The rate-wide cut is applied later, in removeNonDiscoveries.
        if (falseDiscoveryRate > 0 ? p > falseDiscoveryRate : r.isIndependent()) {
            // Stored as a copy, so the record does not share the caller's array.
            a.sepsets[x][y] = a.sepsets[y][x] = s.clone();
            return true;
        }
        return false;
    }

    private boolean isProtected(int x, int y) {
        return knowledge.isProtected(x, y) || knowledge.isProtected(y, x);
    }

    /**
     * Reads unshielded triples x - z - y: by the recorded separating set (ambiguous where none is
     * known), by the subset of x's or y's other neighbours with the largest p-value, or
     * conservatively by every such subset that separates the pair (the recorded set where none
     * does). Each pair's subsets are tested once for all its middle variables.
     */
    static final class TripleReader {
        private record Evidence(int[] best, List<int[]> separating) {
        }

        private final IndependenceTest test;
        private final CausalGraph g;
        private final int maxDepth;
        private final TripleRule rule;
        private final int[][][] sepsets;
        /**
         * Caches each unordered pair's tests, so all triples x - z - y over the same pair reuse
         * one round of tests.
         */
        private final Map<List<Integer>, Evidence> evidence = new HashMap<>();

        TripleReader(IndependenceTest test, CausalGraph g, int maxDepth, TripleRule rule, int[][][] sepsets) {
            this.test = test;
            this.g = g;
            this.maxDepth = maxDepth;
            this.rule = rule;
            this.sepsets = sepsets;
        }

        /** COLLIDER, NONCOLLIDER or AMBIGUOUS. */
        int read(int x, int z, int y) {
            int[] sepset = sepsets[x][y];
            if (rule == TripleRule.SEPSET) {
                return sepset == null ? AMBIGUOUS : contains(sepset, z) ? NONCOLLIDER : COLLIDER;
            }
            // The key is min then max, so x - z - y and y - z - x share one cached entry.
            Evidence e = evidence.computeIfAbsent(List.of(Math.min(x, y), Math.max(x, y)), k -> evidence(x, y));
            if (rule == TripleRule.MAX_P) {
                return e.best() == null ? AMBIGUOUS : contains(e.best(), z) ? NONCOLLIDER : COLLIDER;
            }
            // When no subset separates the pair, the recorded set is used instead. with == without
            // covers both mixed sets (for example {z} and {}) and no sets at all, and both give
            // AMBIGUOUS.
            List<int[]> sets = e.separating().isEmpty() && sepset != null ? List.of(sepset) : e.separating();
            boolean with = sets.stream().anyMatch(s -> contains(s, z));
            boolean without = sets.stream().anyMatch(s -> !contains(s, z));
            return with == without ? AMBIGUOUS : with ? NONCOLLIDER : COLLIDER;
        }

        private Evidence evidence(int x, int y) {
            // One-element arrays let the lambda update these values. -1 sits below any valid
            // p-value.
            double[] bestP = {-1.0};
            int[][] best = {null};
            List<int[]> separating = new ArrayList<>();
            // Both ends' neighbourhoods are tried, so the empty set and any shared subset are
            // tested twice. Sizes run from 0 up to maxDepth, or every size when it is negative.
            for (int[] side : new int[][]{without(g.getAdjacent(x), y), without(g.getAdjacent(y), x)}) {
                anySubset(side, 0, maxDepth, s -> {
                    IndependenceTest.Result r = test.checkIndependence(x, y, s);
                    // The strict > keeps the first subset that reaches the top p-value.
                    if (r.isValid() && r.getPValue() > bestP[0]) {
                        bestP[0] = r.getPValue();
                        best[0] = s;
                    }
                    if (r.isValid() && r.isIndependent()) {
                        separating.add(s);
                    }
                    // Never stops anySubset early, so every subset gets tested.
                    return false;
                });
            }
            return new Evidence(best[0], separating);
        }
    }

    /** The key of the unshielded triple x - z - y, the same from either end. */
    static List<Integer> tripleKey(int x, int z, int y) {
        return List.of(Math.min(x, y), z, Math.max(x, y));
    }

    /**
     * Calls visit on each subset of the candidates of size minSize up to maxSize (every size when
     * negative), smallest first, until it answers true; whether one did.
     */
    static boolean anySubset(int[] from, int minSize, int maxSize, Predicate<int[]> visit) {
        // When minSize exceeds top, no size runs and the answer is false.
        int top = maxSize < 0 ? from.length : Math.min(maxSize, from.length);
        for (int size = minSize; size <= top; size++) {
            // The index starts at 0..size-1, the first combination. Size 0 gives one visit with
            // the empty subset, because nextCombination then returns false at once.
            int[] index = new int[size];
            for (int i = 0; i < size; i++) {
                index[i] = i;
            }
            do {
                int[] subset = new int[size];
                for (int i = 0; i < size; i++) {
                    subset[i] = from[index[i]];
                }
                if (visit.test(subset)) {
                    return true;
                }
            } while (nextCombination(index, from.length));
        }
        return false;
    }

    /** Steps the index to the next subset of its size of 0..n-1 in lexicographic order; false after the last. */
    private static boolean nextCombination(int[] index, int n) {
        int k = index.length;
        // Finds the rightmost position below its ceiling n - k + i, increases it, and resets the
        // positions after it to consecutive values. Example: with n = 4 and k = 2, {0, 3} has
        // position 1 at its ceiling 3, so position 0 rises, giving {1, 2}.
        for (int i = k - 1; i >= 0; i--) {
            if (index[i] < n - k + i) {
                index[i]++;
                for (int j = i + 1; j < k; j++) {
                    index[j] = index[j - 1] + 1;
                }
                return true;
            }
        }
        return false;
    }

    static int[] without(int[] values, int dropped) {
        return Arrays.stream(values).filter(v -> v != dropped).toArray();
    }

    static boolean contains(int[] values, int wanted) {
        for (int v : values) {
            if (v == wanted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops links until the graph's clique cost fits the guard's budget: each time the unprotected
     * link with the largest p-value inside the most expensive clique, else anywhere. Whether any went.
     */
    static boolean trimToBudget(CausalGraph g, CliqueCostGuard guard, Knowledge knowledge, double[][] weakness) {
        boolean trimmed = false;
        // Stops once the graph is within budget or out of links. Each round recomputes the most
        // expensive clique, since removing a link can change it.
        while (guard != null && g.getEdgeCount() > 0 && !guard.isWithinBudget(g)) {
            boolean[] inClique = new boolean[g.size()];
            for (int v : guard.worstClique(g)) {
                inClique[v] = true;
            }
            int[] chosen = weakestLink(g, knowledge, weakness, inClique);
            // No removable link lies wholly inside that clique, so the weakest link anywhere is
            // taken.
            if (chosen == null) {
                chosen = weakestLink(g, knowledge, weakness, null);
            }
            // Every link left is protected.
            if (chosen == null) {
                return trimmed;
            }
            g.removeEdge(chosen[0], chosen[1]);
            trimmed = true;
        }
        return trimmed;
    }

    private static int[] weakestLink(CausalGraph g, Knowledge knowledge, double[][] weakness, boolean[] within) {
        int[] chosen = null;
        for (int[] e : g.edgeList()) {
            // In clique mode, both ends must be in the clique. Links protected in either direction
            // are never candidates.
            if (within != null && !(within[e[0]] && within[e[1]])
                    || knowledge.isProtected(e[0], e[1]) || knowledge.isProtected(e[1], e[0])) {
                continue;
            }
            // The largest p-value wins, and the first in edge order on ties. Links with no valid
            // test keep -1 and go last.
            if (chosen == null || weakness[e[0]][e[1]] > weakness[chosen[0]][chosen[1]]) {
                chosen = e;
            }
        }
        return chosen;
    }
}

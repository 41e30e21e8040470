/*
 * Holds background knowledge as n-by-n boolean matrices, a tier per variable and a few flags, all
 * filled by Builder and copied at build(), after which nothing writes them. isAllowed is the one
 * check that combines forbidden edges, reversed required edges, confinement and tiers. seedAll
 * writes required edges, adjacencies and initial guesses into a graph, and confinedTo derives a
 * narrower copy that shares the unchanged arrays. Variables are indices 0 to n - 1 and queries
 * index arrays directly, so an index outside that range throws.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Background knowledge over indexed variables: temporal tiers (a variable may not cause one in an
 * earlier tier; optionally not one in its own tier, and from a next-tier-only tier only the tier
 * directly after), forbidden and required directed edges, required adjacencies, pairs declared
 * to share an unmeasured cause, initial-guess edges and an optional confinement to a subset of the variables. Immutable; made by a
 * {@link Builder}.
 */
public final class Knowledge {

    private final int n;
    private final List<String> names;
    /** Tier of each variable, -1 for none. */
    private final int[] tier;
    private final boolean forbidWithinTiers;
    /**
     * Indexed by tier and only as long as the highest tier passed to nextTierOnly plus one, so
     * lookups check its length first.
     */
    private final boolean[] nextTierOnly;
    private final boolean[][] forbidden;
    /**
     * Directed: required[a][b] alone means a --> b.
     */
    private final boolean[][] required;
    /** Symmetric. */
    private final boolean[][] requiredAdjacent;
    /** Symmetric. */
    private final boolean[][] confounded;
    /**
     * Edges as {from, to}, in the order they were guessed, with duplicates kept.
     */
    private final List<int[]> initialGuess;
    /** Null when every variable may be linked. */
    private final boolean[] confined;

    private Knowledge(int n, List<String> names, int[] tier, boolean forbidWithinTiers, boolean[] nextTierOnly,
                      boolean[][] forbidden, boolean[][] required, boolean[][] requiredAdjacent,
                      boolean[][] confounded, List<int[]> initialGuess, boolean[] confined) {
        this.n = n;
        this.names = names;
        this.tier = tier;
        this.forbidWithinTiers = forbidWithinTiers;
        this.nextTierOnly = nextTierOnly;
        this.forbidden = forbidden;
        this.required = required;
        this.requiredAdjacent = requiredAdjacent;
        this.confounded = confounded;
        this.initialGuess = initialGuess;
        this.confined = confined;
    }

    /** No knowledge over n variables. */
    public static Knowledge none(int n) {
        return builder(n).build();
    }

    /** A builder over n variables. */
    public static Builder builder(int n) {
        return new Builder(n);
    }

    public int getVariableCount() {
        return n;
    }

    /** The variable's tier, or -1 when it has none. */
    public int getTier(int variable) {
        return tier[variable];
    }

    /** True when the knowledge states nothing that constrains a search. */
    public boolean isEmpty() {
        // Initial guesses and next-tier-only flags are not counted: guesses constrain nothing, and
        // next-tier-only has no effect unless some variable has a tier.
        if (confined != null || forbidWithinTiers) {
            return false;
        }
        for (int v = 0; v < n; v++) {
            if (tier[v] >= 0) {
                return false;
            }
            for (int w = 0; w < n; w++) {
                if (forbidden[v][w] || required[v][w] || requiredAdjacent[v][w] || confounded[v][w]) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when the knowledge lets {@code from} be a direct cause of {@code to}. */
    public boolean isAllowed(int from, int to) {
        // The reverse of a required edge is never allowed, and neither is a self-loop.
        if (from == to || forbidden[from][to] || required[to][from]) {
            return false;
        }
        if (confined != null && (!confined[from] || !confined[to])) {
            return false;
        }
        int tf = tier[from];
        int tt = tier[to];
        // A variable without a tier is free of every tier rule, whatever the other variable's
        // tier.
        if (tf < 0 || tt < 0) {
            return true;
        }
        if (tf > tt || (tf == tt && forbidWithinTiers)) {
            return false;
        }
        // Example: with tier 0 next-tier-only, a link from tier 0 to tier 1 is allowed and one
        // from tier 0 to tier 2 is not; a tier past the array's end has no such limit.
        return !(tf < nextTierOnly.length && nextTierOnly[tf] && tt > tf + 1);
    }

    /** True when {@code from --> to} is required. */
    public boolean isRequired(int from, int to) {
        return required[from][to];
    }

    /** True when the edge from {@code from} to {@code to} may not be removed: required, or a required adjacency. */
    public boolean isProtected(int from, int to) {
        // Required adjacencies are symmetric and protect both directions, while a required edge
        // protects only its own direction.
        return required[from][to] || requiredAdjacent[from][to];
    }

    /** The required edges as {from, to}, in index order. */
    public List<int[]> getRequiredEdges() {
        List<int[]> out = new ArrayList<>();
        for (int a = 0; a < n; a++) {
            for (int b = 0; b < n; b++) {
                // Row-major, so the list is sorted by from and then by to.
                if (required[a][b]) {
                    out.add(new int[]{a, b});
                }
            }
        }
        return out;
    }

    /** The required adjacencies of no stated direction as {a, b} with a below b. */
    public List<int[]> getRequiredAdjacencies() {
        List<int[]> out = new ArrayList<>();
        for (int a = 0; a < n; a++) {
            // Only the upper triangle is read, so each symmetric pair appears once.
            for (int b = a + 1; b < n; b++) {
                if (requiredAdjacent[a][b]) {
                    out.add(new int[]{a, b});
                }
            }
        }
        return out;
    }

    /** True when the two variables are declared to share an unmeasured cause. */
    public boolean isConfounded(int a, int b) {
        return confounded[a][b];
    }

    /**
     * This knowledge with every edge touching a variable outside the members forbidden; the
     * required edges and adjacencies outside the members are dropped.
     */
    public Knowledge confinedTo(boolean[] members) {
        // Cloned so the caller's array is untouched, then intersected with any existing
        // confinement, so repeated calls can only narrow it. Example: knowledge confined to {0, 1}
        // and asked for {1, 2} ends up with only 1.
        boolean[] inside = members.clone();
        if (confined != null) {
            for (int v = 0; v < n; v++) {
                inside[v] &= confined[v];
            }
        }
        boolean[][] req = copy(required);
        boolean[][] adj = copy(requiredAdjacent);
        for (int a = 0; a < n; a++) {
            for (int b = 0; b < n; b++) {
                // Forbidden edges, tiers and confounded pairs stay as they are; isAllowed enforces
                // the confinement itself through the new inside array.
                if (!inside[a] || !inside[b]) {
                    req[a][b] = false;
                    adj[a][b] = false;
                }
            }
        }
        List<int[]> guess = new ArrayList<>();
        for (int[] e : initialGuess) {
            if (inside[e[0]] && inside[e[1]]) {
                guess.add(e);
            }
        }
        // tier, nextTierOnly, forbidden and confounded are shared with this object rather than
        // copied; neither object writes them after construction.
        return new Knowledge(n, names, tier, forbidWithinTiers, nextTierOnly, forbidden, req, adj, confounded, guess, inside);
    }

    /** True when no tiered variable comes after a variable of a later tier in the order. */
    public boolean respectsTiers(int[] order) {
        // Untiered variables are skipped wherever they stand. Example: tiers [1, -1, 0] in that
        // order fail at the third variable, since 0 is below the highest tier 1 seen so far.
        int highest = -1;
        for (int v : order) {
            if (tier[v] < 0) {
                continue;
            }
            if (tier[v] < highest) {
                return false;
            }
            highest = tier[v];
        }
        return true;
    }

    /**
     * The order with its tiered variables sorted by tier (stably) into the places tiered variables
     * held; untiered variables keep their places.
     */
    public int[] orderByTier(int[] order) {
        int[] out = order.clone();
        List<Integer> tiered = new ArrayList<>();
        for (int v : order) {
            if (tier[v] >= 0) {
                tiered.add(v);
            }
        }
        // List.sort is stable, so variables of equal tier keep their relative order.
        tiered.sort((a, b) -> Integer.compare(tier[a], tier[b]));
        int next = 0;
        // Example: order [a, b, c] with tiers [1, -1, 0] gives tiered [c, a] after sorting and the
        // result [c, b, a], with b still in its slot.
        for (int i = 0; i < out.length; i++) {
            if (tier[out[i]] >= 0) {
                out[i] = tiered.get(next++);
            }
        }
        return out;
    }

    /**
     * Puts the knowledge's edges into a graph: required edges as directed, required adjacencies
     * in a direction the knowledge allows without a cycle (undirected where neither is), then
     * the initial guesses that are allowed and close no cycle.
     */
    public void seedAll(CausalGraph graph) {
        // Required edges go in first, so the cycle checks for adjacencies and guesses already see
        // them.
        for (int[] e : getRequiredEdges()) {
            graph.addDirected(e[0], e[1]);
        }
        for (int[] e : getRequiredAdjacencies()) {
            // An adjacency is already met when the graph links the pair in any way.
            if (graph.isAdjacent(e[0], e[1])) {
                continue;
            }
            // The lower index is tried as the cause first, then the higher one; an undirected link
            // is the fallback.
            if (isAllowed(e[0], e[1]) && !graph.wouldCreateCycle(e[0], e[1])) {
                graph.addDirected(e[0], e[1]);
            } else if (isAllowed(e[1], e[0]) && !graph.wouldCreateCycle(e[1], e[0])) {
                graph.addDirected(e[1], e[0]);
            } else {
                graph.addUndirected(e[0], e[1]);
            }
        }
        for (int[] e : initialGuess) {
            // Guesses never override an existing link and are dropped without notice when
            // disallowed or when they would close a cycle.
            if (!graph.isAdjacent(e[0], e[1]) && isAllowed(e[0], e[1]) && !graph.wouldCreateCycle(e[0], e[1])) {
                graph.addDirected(e[0], e[1]);
            }
        }
    }

    @Override
    public String toString() {
        // Lists only required edges, forbidden edges and tiers, joined by "; ", for example
        // "required X -> Y; Z in tier 0"; adjacencies, confounded pairs, guesses and confinement
        // are left out.
        StringBuilder sb = new StringBuilder();
        for (int[] e : getRequiredEdges()) {
            sb.append(sb.length() == 0 ? "" : "; ").append("required ").append(name(e[0])).append(" -> ").append(name(e[1]));
        }
        for (int a = 0; a < n; a++) {
            for (int b = 0; b < n; b++) {
                if (forbidden[a][b]) {
                    sb.append(sb.length() == 0 ? "" : "; ").append("forbidden ").append(name(a)).append(" -> ").append(name(b));
                }
            }
        }
        for (int v = 0; v < n; v++) {
            if (tier[v] >= 0) {
                sb.append(sb.length() == 0 ? "" : "; ").append(name(v)).append(" in tier ").append(tier[v]);
            }
        }
        return sb.toString();
    }

    private String name(int v) {
        // Without names, a variable prints as its index.
        return names != null ? names.get(v) : String.valueOf(v);
    }

    private static boolean[][] copy(boolean[][] m) {
        // Clones row by row, so the copy shares no row with the original.
        boolean[][] out = new boolean[m.length][];
        for (int i = 0; i < m.length; i++) {
            out[i] = m[i].clone();
        }
        return out;
    }

    /** Collects knowledge over a fixed number of variables. */
    public static final class Builder {
        private final int n;
        private List<String> names;
        private final int[] tier;
        private boolean forbidWithinTiers;
        /**
         * Grows on demand in nextTierOnly(t).
         */
        private boolean[] nextTierOnly = new boolean[0];
        private final boolean[][] forbidden;
        private final boolean[][] required;
        private final boolean[][] requiredAdjacent;
        private final boolean[][] confounded;
        private final List<int[]> initialGuess = new ArrayList<>();

        private Builder(int n) {
            this.n = n;
            this.tier = new int[n];
            // Every variable starts untiered.
            Arrays.fill(tier, -1);
            this.forbidden = new boolean[n][n];
            this.required = new boolean[n][n];
            this.requiredAdjacent = new boolean[n][n];
            this.confounded = new boolean[n][n];
        }

        /** Names the variables, for messages. */
        public Builder names(List<String> names) {
            if (names.size() != n) {
                throw new IllegalArgumentException("Knowledge over " + n + " variables was given " + names.size() + " names");
            }
            // The list is copied and wrapped, so later changes to the caller's list do not reach
            // the names.
            this.names = Collections.unmodifiableList(new ArrayList<>(names));
            return this;
        }

        /** Puts the variable in tier t (0 first). */
        public Builder tier(int variable, int t) {
            // A later call for the same variable replaces its tier.
            tier[variable] = t;
            return this;
        }

        /** Forbids links between two variables of the same tier. */
        public Builder forbidWithinTiers() {
            forbidWithinTiers = true;
            return this;
        }

        /** Lets variables of tier t cause only the tier directly after it (and their own). */
        public Builder nextTierOnly(int t) {
            if (t >= nextTierOnly.length) {
                // Arrays.copyOf pads with false, so tiers below t that were never named keep no
                // restriction. Example: nextTierOnly(2) on the empty array gives [false, false,
                // true].
                nextTierOnly = Arrays.copyOf(nextTierOnly, t + 1);
            }
            nextTierOnly[t] = true;
            return this;
        }

        /** Forbids from --> to. */
        public Builder forbid(int from, int to) {
            forbidden[from][to] = true;
            return this;
        }

        /** Requires from --> to. */
        public Builder require(int from, int to) {
            required[from][to] = true;
            return this;
        }

        /** Requires a link between a and b in either direction. */
        public Builder requireAdjacency(int a, int b) {
            requiredAdjacent[a][b] = true;
            requiredAdjacent[b][a] = true;
            return this;
        }

        /** Declares that a and b share an unmeasured cause. */
        public Builder confounded(int a, int b) {
            confounded[a][b] = true;
            confounded[b][a] = true;
            return this;
        }

        /** Adds from --> to to the edges a search starts from. */
        public Builder guess(int from, int to) {
            // Repeated guesses are all kept; seedAll skips any whose pair is already linked.
            initialGuess.add(new int[]{from, to});
            return this;
        }

        public Knowledge build() {
            // Clearing these means getRequiredAdjacencies lists only adjacencies with no required
            // direction, and isProtected covers such a pair only in the required direction.
            boolean[][] adj = copy(requiredAdjacent);
            for (int a = 0; a < n; a++) {
                for (int b = 0; b < n; b++) {
                    // A required direction already covers the adjacency.
                    if (required[a][b] || required[b][a]) {
                        adj[a][b] = false;
                    }
                }
            }
            // Everything is copied, so the builder can go on being changed and reused without
            // altering this Knowledge; a newly built Knowledge is never confined.
            return new Knowledge(n, names, tier.clone(), forbidWithinTiers, nextTierOnly.clone(), copy(forbidden),
                    copy(required), adj, copy(confounded), new ArrayList<>(initialGuess), null);
        }
    }
}

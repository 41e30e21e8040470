/*
 * Estimates how costly exact computation on a categorical network would be, from its graph and the
 * dataset's state counts, and compares that with a budget. worstClique builds the moral graph,
 * simulates greedy variable elimination, and keeps the largest clique produced along the way.
 * estimateMaxCliqueCost and isWithinBudget price that clique. Each variable's state count comes
 * from the dataset column of the same name, with a fixed count for names the data lacks.
 */
package com.valsafen.learning.structure.causal;

import java.util.Arrays;

/**
 * A budget on the cost of computing with a categorical network: the size of the largest
 * clique table (the product of its members' state counts) in a junction tree of the
 * network, found by moralising it and eliminating variables greedily, each time the one
 * whose clique table is smallest (fewest fill-in links on a tie).
 */
public class CliqueCostGuard {

    /** States assumed for a graph variable the data lacks, such as a named latent. */
    private static final int LATENT_STATES = 2;

    private final DiscreteDataset data;
    private final double maxCliqueCost;

    /** @param maxCliqueCost the largest clique table allowed; zero, negative or infinite disables the guard */
    public CliqueCostGuard(DiscreteDataset data, double maxCliqueCost) {
        this.data = data;
        this.maxCliqueCost = maxCliqueCost;
    }

    public double getMaxCliqueCost() {
        return maxCliqueCost;
    }

    public boolean isDisabled() {
        // !(x > 0) is also true for NaN, so 0, -1, NaN and +∞ all disable the guard.
        return !(maxCliqueCost > 0.0) || Double.isInfinite(maxCliqueCost);
    }

    /** Whether the graph's largest clique table is within the budget; always so when disabled. */
    public boolean isWithinBudget(CausalGraph graph) {
        return isDisabled() || estimateMaxCliqueCost(graph) <= maxCliqueCost;
    }

    /** The table size of the graph's most expensive clique. */
    public double estimateMaxCliqueCost(CausalGraph graph) {
        // Recomputes the product from the clique's members; this equals the largest cost seen
        // during elimination.
        return cost(graph, worstClique(graph));
    }

    /** The members of the graph's most expensive clique, in ascending order. */
    public int[] worstClique(CausalGraph graph) {
        int n = graph.size();
        double[] states = new double[n];
        boolean[][] linked = new boolean[n][n];
        for (int v = 0; v < n; v++) {
            states[v] = states(graph, v);
            int[] parents = graph.getParents(v);
            // Moralise: parents of a common child are married.
            for (int a : parents) {
                for (int b : parents) {
                    // a != b keeps the diagonal false, so a variable is never its own neighbour
                    // and its states are never counted twice.
                    linked[a][b] |= a != b;
                }
            }
        }
        // Every edge links both ways whatever its marks, so the result is the skeleton plus the
        // marriages.
        for (int[] edge : graph.edgeList()) {
            linked[edge[0]][edge[1]] = true;
            linked[edge[1]][edge[0]] = true;
        }
        boolean[] eliminated = new boolean[n];
        int[] worst = new int[0];
        double worstCost = 0.0;
        for (int step = 0; step < n; step++) {
            int best = -1;
            double bestCost = Double.POSITIVE_INFINITY;
            int bestFill = Integer.MAX_VALUE;
            for (int v = 0; v < n; v++) {
                if (eliminated[v]) {
                    continue;
                }
                // c is the table size of v together with its remaining neighbours. Example: v with
                // 3 states, linked to variables with 2 and 4 states, gives 24.
                double c = states[v];
                int fill = 0;
                for (int a = 0; a < n; a++) {
                    if (!eliminated[a] && linked[v][a]) {
                        c *= states[a];
                        // Counts pairs of v's neighbours that are not yet linked, which are the
                        // links that eliminating v would add.
                        for (int b = a + 1; b < n; b++) {
                            if (!eliminated[b] && linked[v][b] && !linked[a][b]) {
                                fill++;
                            }
                        }
                    }
                }
                // Ties on cost go to fewer fill-ins. Any remaining tie goes to the lowest index,
                // because both comparisons are strict.
                if (c < bestCost || c == bestCost && fill < bestFill) {
                    best = v;
                    bestCost = c;
                    bestFill = fill;
                }
            }
            int[] clique = new int[n];
            int size = 0;
            for (int a = 0; a < n; a++) {
                if (a == best || !eliminated[a] && linked[best][a]) {
                    clique[size++] = a;
                }
            }
            clique = Arrays.copyOf(clique, size);
            // Linking the whole clique adds the fill-in links, so later steps see the graph as it
            // is after best is eliminated.
            for (int a : clique) {
                for (int b : clique) {
                    linked[a][b] |= a != b;
                }
            }
            eliminated[best] = true;
            // A strict comparison keeps the first clique of the largest cost. On an empty graph,
            // worst stays empty.
            if (bestCost > worstCost) {
                worstCost = bestCost;
                worst = clique;
            }
        }
        return worst;
    }

    private double cost(CausalGraph graph, int[] clique) {
        double c = 1.0;
        for (int v : clique) {
            c *= states(graph, v);
        }
        // An empty clique costs 0 rather than 1.
        return clique.length == 0 ? 0.0 : c;
    }

    private int states(CausalGraph graph, int v) {
        int column = data.indexOf(graph.getName(v));
        // A negative column means the data has no variable of that name.
        return column < 0 ? LATENT_STATES : data.getStateCount(column);
    }
}

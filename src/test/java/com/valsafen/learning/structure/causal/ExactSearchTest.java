/*
 * Checks exact score-based structure search and exact edge probabilities against brute-force
 * enumeration of every DAG on four or five variables, scored by a random decomposable score.
 * allDags enumerates each pair's edge state, and linearExtensions both rejects cycles and counts
 * topological orders. scoreOf sums local scores per child, the same total the search is judged by.
 * The last test checks when ExactPolicy runs an exact search and which reason it gives when it
 * refuses.
 */
package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExactSearchTest {

    /** A decomposable score with a random local score for every family, so no structure is favoured by design. */
    private static Score randomScore(int n, long seed) {
        Random random = new Random(seed);
        // One local score per child and parent mask: n rows of 2^n entries.
        double[][] table = new double[n][1 << n];
        for (double[] row : table) {
            for (int s = 0; s < row.length; s++) {
                // Each entry is a uniform draw in (-10, 0] minus one per parent, so extra parents
                // cost a little while the random part still varies most.
                row[s] = -10.0 * random.nextDouble() - Integer.bitCount(s);
            }
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            names.add("X" + i);
        }
        return new Score() {
            @Override public double localScore(int child, int[] parents) {
                int mask = 0;
                for (int p : parents) {
                    // The parent array is folded into a bitmask to index the table, so parent
                    // order does not matter.
                    mask |= 1 << p;
                }
                return table[child][mask];
            }
            @Override public long freeParameters(int child, int[] parents) { return parents.length + 1; }
            @Override public double supersetBound(int child, int[] parents) { return Double.POSITIVE_INFINITY; }
            @Override public double[] localScoreWork(int child, int[] parents) { return null; }
            @Override public double[] localScoreRates() { return null; }
            @Override public int getVariableCount() { return n; }
            @Override public int getSampleSize() { return 100; }
            @Override public List<String> getVariableNames() { return names; }
            @Override public double getPenaltyDiscount() { return 1.0; }
            @Override public boolean isScoreEquivalent() { return false; }
            @Override public boolean isEffectEdge(double bump) { return bump > 0; }
        };
    }

    /** Every DAG over n variables, by parent masks. */
    private static List<int[]> allDags(int n) {
        List<int[]> dags = new ArrayList<>();
        // Each unordered pair has three states: no edge, i -> j or j -> i. Five variables have 10
        // pairs and so 3^10 = 59049 codes.
        int pairs = n * (n - 1) / 2;
        int[][] pair = new int[pairs][];
        int k = 0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                pair[k++] = new int[]{i, j};
            }
        }
        int[] states = new int[pairs];
        for (long code = 0; code < Math.pow(3, pairs); code++) {
            long c = code;
            int[] parents = new int[n];
            for (int e = 0; e < pairs; e++) {
                // The base-3 digits of code give each pair's state. State 1 makes i a parent of j,
                // and state 2 makes j a parent of i.
                states[e] = (int) (c % 3);
                c /= 3;
                if (states[e] == 1) {
                    parents[pair[e][1]] |= 1 << pair[e][0];
                } else if (states[e] == 2) {
                    parents[pair[e][0]] |= 1 << pair[e][1];
                }
            }
            // Cyclic assignments have no valid order and are discarded.
            if (linearExtensions(parents) > 0) {
                dags.add(parents);
            }
        }
        return dags;
    }

    /** The number of variable orders that put every parent before its child; 0 for a cycle. */
    private static long linearExtensions(int[] parents) {
        int n = parents.length;
        // ways[w] counts the orders of the set w in which every variable comes after all of its
        // parents.
        long[] ways = new long[1 << n];
        ways[0] = 1;
        for (int w = 0; w < (1 << n); w++) {
            for (int v = 0; v < n; v++) {
                // v may be appended when it is not yet placed and all its parents are already in
                // w.
                if ((w & (1 << v)) == 0 && (parents[v] & ~w) == 0) {
                    ways[w | (1 << v)] += ways[w];
                }
            }
        }
        // For example, a single edge 0 -> 1 gives 1 order, and two unlinked variables give 2.
        return ways[(1 << n) - 1];
    }

    private static double scoreOf(Score score, int[] parents) {
        double total = 0;
        for (int v = 0; v < parents.length; v++) {
            // members turns a parent mask back into an index array to pass to localScore.
            total += score.localScore(v, ExactStructureSearch.members(parents[v]));
        }
        return total;
    }

    @Test
    void exactSearchIsNotBeatenByAnyDagAndAStarAgreesWithDp() {
        Score score = randomScore(5, 3);
        double brute = Double.NEGATIVE_INFINITY;
        for (int[] dag : allDags(5)) {
            brute = Math.max(brute, scoreOf(score, dag));
        }
        ExactStructureSearch.Result dp = new ExactStructureSearch(score, Knowledge.none(5)).run();
        assertEquals(brute, dp.getBestScore(), 1e-9);
        // Re-scoring the returned graph must reproduce the reported best score, so the graph and
        // the number agree.
        assertEquals(dp.getBestScore(), score.score(dp.getBestGraph()), 1e-9);
        assertTrue(dp.getBestGraph().isDag());
        ExactStructureSearch.Result aStar = new ExactStructureSearch(score, Knowledge.none(5)).withAStar(true).run();
        assertEquals(brute, aStar.getBestScore(), 1e-9);
        // A* must match the brute-force optimum and also report that its answer is proven optimal.
        assertTrue(aStar.isProvenOptimal());
    }

    @Test
    void knowledgeAndParentLimitBindTheExactSearch() {
        Score score = randomScore(4, 11);
        // Forbidding both directions between 0 and 1 removes that adjacency, and 2 -> 3 is
        // required.
        Knowledge knowledge = Knowledge.builder(4).forbid(0, 1).forbid(1, 0).require(2, 3).build();
        double brute = Double.NEGATIVE_INFINITY;
        for (int[] dag : allDags(4)) {
            // The filter mirrors the knowledge and the limit. Bit 0 of dag[1] would be parent 0,
            // bit 1 of dag[0] parent 1, and bit 2 of dag[3] parent 2. No variable may have more
            // than one parent.
            boolean allowed = (dag[1] & 1) == 0 && (dag[0] & 2) == 0 && (dag[3] & 4) != 0
                    && Arrays.stream(dag).allMatch(m -> Integer.bitCount(m) <= 1);
            if (allowed) {
                brute = Math.max(brute, scoreOf(score, dag));
            }
        }
        ExactStructureSearch.Result best = new ExactStructureSearch(score, knowledge).withMaxParents(1).run();
        assertEquals(brute, best.getBestScore(), 1e-9);
        assertFalse(best.getBestGraph().isAdjacent(0, 1));
        assertTrue(best.getBestGraph().isDirected(2, 3));
    }

    @Test
    void edgeProbabilitiesMatchEnumerationUnderTheOrderModularPrior() {
        Score score = randomScore(4, 5);
        double[][] mass = new double[4][4];
        double total = 0;
        for (int[] dag : allDags(4)) {
            // Each DAG weighs exp(score) times its number of compatible orders, the order-modular
            // prior: a DAG that fits more variable orders gets more mass.
            double weight = Math.exp(scoreOf(score, dag)) * linearExtensions(dag);
            total += weight;
            for (int v = 0; v < 4; v++) {
                for (int p : ExactStructureSearch.members(dag[v])) {
                    // mass[p][v] sums the weight of every DAG that holds the edge p -> v.
                    mass[p][v] += weight;
                }
            }
        }
        ExactEdgeProbabilities.Result result = new ExactEdgeProbabilities(score, Knowledge.none(4)).run();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (i != j) {
                    assertEquals(mass[i][j] / total, result.getProbability(i, j), 1e-9);
                    // The adjacency probability adds both directions, since a DAG holds at most
                    // one of them.
                    assertEquals((mass[i][j] + mass[j][i]) / total, result.getAdjacencyProbability(i, j), 1e-9);
                }
            }
        }
    }

    @Test
    void policyRefusesWhatItsMessagesSay() {
        StructureDiscovery.Algorithm ges = StructureDiscovery.Algorithm.GES;
        // DISABLED gives no run and a null explanation.
        ExactPolicy.Decision off = ExactPolicy.decide("Link confidence", ExactPolicy.DISABLED, ges, 5, null, 1);
        assertFalse(off.shouldRun());
        assertNull(off.getWhy());
        // With PC the reason is NOT_THE_OBJECTIVE. A non-null disqualifying message gives
        // DISQUALIFIED, and one variable over MAX_VARIABLES gives TOO_MANY_VARIABLES.
        assertEquals(ExactPolicy.Reason.NOT_THE_OBJECTIVE, ExactPolicy.decide("Link confidence", ExactPolicy.ENABLED,
                StructureDiscovery.Algorithm.PC, 5, null, 1).getReason());
        assertEquals(ExactPolicy.Reason.DISQUALIFIED, ExactPolicy.decide("Optimality", ExactPolicy.ENABLED,
                ges, 5, "a prediction target changes what the search optimises", 1).getReason());
        assertEquals(ExactPolicy.Reason.TOO_MANY_VARIABLES, ExactPolicy.decide("Optimality", ExactPolicy.ENABLED,
                ges, ExactPolicy.MAX_VARIABLES + 1, null, 1).getReason());
        ExactPolicy.Decision slow = ExactPolicy.decide("Optimality", ExactPolicy.AUTO, ges, 5, null, 20_000, 10_000);
        // With the same two figures, AUTO refuses as TOO_SLOW while ENABLED still runs, so only
        // AUTO applies the speed check. The message opens with the label passed in.
        assertEquals(ExactPolicy.Reason.TOO_SLOW, slow.getReason());
        assertTrue(slow.getWhy().startsWith("Optimality was not calculated exactly"));
        assertTrue(ExactPolicy.decide("Optimality", ExactPolicy.ENABLED, ges, 5, null, 20_000, 10_000).shouldRun());
        // The EXACT algorithm is reported as never able to fall short.
        assertFalse(ExactPolicy.shortfallIsPossible(StructureDiscovery.Algorithm.EXACT));
        // Method names also parse from their symbol: "A*" gives ASTAR.
        assertEquals(ExactRun.Method.ASTAR, ExactRun.Method.parse("A*"));
    }
}

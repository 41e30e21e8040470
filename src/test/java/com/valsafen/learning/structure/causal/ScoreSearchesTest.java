package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScoreSearchesTest {

    private static final List<String> NAMES = List.of("X0", "X1", "X2", "X3", "X4", "X5");
    private static final int ROWS = 2000;

    /** X5 --> X0 --> X2 <-- X1, X2 --> X3 --> X4, linear with Gaussian noise; rows by columns. */
    private static double[][] simulate() {
        Random random = new Random(7);
        double[][] x = new double[6][ROWS];
        for (int r = 0; r < ROWS; r++) {
            x[5][r] = random.nextGaussian();
            x[1][r] = random.nextGaussian();
            x[0][r] = 0.6 * x[5][r] + random.nextGaussian();
            x[2][r] = 0.9 * x[0][r] + 0.9 * x[1][r] + random.nextGaussian();
            x[3][r] = 0.9 * x[2][r] + random.nextGaussian();
            x[4][r] = 0.9 * x[3][r] + random.nextGaussian();
        }
        return x;
    }

    private static final double[][] DATA = simulate();

    /** Linear-Gaussian BIC from the sample covariance. */
    private static Score gaussianBic() {
        int p = NAMES.size();
        double[][] cov = new double[p][p];
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                for (int r = 0; r < ROWS; r++) {
                    cov[i][j] += DATA[i][r] * DATA[j][r] / ROWS;
                }
            }
        }
        return new Score() {
            @Override public double localScore(int child, int[] parents) {
                int k = parents.length;
                double[][] a = new double[k][k + 1];
                for (int i = 0; i < k; i++) {
                    for (int j = 0; j < k; j++) {
                        a[i][j] = cov[parents[i]][parents[j]];
                    }
                    a[i][k] = cov[parents[i]][child];
                }
                for (int c = 0; c < k; c++) {
                    for (int i = 0; i < k; i++) {
                        if (i != c) {
                            double f = a[i][c] / a[c][c];
                            for (int j = c; j <= k; j++) {
                                a[i][j] -= f * a[c][j];
                            }
                        }
                    }
                }
                double variance = cov[child][child];
                for (int i = 0; i < k; i++) {
                    variance -= a[i][k] / a[i][i] * cov[parents[i]][child];
                }
                return -0.5 * ROWS * Math.log(variance) - 0.5 * (k + 1) * Math.log(ROWS);
            }
            @Override public long freeParameters(int child, int[] parents) { return parents.length + 1; }
            @Override public double supersetBound(int child, int[] parents) { return Double.POSITIVE_INFINITY; }
            @Override public double[] localScoreWork(int child, int[] parents) { return null; }
            @Override public double[] localScoreRates() { return null; }
            @Override public int getVariableCount() { return p; }
            @Override public int getSampleSize() { return ROWS; }
            @Override public List<String> getVariableNames() { return NAMES; }
            @Override public double getPenaltyDiscount() { return 1.0; }
            @Override public boolean isScoreEquivalent() { return true; }
            @Override public boolean isEffectEdge(double bump) { return bump > 0; }
        };
    }

    /** Every score search, as StructureDiscovery sets them up, under the given knowledge and guard. */
    private static Map<String, Function<Knowledge, CausalGraph>> searches(CliqueCostGuard guard) {
        CachedScore score = new CachedScore(gaussianBic());
        Map<String, Function<Knowledge, CausalGraph>> searches = new LinkedHashMap<>();
        searches.put("GES", k -> new GesSearch(score, k).withCliqueCostGuard(guard).search());
        searches.put("GES faithful", k -> new GesSearch(score, k).withFaithfulnessAssumed(true)
                .withSymmetricFirstStep(true).withCliqueCostGuard(guard).search());
        searches.put("BOSS", k -> new BossSearch(score, k).withCliqueCostGuard(guard).search());
        searches.put("BOSS-GES", k -> new BossSearch(score, k).withGesStart(true).withCliqueCostGuard(guard).search());
        searches.put("GRaSP", k -> new GraspSearch(score, k).withRestarts(2).withCliqueCostGuard(guard).search());
        searches.put("HC", k -> new HillClimbSearch(score, k).withCliqueCostGuard(guard).search());
        searches.put("HC-Stable", k -> new HillClimbSearch(score, k).withStable(true).withCliqueCostGuard(guard).search());
        searches.put("TABU", k -> new TabuSearch(score, k).withCliqueCostGuard(guard).search());
        searches.put("MAHC", k -> new MahcSearch(score, k).withPruningInDegree(2).withCliqueCostGuard(guard).search());
        return searches;
    }

    @Test
    void eachSearchRecoversTheClass() {
        CausalGraph truth = new CausalGraph(NAMES);
        truth.addDirected(5, 0);
        truth.addDirected(0, 2);
        truth.addDirected(1, 2);
        truth.addDirected(2, 3);
        truth.addDirected(3, 4);
        CausalGraph expected = GraphTransforms.dagToCpdag(truth);
        for (Map.Entry<String, Function<Knowledge, CausalGraph>> search : searches(null).entrySet()) {
            assertEquals(expected, search.getValue().apply(Knowledge.none(6)), search.getKey());
        }
    }

    @Test
    void forbiddenEdgeStaysOutAndRequiredEdgeStaysIn() {
        Knowledge knowledge = Knowledge.builder(6).forbid(2, 3).forbid(3, 2).require(4, 5).build();
        for (Map.Entry<String, Function<Knowledge, CausalGraph>> search : searches(null).entrySet()) {
            CausalGraph found = search.getValue().apply(knowledge);
            assertFalse(found.isAdjacent(2, 3), search.getKey());
            assertTrue(found.isDirected(4, 5), search.getKey());
        }
    }

    @Test
    void cliqueCostGuardKeepsEverySearchWithinBudget() {
        // Binary codes of the same variables give the guard its state counts: a budget of 4 allows
        // no three-variable clique, so the collider at X2 cannot be kept whole.
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < ROWS; r++) {
            List<String> row = new ArrayList<>();
            for (double[] column : DATA) {
                row.add(column[r] > 0 ? "hi" : "lo");
            }
            rows.add(row);
        }
        CliqueCostGuard guard = new CliqueCostGuard(DiscreteDataset.fromRows(NAMES, rows), 4);
        for (Map.Entry<String, Function<Knowledge, CausalGraph>> search : searches(guard).entrySet()) {
            CausalGraph found = search.getValue().apply(Knowledge.none(6));
            assertTrue(guard.isWithinBudget(found), search.getKey() + ": " + found);
            assertTrue(found.getEdgeCount() > 0, search.getKey() + ": " + found);
        }
    }

    @Test
    void markovBlanketByScoreAndByTests() {
        Score score = gaussianBic();
        // A test that calls x and y dependent given z when adding y to x's family raises the score.
        IndependenceTest test = new IndependenceTest() {
            @Override public Result checkIndependence(int x, int y, int[] z) {
                double gain = score.localScore(x, GesSearch.union(z, new int[]{y})) - score.localScore(x, z);
                return new Result(gain <= 0, Math.exp(-Math.max(0, gain)));
            }
            @Override public double getSignificanceLevel() { return 0.05; }
            @Override public int getVariableCount() { return 6; }
            @Override public List<String> getVariableNames() { return NAMES; }
        };
        Knowledge none = Knowledge.none(6);
        assertArrayEquals(new int[]{0, 1, 3}, new MarkovBlanketSearch(2, score).withKnowledge(none).scoreBased());
        assertArrayEquals(new int[]{0, 1, 3}, new MarkovBlanketSearch(2, test).withKnowledge(none).growShrink());
        assertArrayEquals(new int[]{2, 4}, new MarkovBlanketSearch(3, score).scoreBased());
        // A required link to the target keeps its variable in, whatever the data say.
        Knowledge linked = Knowledge.builder(6).requireAdjacency(2, 5).build();
        assertEquals(Arrays.toString(new int[]{0, 1, 3, 5}),
                Arrays.toString(new MarkovBlanketSearch(2, test).withKnowledge(linked).growShrink()));
    }
}

/*
 * Checks that each score-based structure search returns the expected equivalence class, keeps
 * forbidden and required edges, and stays inside a clique-cost budget when given a guard. The
 * numeric sample is simulated once from a fixed seed into DATA, written out as text rows and read
 * back as NUMERIC, so every test sees the same values. searches builds each search configuration
 * as a function of Knowledge, so a test can rerun all of them under different constraints without
 * rebuilding the score. Other tests cover binary data, a BOSS trim under a tight budget, and
 * Markov blanket search by score and by independence tests.
 */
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

    /**
     * The position of each name is its column index in DATA and in every graph built here, so
     * addDirected(5, 0) means X5 --> X0.
     */
    private static final List<String> NAMES = List.of("X0", "X1", "X2", "X3", "X4", "X5");
    /**
     * Row count for the simulated data; rows and the simulation loop both use it, so changing it
     * changes every dataset built from DATA.
     */
    private static final int ROWS = 2000;

    /** X5 --> X0 --> X2 <-- X1, X2 --> X3 --> X4, linear with Gaussian noise; rows by columns. */
    private static double[][] simulate() {
        // A fixed seed makes the sample, and so every expected graph, the same on each run.
        Random random = new Random(7);
        // Stored column by column as x[variable][row], six variables by ROWS rows; rows turns this
        // back into row order.
        double[][] x = new double[6][ROWS];
        for (int r = 0; r < ROWS; r++) {
            // Within a row, parents are drawn before children (X5 and X1, then X0, X2, X3, X4), so
            // each value uses its parents' values from the same row.
            x[5][r] = random.nextGaussian();
            x[1][r] = random.nextGaussian();
            x[0][r] = 0.6 * x[5][r] + random.nextGaussian();
            // X2 has two unlinked parents, X0 and X1, so it is a collider that the data can
            // detect.
            x[2][r] = 0.9 * x[0][r] + 0.9 * x[1][r] + random.nextGaussian();
            x[3][r] = 0.9 * x[2][r] + random.nextGaussian();
            x[4][r] = 0.9 * x[3][r] + random.nextGaussian();
        }
        return x;
    }

    /**
     * Static fields initialize in source order, so DATA must come before NUMERIC, whose
     * initializer reads DATA through rows.
     */
    private static final double[][] DATA = simulate();

    /** The data as text rows, each cell written by the given coder. */
    private static List<List<String>> rows(java.util.function.DoubleFunction<String> coder) {
        // Turns the column-wise DATA into one list per row, with cells in variable order X0..X5.
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < ROWS; r++) {
            List<String> row = new ArrayList<>();
            for (double[] column : DATA) {
                // With Double::toString, 0.5 becomes "0.5"; the clique-guard test passes a coder
                // that writes "hi" for positive values and "lo" otherwise.
                row.add(coder.apply(column[r]));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Double.toString writes enough digits to recover each double exactly, so NUMERIC holds the
     * same numbers as DATA.
     */
    private static final MixedDataset NUMERIC = MixedDataset.fromRows(NAMES, rows(Double::toString), null, 0);

    /** Every score search, as StructureDiscovery sets them up, under the given knowledge and guard. */
    private static Map<String, Function<Knowledge, CausalGraph>> searches(CliqueCostGuard guard) {
        // One CachedScore over a single SemBicScore with penalty 1.0 is captured by every lambda
        // below, so all searches in a test share the same score instance.
        CachedScore score = new CachedScore(new SemBicScore(NUMERIC, 1.0));
        // LinkedHashMap keeps insertion order, so the searches run, and report failures, in the
        // order listed.
        Map<String, Function<Knowledge, CausalGraph>> searches = new LinkedHashMap<>();
        // Each entry takes Knowledge as its argument, so a test can pass none or its own
        // constraints; a null guard means no budget.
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
        // In the equivalence class of this DAG, the collider keeps X0 --> X2 <-- X1 directed and
        // forces X2 --> X3 --> X4, leaving X5 - X0 as the one link the data cannot orient.
        CausalGraph expected = GraphTransforms.dagToCpdag(truth);
        // Each search must return exactly this class; the map key names the failing search in the
        // assertion message.
        for (Map.Entry<String, Function<Knowledge, CausalGraph>> search : searches(null).entrySet()) {
            assertEquals(expected, search.getValue().apply(Knowledge.none(6)), search.getKey());
        }
    }

    @Test
    void categoricalSearchesRecoverTheClass() {
        // A --> C <-- B, C --> D over binary variables.
        Random random = new Random(3);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 3000; r++) {
            // A and B are each 1 with probability 0.25, drawn independently.
            int a = random.nextDouble() < 0.25 ? 1 : 0, b = random.nextDouble() < 0.25 ? 1 : 0;
            // C is 1 with probability 0.1 plus 0.4 for each parent at 1, giving 0.1, 0.5 or 0.9.
            int c = random.nextDouble() < 0.1 + 0.4 * a + 0.4 * b ? 1 : 0;
            // D copies C with probability 0.85 and flips it otherwise.
            int d = random.nextDouble() < 0.85 ? c : 1 - c;
            // Prefixing each value with its variable's letter gives each column its own labels,
            // such as a0 and a1.
            rows.add(List.of("a" + a, "b" + b, "c" + c, "d" + d));
        }
        List<String> names = List.of("A", "B", "C", "D");
        DiscreteDataset data = DiscreteDataset.fromRows(names, rows);
        CausalGraph truth = new CausalGraph(names);
        truth.addDirected(0, 2);
        truth.addDirected(1, 2);
        truth.addDirected(2, 3);
        // One cached discrete BIC score with penalty 1.0 is shared by all five searches below.
        CachedScore score = new CachedScore(new DiscreteBicScore(data, 1.0));
        Knowledge none = Knowledge.none(4);
        Map<String, CausalGraph> found = new LinkedHashMap<>();
        found.put("GES", new GesSearch(score, none).search());
        // HC-Stable and TABU also receive the dataset through withCategoricalData, SaiyanH takes
        // it as its first argument, and GES and MAHC get only the score.
        found.put("HC-Stable", new HillClimbSearch(score, none).withStable(true).withCategoricalData(data).search());
        found.put("TABU", new TabuSearch(score, none).withCategoricalData(data).search());
        found.put("MAHC", new MahcSearch(score, none).search());
        found.put("SaiyanH", new SaiyanHSearch(data, score, none).search());
        for (Map.Entry<String, CausalGraph> result : found.entrySet()) {
            CausalGraph graph = result.getValue();
            // A result that is a DAG is turned into its class before comparing, so a search may
            // return either a DAG or a class and pass when it matches the true class.
            assertEquals(GraphTransforms.dagToCpdag(truth), graph.isDag() ? GraphTransforms.dagToCpdag(graph) : graph,
                    result.getKey());
        }
    }

    @Test
    void forbiddenEdgeStaysOutAndRequiredEdgeStaysIn() {
        // Forbidding both 2 -> 3 and 3 -> 2 bans the X2 - X3 link of the true chain in either
        // direction, while 4 -> 5 is a link the simulation never made, so both constraints must
        // win over the data.
        Knowledge knowledge = Knowledge.builder(6).forbid(2, 3).forbid(3, 2).require(4, 5).build();
        for (Map.Entry<String, Function<Knowledge, CausalGraph>> search : searches(null).entrySet()) {
            CausalGraph found = search.getValue().apply(knowledge);
            // isAdjacent catches the link in any form; isDirected checks the one orientation X4
            // --> X5.
            assertFalse(found.isAdjacent(2, 3), search.getKey());
            assertTrue(found.isDirected(4, 5), search.getKey());
        }
    }

    @Test
    void cliqueCostGuardKeepsEverySearchWithinBudget() {
        // Binary codes of the same variables give the guard its state counts: a budget of 4 allows
        // no three-variable clique, so the collider at X2 cannot be kept whole.
        CliqueCostGuard guard = new CliqueCostGuard(DiscreteDataset.fromRows(NAMES, rows(v -> v > 0 ? "hi" : "lo")), 4);
        for (Map.Entry<String, Function<Knowledge, CausalGraph>> search : searches(guard).entrySet()) {
            CausalGraph found = search.getValue().apply(Knowledge.none(6));
            assertTrue(guard.isWithinBudget(found), search.getKey() + ": " + found);
            // An empty graph would pass the budget check, so at least one edge must remain.
            assertTrue(found.getEdgeCount() > 0, search.getKey() + ": " + found);
        }
    }

    @Test
    void bossTrimKeepsAStrongUndirectedLink() {
        // A - B is a strong undirected link; the collider C --> E <-- D costs 8 cells against a
        // budget of 4, so one of its links goes and A - B stays.
        Random random = new Random(5);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 2000; r++) {
            // A, C and D are fair coins; B copies A nine times in ten; E is 1 with probability
            // 0.1, 0.5 or 0.9 as none, one or both of C and D are 1.
            int a = random.nextInt(2), c = random.nextInt(2), d = random.nextInt(2);
            int b = random.nextDouble() < 0.9 ? a : 1 - a;
            int e = random.nextDouble() < 0.1 + 0.4 * c + 0.4 * d ? 1 : 0;
            rows.add(List.of("a" + a, "b" + b, "c" + c, "d" + d, "e" + e));
        }
        DiscreteDataset data = DiscreteDataset.fromRows(List.of("A", "B", "C", "D", "E"), rows);
        CliqueCostGuard guard = new CliqueCostGuard(data, 4);
        CausalGraph found = new BossSearch(new CachedScore(new DiscreteBicScore(data, 1.0)), Knowledge.none(5))
                .withCliqueCostGuard(guard).search();
        assertTrue(guard.isWithinBudget(found), found.toString());
        // Indices 0 and 1 are A and B; a lone link between two variables has no collider to orient
        // it, so it must survive as undirected.
        assertTrue(found.isUndirected(0, 1), found.toString());
        // At least one link into E must remain, so the trim drops only part of the collider.
        assertTrue(found.isAdjacent(2, 4) || found.isAdjacent(3, 4), found.toString());
    }

    @Test
    void markovBlanketByScoreAndByTests() {
        // The score and the Fisher Z test with 0.01 both read the same NUMERIC data.
        Score score = new SemBicScore(NUMERIC, 1.0);
        IndependenceTest test = new FisherZTest(NUMERIC, 0.01);
        Knowledge none = Knowledge.none(6);
        // In the true DAG, X2's parents are X0 and X1 and its only child X3 has no other parent,
        // so the blanket is {0, 1, 3}; both the score method and grow-shrink must return it in
        // ascending order.
        assertArrayEquals(new int[]{0, 1, 3}, new MarkovBlanketSearch(2, score).withKnowledge(none).scoreBased());
        assertArrayEquals(new int[]{0, 1, 3}, new MarkovBlanketSearch(2, test).withKnowledge(none).growShrink());
        // X3's blanket is its parent X2 and child X4; this call runs without withKnowledge.
        assertArrayEquals(new int[]{2, 4}, new MarkovBlanketSearch(3, score).scoreBased());
        // A required link to the target keeps its variable in, whatever the data say.
        Knowledge linked = Knowledge.builder(6).requireAdjacency(2, 5).build();
        // Comparing strings shows both arrays when the check fails; X5 is not in X2's blanket in
        // the data, so it can appear only through the required adjacency.
        assertEquals(Arrays.toString(new int[]{0, 1, 3, 5}),
                Arrays.toString(new MarkovBlanketSearch(2, test).withKnowledge(linked).growShrink()));
    }
}

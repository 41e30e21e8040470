/*
 * Checks every conditional independence test in the package against one known causal structure: a
 * chain x -> y -> w and a collider x -> c <- u. The structure is drawn from seeded random numbers
 * in three forms: all numbers, all yes/no categories, and a mix of the two. tests() builds each
 * dataset once and pairs it with every test that accepts it. A single parameterized method then
 * asks each test the same four questions, whose answers follow from the structure. Separate tests
 * cover refusal of the wrong kind of data, degenerate or too-small input, Bayesian sampling, and
 * the m-separation oracle on hand-built graphs.
 */
package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IndependenceTestsTest {

    /**
     * The column order sets the indices X to C below, and every generator must emit its cells in
     * this same order.
     */
    private static final List<String> NAMES = Arrays.asList("x", "y", "w", "u", "c");
    private static final int X = 0, Y = 1, W = 2, U = 3, C = 4;

    /** A chain x -> y -> w and a collider x -> c <- u, measured. */
    private static MixedDataset measured() {
        // A fixed seed makes the draws, and so every p-value, repeat exactly. Here w = x plus two
        // unit noises, so corr(x, w) = 1/sqrt(3), about 0.58, which is plain at 600 rows.
        Random random = new Random(7);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 600; r++) {
            double x = random.nextGaussian();
            double y = x + random.nextGaussian();
            double w = y + random.nextGaussian();
            double u = random.nextGaussian();
            // c sums both causes, so conditioning on c ties x to u: this is the collider.
            double c = x + u + random.nextGaussian();
            rows.add(row(x, y, w, u, c));
        }
        // No forced names and a state limit of zero read all five numeric columns as continuous.
        return MixedDataset.fromRows(NAMES, rows, null, 0);
    }

    /** The same structure in categories: each link copies its cause with some noise; c is x or u. */
    private static List<List<String>> categoricalRows() {
        Random random = new Random(11);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 1000; r++) {
            boolean x = random.nextBoolean();
            // Precedence reads this as (nextDouble() < 0.8) == x, so y equals x with probability
            // 0.8 and is flipped otherwise; the same holds for w from y.
            boolean y = random.nextDouble() < 0.8 == x;
            boolean w = random.nextDouble() < 0.8 == y;
            boolean u = random.nextBoolean();
            // c agrees with (x || u) nine times in ten.
            boolean c = random.nextDouble() < 0.9 == (x || u);
            rows.add(row(x, y, w, u, c));
        }
        return rows;
    }

    /** The same with categorical x and w (so the tests meet both kinds in each position). */
    private static MixedDataset mixed() {
        Random random = new Random(13);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 800; r++) {
            boolean x = random.nextBoolean();
            // x moves y's mean from 0 to 1.5, giving a continuous effect of a categorical cause.
            double y = (x ? 1.5 : 0) + random.nextGaussian();
            // The cut at 0.75 lies midway between y's two means, giving a categorical child of a
            // continuous parent.
            boolean w = y + 0.5 * random.nextGaussian() > 0.75;
            double u = random.nextGaussian();
            double c = (x ? 1.5 : 0) + u + random.nextGaussian();
            rows.add(row(x, y, w, u, c));
        }
        // x and w arrive as yes/no text and so become categorical, while y, u and c stay
        // continuous under the zero limit.
        return MixedDataset.fromRows(NAMES, rows, null, 0);
    }

    private static List<String> row(Object... cells) {
        List<String> row = new ArrayList<>();
        for (Object cell : cells) {
            // Booleans become "yes" or "no" so that they read as categories; everything else goes
            // through toString, so 1.5 becomes "1.5".
            row.add(cell instanceof Boolean ? ((Boolean) cell ? "yes" : "no") : cell.toString());
        }
        return row;
    }

    static Stream<Arguments> tests() {
        MixedDataset numbers = measured();
        // The same rows feed a DiscreteDataset and a MixedDataset, so the categorical tests and
        // the CG and DG tests see identical data.
        List<List<String>> rows = categoricalRows();
        DiscreteDataset categories = DiscreteDataset.fromRows(NAMES, rows);
        MixedDataset mixedCategories = MixedDataset.fromRows(NAMES, rows, null, 0);
        MixedDataset mixed = mixed();
        // G-square, chi-square and the Bayesian test take the DiscreteDataset; every other test
        // takes a MixedDataset. Where a significance level is given, it is 0.01.
        return Stream.of(
                Arguments.of("Fisher-Z", new FisherZTest(numbers, 0.01)),
                Arguments.of("Fisher-Z shrinkage", FisherZTest.withShrinkage(numbers, 0.01)),
                Arguments.of("Fisher-Z ridge", FisherZTest.withRidge(numbers, 0.01, 0.1)),
                Arguments.of("CG LR, measured", new ConditionalGaussianLrTest(numbers, 0.01)),
                Arguments.of("CG LR, categories", new ConditionalGaussianLrTest(mixedCategories, 0.01)),
                Arguments.of("CG LR, mixed", new ConditionalGaussianLrTest(mixed, 0.01)),
                Arguments.of("DG LR", ScoreLikelihoodRatioTest.degenerateGaussian(numbers, 0.01)),
                Arguments.of("DG LR, categories", ScoreLikelihoodRatioTest.degenerateGaussian(mixedCategories, 0.01)),
                Arguments.of("basis-function LR", ScoreLikelihoodRatioTest.basisFunction(numbers, 0.01, 3)),
                Arguments.of("score (SEM BIC)", new ScoreIndependenceTest(new SemBicScore(numbers, 2.0))),
                Arguments.of("kernel", new KernelIndependenceTest(numbers, 0.01)),
                Arguments.of("G-square", new GSquareTest(categories, 0.01)),
                Arguments.of("chi-square", new ChiSquareTest(categories, 0.01)),
                Arguments.of("Bayesian", new BayesianIndependenceTest(categories, 1.0, 0.5, 0.5)));
    }

    /**
     * The four assertions are the fingerprint of the two structures. The chain ends are dependent
     * until the middle is given. The collider's causes are independent until the collider is
     * given. A test that confuses either pair fails here.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("tests")
    void findsDependenceAndKeepsIndependenceOnAChainAndACollider(String name, IndependenceTest test) {
        assertFalse(test.checkIndependence(X, W).isIndependent(), "chain ends, marginally");
        assertTrue(test.checkIndependence(X, W, new int[] {Y}).isIndependent(), "chain ends, given the middle");
        assertTrue(test.checkIndependence(X, U).isIndependent(), "collider's causes, marginally");
        assertFalse(test.checkIndependence(X, U, new int[] {C}).isIndependent(), "collider's causes, given it");
    }

    @Test
    void eachTestRefusesDataOfTheWrongKind() {
        for (StructureDiscovery.TestType type : new StructureDiscovery.TestType[] {StructureDiscovery.TestType.CHI_SQUARE,
                StructureDiscovery.TestType.BAYESIAN, StructureDiscovery.TestType.FISHER_Z_SHRINKAGE,
                StructureDiscovery.TestType.FISHER_Z_RIDGE}) {
            assertThrows(IllegalArgumentException.class,
                    () -> new StructureDiscovery(mixed()).withIndependenceTest(type).newIndependenceTest(), type.name());
        }
        // AUTOMATIC must choose a test that accepts mixed data and still keeps x and u apart.
        assertTrue(new StructureDiscovery(mixed()).withIndependenceTest(StructureDiscovery.TestType.AUTOMATIC)
                .newIndependenceTest().checkIndependence(X, U).isIndependent());
    }

    @Test
    void degenerateTablesAndTooFewRows() {
        // y is a copy of x: given x, nothing is left to test, and G-square keeps independence.
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 40; r++) {
            // Columns a and b are both r % 2 == 0, so b copies a exactly, and z is r % 3 == 0. The
            // check below asks whether b and z are independent given a.
            rows.add(row(r % 2 == 0, r % 2 == 0, r % 3 == 0));
        }
        GSquareTest gSquare = new GSquareTest(DiscreteDataset.fromRows(Arrays.asList("a", "b", "z"), rows), 0.05);
        IndependenceTest.Result copied = gSquare.checkIndependence(1, 2, new int[] {0});
        assertTrue(copied.isIndependent());
        // The p-value is compared exactly, so it must be the value 1.0 itself.
        assertEquals(1.0, copied.getPValue());

        // Four rows leave Fisher-Z no degrees of freedom given two variables: no valid answer.
        MixedDataset few = MixedDataset.fromRows(Arrays.asList("a", "b", "c", "d"),
                Arrays.asList(row(1, 2, 3, 5), row(2, 1, 0, 4), row(3, 3, 1, 1), row(4, 0, 2, 2)), null, 0);
        // Fisher z needs n - |Z| - 3 > 0, and here 4 - 2 - 3 = -1.
        IndependenceTest.Result result = new FisherZTest(few, 0.05).checkIndependence(0, 1, new int[] {2, 3});
        assertFalse(result.isValid());
        // An invalid result is never reported as independence.
        assertFalse(result.isIndependent());
    }

    @Test
    void bayesianSamplingDrawsEachAnswerOnceAndKeepsItsProbability() {
        BayesianIndependenceTest test = new BayesianIndependenceTest(DiscreteDataset.fromRows(NAMES, categoricalRows()),
                1.0, 0.5, 0.5);
        // sampling returns a separate test that answers by random draws from the probability of
        // independence; the seed makes those draws repeatable.
        BayesianIndependenceTest sample = test.sampling(new Random(3));
        boolean first = sample.checkIndependence(X, U, new int[] {C}).isIndependent();
        // The log probability sums the log chance of each answer drawn so far, and here it holds
        // just one.
        double logProbability = sample.getLogProbability();
        // The same question, asked the other way round, repeats the draw and adds nothing.
        assertEquals(first, sample.checkIndependence(U, X, new int[] {C}).isIndependent());
        assertEquals(logProbability, sample.getLogProbability());
        double p = test.probabilityOfIndependence(X, U, new int[] {C});
        // An independent answer adds log p and a dependent one adds log(1 - p); for example, p =
        // 0.2 gives log 0.2 or log 0.8.
        assertEquals(Math.log(first ? p : 1 - p), logProbability, 1e-12);
        // The original test never draws, so its sum stays at 0, the log of 1.
        assertEquals(0.0, test.getLogProbability());
    }

    @Test
    void mSeparationOnTextbookGraphs() {
        // a -> b -> c <- d, c -> e: chain, collider and a collider's descendant.
        CausalGraph dag = new CausalGraph(Arrays.asList("a", "b", "c", "d", "e"));
        dag.addDirected(0, 1);
        dag.addDirected(1, 2);
        dag.addDirected(3, 2);
        dag.addDirected(2, 4);
        MSeparationOracle oracle = new MSeparationOracle(dag);
        // a reaches c through b.
        assertFalse(oracle.checkIndependence(0, 2).isIndependent());
        assertTrue(oracle.checkIndependence(0, 2, new int[] {1}).isIndependent());
        // a and d meet only at the collider c, so they start out separated.
        assertTrue(oracle.checkIndependence(0, 3).isIndependent());
        assertFalse(oracle.checkIndependence(0, 3, new int[] {2}).isIndependent());
        // Given e, a descendant of the collider c, the path a -> b -> c <- d opens.
        assertFalse(oracle.checkIndependence(0, 3, new int[] {4}).isIndependent());
        // Adding b blocks that open path at the non-collider b.
        assertTrue(oracle.checkIndependence(0, 3, new int[] {4, 1}).isIndependent());
        // The oracle reports exactly 1.0 for separation: c blocks a -> b -> c -> e.
        assertEquals(1.0, oracle.checkIndependence(0, 4, new int[] {2}).getPValue());

        // The M-structure a <-> b <-> c with a -> d: b is a collider of latent confounding.
        CausalGraph admg = new CausalGraph(Arrays.asList("a", "b", "c", "d"));
        // An arrow at both ends makes a bidirected edge.
        admg.setEdge(0, 1, CausalGraph.ARROW, CausalGraph.ARROW);
        admg.setEdge(1, 2, CausalGraph.ARROW, CausalGraph.ARROW);
        admg.addDirected(0, 3);
        MSeparationOracle m = new MSeparationOracle(admg);
        // d reaches c only through d <- a <-> b <-> c, and b is a collider on that path.
        assertTrue(m.checkIndependence(3, 2).isIndependent());
        // Given b, the collider opens and the path connects.
        assertFalse(m.checkIndependence(3, 2, new int[] {1}).isIndependent());
        // a is a non-collider on the path, since the tail of a -> d sits at a, so adding a blocks
        // it again.
        assertTrue(m.checkIndependence(3, 2, new int[] {1, 0}).isIndependent());
    }
}

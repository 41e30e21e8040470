/*
 * Finds lagged links between series in two phases. selectConditions runs once per series to keep a
 * short, strength-ordered list of lagged candidates. search then runs one test for each parent,
 * child and lag, given both lists. Every test addresses the window through column, which maps a
 * series and a lag to a column index. Raw p-values and partial correlations are stored as
 * measured, while each link decision reads the test through decisive against one cutoff: the
 * significance level, or a false-discovery cutoff over all these tests together.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * PCMCI (Runge et al. 2019) over a window of lagged columns, laid out oldest lag first with one
 * block of the series per lag and the present last. The PC phase picks each series' conditions
 * among its lagged candidates, testing each against the strongest others in growing sets; the
 * MCI phase then tests every lagged pair given the child's conditions and the parent's own,
 * shifted back by the lag, which is why the window is twice the maximum lag deep.
 */
public class PcmciSearch {

    private final IndependenceTest test;
    private final int series;
    private final int maxLag;
    private final int depth;
    /** Reads partial correlations from measured data; null for categorical series. */
    private final FisherZTest correlations;
    private Double pcSignificanceLevel;
    private double significanceLevel = 0.05;
    private double falseDiscoveryRate;
    private FalseDiscoveryRate.Procedure falseDiscoveryProcedure = FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG;

    /**
     * @param test the test over the window's columns
     * @param series the number of series, the width of each lag's block
     * @param maxLag the largest lag a link may have
     * @param data the window as numbers, for partial correlations; null for categorical series
     */
    public PcmciSearch(IndependenceTest test, int series, int maxLag, MixedDataset data) {
        this.test = test;
        this.series = series;
        this.maxLag = maxLag;
        // The number of lags the window holds beyond the present; for example, 9 columns of 3
        // series give 2. column stays nonnegative only for lags up to this value.
        this.depth = test.getVariableCount() / series - 1;
        // Built only to read partialCorrelation; link decisions come from test.
        this.correlations = data == null ? null : new FisherZTest(data, 0.05);
    }

    /** The PC phase's own level; null uses the MCI significance level. */
    public PcmciSearch withPcSignificanceLevel(Double level) {
        this.pcSignificanceLevel = level;
        return this;
    }

    /** The MCI p-value at or below which a link is reported. */
    public PcmciSearch withSignificanceLevel(double level) {
        this.significanceLevel = level;
        return this;
    }

    /** Above zero, links are those the procedure keeps at this false discovery rate, over every MCI test. */
    public PcmciSearch withFalseDiscoveryRate(double q) {
        this.falseDiscoveryRate = q;
        return this;
    }

    public PcmciSearch withFalseDiscoveryProcedure(FalseDiscoveryRate.Procedure procedure) {
        this.falseDiscoveryProcedure = procedure == null ? FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG : procedure;
        return this;
    }

    /** The window's column of a series at a lag. */
    private int column(int variable, int lag) {
        // Example: with 3 series and depth 2, series 1 at lag 2 is column 1, and at lag 0 it is
        // column 7, in the last block.
        return (depth - lag) * series + variable;
    }

    public Result search() {
        double pcLevel = pcSignificanceLevel != null ? pcSignificanceLevel : significanceLevel;
        List<List<int[]>> conditions = new ArrayList<>();
        for (int child = 0; child < series; child++) {
            conditions.add(selectConditions(child, pcLevel));
        }
        // Lag index 0 is never filled; the arrays are sized so that lag can index them directly.
        double[][][] pValues = new double[series][series][maxLag + 1];
        double[][][] strengths = new double[series][series][maxLag + 1];
        // Holds the decisive p-values in child, parent, lag order. The loop that sets links walks
        // the same order, so count lines up in both.
        double[] tested = new double[series * series * maxLag];
        int count = 0;
        for (int child = 0; child < series; child++) {
            for (int parent = 0; parent < series; parent++) {
                for (int lag = 1; lag <= maxLag; lag++) {
                    int source = column(parent, lag);
                    Set<Integer> given = new LinkedHashSet<>();
                    for (int[] c : conditions.get(child)) {
                        given.add(column(c[0], c[1]));
                    }
                    for (int[] c : conditions.get(parent)) {
                        // The parent's conditions are shifted back by the lag, and any that would
                        // fall before the window's oldest lag are dropped.
                        if (c[1] + lag <= depth) {
                            given.add(column(c[0], c[1] + lag));
                        }
                    }
                    // The source can appear among the conditions, for instance when the child's
                    // own conditions include this parent at this lag. It is removed so a variable
                    // is not conditioned on itself.
                    given.remove(source);
                    int[] z = given.stream().mapToInt(Integer::intValue).toArray();
                    IndependenceTest.Result result = test.checkIndependence(source, column(child, 0), z);
                    // Stored raw, even when NaN or from an invalid test; only tested feeds the
                    // decision.
                    pValues[parent][child][lag] = result.getPValue();
                    strengths[parent][child][lag] = correlations == null ? Double.NaN
                            : correlations.partialCorrelation(source, column(child, 0), z);
                    tested[count++] = decisive(result);
                }
            }
        }
        // A false discovery rate above zero overrides the significance level.
        double cut = falseDiscoveryRate > 0
                ? FalseDiscoveryRate.cutoff(tested, falseDiscoveryRate, falseDiscoveryProcedure) : significanceLevel;
        boolean[][][] links = new boolean[series][series][maxLag + 1];
        count = 0;
        for (int child = 0; child < series; child++) {
            for (int parent = 0; parent < series; parent++) {
                for (int lag = 1; lag <= maxLag; lag++) {
                    // A p-value equal to the cut counts as a link, and invalid tests, read as 0,
                    // always do.
                    links[parent][child][lag] = tested[count++] <= cut;
                }
            }
        }
        return new Result(links, pValues, strengths);
    }

    /** The p-value a decision reads: an invalid test counts as dependent. */
    private static double decisive(IndependenceTest.Result result) {
        return result.isValid() && !Double.isNaN(result.getPValue()) ? result.getPValue() : 0.0;
    }

    /**
     * The PC1 condition selection for one series' present: candidates {series, lag} are dropped
     * when independent of it given the strongest others, one more condition each round, until no
     * candidate has enough others. Returns the kept candidates, strongest first.
     */
    private List<int[]> selectConditions(int child, double level) {
        List<int[]> candidates = new ArrayList<>();
        for (int lag = 1; lag <= maxLag; lag++) {
            for (int v = 0; v < series; v++) {
                candidates.add(new int[] {v, lag});
            }
        }
        // The largest p-value each candidate has had: the smaller, the stronger.
        double[] weakest = new double[(depth + 1) * series];
        // Because size stays below candidates.size(), every candidate has at least size others to
        // take.
        for (int size = 0; size < candidates.size(); size++) {
            List<int[]> dropped = new ArrayList<>();
            for (int[] candidate : candidates) {
                int[] given = new int[size];
                int taken = 0;
                // Takes the first size others in the current order, which is strongest first after
                // the previous round's sort. The identity check skips the candidate itself.
                // Candidates dropped this round still serve as conditions until the round ends.
                for (int[] other : candidates) {
                    if (taken < size && other != candidate) {
                        given[taken++] = column(other[0], other[1]);
                    }
                }
                int source = column(candidate[0], candidate[1]);
                double p = decisive(test.checkIndependence(source, column(child, 0), given));
                weakest[source] = Math.max(weakest[source], p);
                // Example: at level 0.05, a candidate with p = 0.2 given its strongest other is
                // dropped, and one with p = 0.01 stays.
                if (p > level) {
                    dropped.add(candidate);
                }
            }
            // Removal waits for the end of the round, so every test in a round sees the same list.
            candidates.removeAll(dropped);
            // Sorting by the largest p-value so far puts the strongest first, which sets the next
            // round's conditions and the returned order.
            candidates.sort(Comparator.comparingDouble(c -> weakest[column(c[0], c[1])]));
        }
        return candidates;
    }

    /** PCMCI's answer: for each parent, child and lag from 1 to the maximum, the link, its p-value and partial correlation. */
    public static final class Result {

        private final boolean[][][] links;
        private final double[][][] pValues;
        private final double[][][] partialCorrelations;

        private Result(boolean[][][] links, double[][][] pValues, double[][][] partialCorrelations) {
            this.links = links;
            this.pValues = pValues;
            this.partialCorrelations = partialCorrelations;
        }

        /** Whether the parent's series, lag steps back, is reported as a cause of the child's present. */
        public boolean isLink(int parent, int child, int lag) {
            return links[parent][child][lag];
        }

        /** The MCI test's p-value for the pair. */
        public double getPValue(int parent, int child, int lag) {
            return pValues[parent][child][lag];
        }

        /** The pair's partial correlation given the MCI conditions; NaN for categorical series. */
        public double getPartialCorrelation(int parent, int child, int lag) {
            return partialCorrelations[parent][child][lag];
        }
    }
}

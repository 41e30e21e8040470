/*
 * Checks PcmciSearch on time series laid out as lagged windows: once with Gaussian autoregressive
 * series and Fisher-Z, once with categorical series and G-square. The helpers build column names
 * and rows in the window layout. They also turn the result back into "parent->child@lag" strings.
 * Each test can then compare the links found with those used to generate the series.
 */
package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PcmciSearchTest {

    /**
     * The window holds twice MAX_LAG steps of history, so lags run from 4 down to 0.
     */
    private static final int SERIES = 3, MAX_LAG = 2, DEPTH = 2 * MAX_LAG;

    /** The window TimeSeriesDiscovery lays out: oldest lag first, the present last. */
    private static List<String> columns() {
        List<String> columns = new ArrayList<>();
        // There are 5 lags times 3 series, or 15 columns; the lag-0 block comes last, so a__lag0
        // is column 12.
        for (int lag = DEPTH; lag >= 0; lag--) {
            for (String name : new String[] {"a", "b", "c"}) {
                columns.add(name + "__lag" + lag);
            }
        }
        return columns;
    }

    private static List<List<String>> window(String[][] series) {
        List<List<String>> rows = new ArrayList<>();
        // A row needs DEPTH earlier steps, so rows start at t = 4 and a series of length n gives n
        // - 4 rows.
        for (int t = DEPTH; t < series[0].length; t++) {
            List<String> row = new ArrayList<>();
            for (int lag = DEPTH; lag >= 0; lag--) {
                for (String[] s : series) {
                    // Within each lag, series follow the order a, b, c, matching the column names.
                    row.add(s[t - lag]);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** Links found, as "parent->child@lag". */
    private static List<String> links(PcmciSearch.Result result) {
        List<String> found = new ArrayList<>();
        for (int child = 0; child < SERIES; child++) {
            for (int parent = 0; parent < SERIES; parent++) {
                // Only lags 1 to MAX_LAG are checked, so links at lag 0 never appear in these
                // strings.
                for (int lag = 1; lag <= MAX_LAG; lag++) {
                    if (result.isLink(parent, child, lag)) {
                        // A char plus a String gives a String, so parent 0, child 1 and lag 2 give
                        // "a->b@2".
                        found.add("abc".charAt(parent) + "->" + "abc".charAt(child) + "@" + lag);
                    }
                }
            }
        }
        return found;
    }

    @Test
    void findsTheLaggedLinkAndKeepsTheUnlinkedSeriesApart() {
        // a drives b two steps later; c follows only itself.
        Random random = new Random(3);
        int steps = 400;
        double[][] s = new double[SERIES][steps];
        String[][] text = new String[SERIES][steps];
        for (int t = 0; t < steps; t++) {
            // Each series reads its own previous value, taken as 0 at t = 0.
            double a = t > 0 ? s[0][t - 1] : 0, b = t > 0 ? s[1][t - 1] : 0, c = t > 0 ? s[2][t - 1] : 0;
            s[0][t] = 0.5 * a + random.nextGaussian();
            // From t = 2 on, b adds 0.7 times a from two steps back.
            s[1][t] = 0.4 * b + (t > 1 ? 0.7 * s[0][t - 2] : 0) + random.nextGaussian();
            s[2][t] = 0.5 * c + random.nextGaussian();
            for (int v = 0; v < SERIES; v++) {
                text[v][t] = Double.toString(s[v][t]);
            }
        }
        MixedDataset window = MixedDataset.fromRows(columns(), window(text), null, 0);
        PcmciSearch.Result result = new PcmciSearch(new FisherZTest(window, 0.05), SERIES, MAX_LAG, window)
                .withSignificanceLevel(0.01).search();
        // The list is ordered by child, then parent, then lag. The self-links come from the 0.5
        // and 0.4 autoregression and a->b@2 from the 0.7 term; no other link may appear.
        assertEquals(List.of("a->a@1", "a->b@2", "b->b@1", "c->c@1"), links(result));
        assertTrue(result.getPValue(0, 1, 2) < 1e-10);
        assertTrue(result.getPartialCorrelation(0, 1, 2) > 0.4);

        // The same link survives the false-discovery control over all eighteen tests.
        PcmciSearch.Result controlled = new PcmciSearch(new FisherZTest(window, 0.05), SERIES, MAX_LAG, window)
                .withFalseDiscoveryRate(0.05)
                .withFalseDiscoveryProcedure(FalseDiscoveryRate.Procedure.BENJAMINI_YEKUTIELI).search();
        // Three parents times three children times two lags gives 18 candidate links, adjusted
        // together.
        assertTrue(controlled.isLink(0, 1, 2));
        assertFalse(controlled.isLink(2, 1, 1) || controlled.isLink(0, 2, 2));
    }

    @Test
    void categoricalSeriesHaveLinksWithoutPartialCorrelations() {
        // b copies a from one step back, mostly; a and c are coin flips.
        Random random = new Random(5);
        int steps = 800;
        String[][] text = new String[SERIES][steps];
        for (int t = 0; t < steps; t++) {
            text[0][t] = random.nextBoolean() ? "on" : "off";
            // From t = 1 on, b copies a's previous value with probability 0.85 and is otherwise a
            // fresh coin flip. At t = 0 the && short-circuits, so no draw is taken for the copy.
            text[1][t] = t > 0 && random.nextDouble() < 0.85 ? text[0][t - 1] : random.nextBoolean() ? "on" : "off";
            text[2][t] = random.nextBoolean() ? "on" : "off";
        }
        GSquareTest test = new GSquareTest(DiscreteDataset.fromRows(columns(), window(text)), 0.05);
        // No dataset is passed here, and the G-square test alone decides the links.
        PcmciSearch.Result result = new PcmciSearch(test, SERIES, MAX_LAG, null).withSignificanceLevel(0.01).search();
        // Unlike the numeric case, no series depends on its own past, so a->b@1 is the only link.
        assertEquals(List.of("a->b@1"), links(result));
        // The categorical link carries no partial correlation, which is reported as NaN.
        assertTrue(Double.isNaN(result.getPartialCorrelation(0, 1, 1)));
    }
}

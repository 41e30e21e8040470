/*
 * Checks how MixedDataset reads string rows into typed columns. A column is categorical when it
 * holds text, is forced by name, or has no more distinct numbers than the state limit; otherwise
 * it is continuous. Further checks cover rejection of missing or ragged cells, and table loading
 * that strips a byte-order mark and sets constant columns aside. They also cover subsets that keep
 * the full state list, conversion to DiscreteDataset, and bootstrap resamples that keep each
 * column's type and states.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.exception.StructureLearningException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MixedDatasetTest {

    /**
     * A limit of -1 keeps trailing empty fields, so ",,," gives four empty cells rather than none.
     */
    private static List<List<String>> rows(String... lines) {
        List<List<String>> out = new ArrayList<>();
        for (String line : lines) {
            out.add(Arrays.asList(line.split(",", -1)));
        }
        return out;
    }

    private static final List<String> NAMES = List.of("level", "weight", "colour", "code");
    private static final List<List<String>> ROWS = rows(
            "3,1.5,red,7", "1,2.25,blue,7", "2,3.0,red,9", "1,4.5,green,8", "3,5.0,red,9");

    @Test
    void typesColumnsByStateCountTextAndForcedNames() {
        // code is forced categorical by name, and the state limit is 3.
        MixedDataset data = MixedDataset.fromRows(NAMES, ROWS, Set.of("code"), 3);
        // Three numbers within the limit: categorical, states in numeric order as written.
        assertTrue(data.isDiscrete(0));
        assertEquals(List.of("1", "2", "3"), data.getStateLabels(0));
        // Codes index the state list, so 3, 1, 2, 1, 3 become 2, 0, 1, 0, 2.
        assertArrayEquals(new int[] {2, 0, 1, 0, 2}, data.getDiscreteColumn(0));
        // Five numbers over the limit: continuous, with no states.
        assertFalse(data.isDiscrete(1));
        assertEquals(0, data.getStateCount(1));
        assertArrayEquals(new double[] {1.5, 2.25, 3.0, 4.5, 5.0}, data.getContinuousColumn(1));
        // Text: categories in order of first appearance.
        assertEquals(List.of("red", "blue", "green"), data.getStateLabels(2));
        // Named categorical, yet its numbers stay readable.
        assertTrue(data.isDiscrete(3));
        // Row 2 of code holds 9, which is still read as the number 9.0.
        assertEquals(9.0, data.getContinuousColumn(3)[2]);
        assertFalse(data.isAllDiscrete() || data.isAllContinuous());
        // describeTypes returns one "name: kind" line per column, in column order.
        assertEquals("weight: continuous", data.describeTypes().get(1));

        // A limit of zero reads every numeric column as continuous.
        MixedDataset numeric = MixedDataset.fromRows(List.of("level", "weight"), rows("3,1", "1,2", "3,1"), null, 0);
        assertTrue(numeric.isAllContinuous());
        // The call passes silently on all-numeric data, and its argument opens the error message
        // otherwise.
        numeric.requireAllNumeric("LiNGAM");
        StructureLearningException text = assertThrows(StructureLearningException.class,
                () -> data.requireAllNumeric("LiNGAM"));
        assertTrue(text.getMessage().startsWith("LiNGAM") && text.getMessage().contains("'colour' holds"));
        // Asking for the wrong kind of column throws instead of converting.
        assertThrows(StructureLearningException.class, () -> data.getContinuousColumn(2));
        assertThrows(StructureLearningException.class, () -> data.getDiscreteColumn(1));
    }

    @Test
    void rejectsMissingCellsAndRaggedRows() {
        // Row 1, counted from zero, ends in the blank cell " ", which counts as missing.
        assertTrue(assertThrows(StructureLearningException.class,
                () -> MixedDataset.fromRows(List.of("a", "b"), rows("1,2", "3, "), null, 10))
                .getMessage().contains("Missing value at row 1, column 'b'"));
        // A row shorter than the header is rejected.
        assertThrows(StructureLearningException.class,
                () -> MixedDataset.fromRows(List.of("a", "b"), rows("1,2", "3"), null, 10));
    }

    @Test
    void readsTableSettingConstantsAsideAndCodesSubsetsAsTheSource() {
        // The first header carries a byte-order mark, and the second row is empty throughout.
        CsvTable table = CsvTable.of(List.of("\uFEFFsite", "x", "y", "unit"),
                rows("a,1,1.5,kg", ",,,", "b,2,2.5,kg", "a,1,3.5,kg", "c,2,4.5,kg", "b,1,5.5,kg"));
        MixedDataset data = MixedDataset.fromTable(table, "t.csv", null, 2, true);
        // Six rows go in and five are counted, the mark is stripped from site, and unit, always
        // kg, moves to the constant map.
        assertEquals(List.of("site", "x", "y"), data.getVariableNames());
        assertEquals(Map.of("unit", "kg"), data.getConstantVariables());
        assertEquals(5, data.getRowCount());

        // Rows 0 and 2 hold site a only, yet the subset keeps all three sites.
        MixedDataset part = data.subset(new int[] {0, 2}, new int[] {0, 1});
        assertTrue(part.isAllDiscrete());
        DiscreteDataset coded = part.toDiscreteDataset();
        assertEquals(List.of("a", "b", "c"), coded.getStateLabels(0));
        assertArrayEquals(part.getDiscreteColumn(0), coded.getColumn(0));
        // x is 1 in both kept rows, and 1 is its first state, hence code 0.
        assertArrayEquals(new int[] {0, 0}, coded.getColumn(1));
        assertEquals(2, coded.getRowCount());
        // y has five distinct values, over the limit, so the full data cannot be coded.
        assertThrows(StructureLearningException.class, data::toDiscreteDataset);
        // Without y, every column is categorical and the constant unit carries over.
        MixedDataset categorical = MixedDataset.fromTable(table.selectColumns(new int[] {0, 1, 3}), "t.csv", null, 2, true);
        assertEquals(Map.of("unit", "kg"), categorical.toDiscreteDataset().getConstantVariables());
    }

    @Test
    void bootstrapResamplesKeepEachColumnsTypeAndStates() {
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 40; r++) {
            // Only row 0 holds "rare", so a draw of 40 rows can miss it. x has 40 distinct values,
            // over the limit of 10, so it is continuous.
            rows.add(List.of(r == 0 ? "rare" : r % 2 == 0 ? "on" : "off", Double.toString(r * 0.37)));
        }
        MixedDataset data = MixedDataset.fromRows(List.of("g", "x"), rows, null, 10);
        // The search passed in always returns g -> x, so a majority over four resamples must keep
        // that edge.
        BootstrapEnsemble.Result result = new BootstrapEnsemble(data, resample -> {
            // The draw may miss the rare state, which the resample adds back.
            assertEquals(Set.of("rare", "on", "off"), Set.copyOf(resample.getStateLabels(0)));
            assertFalse(resample.isDiscrete(1));
            CausalGraph graph = new CausalGraph(resample.getVariableNames());
            graph.addDirected(0, 1);
            return graph;
        }).withResamples(4).withSeed(1).withEnsemble(EnsembleRule.parse("majority")).run();
        assertTrue(result.getGraph().isDirected(0, 1));
    }
}

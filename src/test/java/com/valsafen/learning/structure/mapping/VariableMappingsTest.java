/*
 * Tests VariableMappings, which maps model node ids to data columns. It covers parsing a mapping
 * from JSON, listing mapped ids that the model lacks, finding links whose conflict the mapping
 * itself causes, deriving default mappings from column statistics, and listing nodes that learning
 * cannot fit. MODEL holds two links into Labelled children and one Ranked node, and s is already
 * marked simulated.
 */
package com.valsafen.learning.structure.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.data.table.ColumnInfo;
import com.valsafen.data.table.CsvTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class VariableMappingsTest {

    /** x (interval) -> y (Labelled); s (simulated) -> z (Labelled); r Ranked. */
    private static final JSONObject MODEL = new JSONObject("{\"model\":{\"networks\":[{\"nodes\":["
            + "{\"id\":\"x\",\"configuration\":{\"type\":\"ContinuousInterval\"}},"
            + "{\"id\":\"y\",\"configuration\":{\"type\":\"Labelled\"}},"
            + "{\"id\":\"s\",\"configuration\":{\"type\":\"ContinuousInterval\",\"simulated\":true}},"
            + "{\"id\":\"z\"},{\"id\":\"r\",\"configuration\":{\"type\":\"Ranked\"}}],"
            + "\"links\":[{\"parent\":\"x\",\"child\":\"y\"},{\"parent\":\"s\",\"child\":\"z\"}]}]}}");

    @Test
    void conflictsAreThoseTheMappingMakes() {
        // A mapping value is either an object with a column and a simulated flag, or a bare
        // column-name string. "q" names no node of MODEL.
        Map<String, VariableMapping> m = VariableMappings.fromJson(new JSONObject(
                "{\"x\":{\"column\":\"X\",\"simulated\":true},\"y\":\"Y\",\"q\":{}}"));
        assertEquals("X", m.get("x").getColumn());
        // The string form leaves simulated null rather than false.
        assertNull(m.get("y").getSimulated());
        assertEquals(Arrays.asList("q"), VariableMappings.unmatched(MODEL, m));
        // s -> z was so in the model already, so only x -> y is the mapping's doing.
        List<VariableMappings.Conflict> conflicts = VariableMappings.conflicts(MODEL, m);
        assertEquals(1, conflicts.size());
        assertEquals("y", conflicts.get(0).getChild());
        assertEquals("x", conflicts.get(0).getParent());
        // Mapping y as simulated changes nothing: a Labelled node cannot be simulated.
        m.put("y", new VariableMapping("Y", true));
        assertEquals(1, VariableMappings.conflicts(MODEL, m).size());
        // A null JSON object gives an empty map, not an exception.
        assertTrue(VariableMappings.fromJson(null).isEmpty());
    }

    @Test
    void defaultsSimulateIntervalsFedByMeasurements() {
        List<List<String>> rows = new ArrayList<>();
        // Twelve rows: x is numeric (0, 1.5, up to 16.5), y is always "a" and s is always "1".
        for (int r = 0; r < 12; r++) rows.add(Arrays.asList(String.valueOf(r * 1.5), "a", "1"));
        List<ColumnInfo> cols = ColumnInfo.of(CsvTable.of(Arrays.asList("x", "y", "s"), rows));
        Map<String, VariableMapping> m = VariableMappings.defaults(MODEL, cols);
        // Keys follow the column order of the table.
        assertEquals(Arrays.asList("x", "y", "s"), new ArrayList<>(m.keySet()));
        // x, an interval column fed by numeric measurements, defaults to simulated. s, which MODEL
        // already marks simulated, is left null.
        assertEquals(Boolean.TRUE, m.get("x").getSimulated());
        assertNull(m.get("s").getSimulated());
        assertEquals("y", VariableMappings.conflicts(MODEL, m).get(0).getChild());
    }

    @Test
    void learningCannotFitRankedOrDiscreteIntervals() {
        // x is an interval that is not simulated and r is Ranked. The simulated interval s, the
        // Labelled y and z, which has no configuration, are not listed.
        assertEquals(Arrays.asList("x", "r"), VariableMappings.learningIncompatible(MODEL));
    }
}

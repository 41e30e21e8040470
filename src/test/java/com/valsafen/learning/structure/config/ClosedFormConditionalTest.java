/*
 * Checks that ClosedFormConditional reads a node's table or expression from a model and returns
 * the log probability or log density of that node's value in a data row, and that RangeCodedStates
 * maps numbers onto labels written as ranges. MODEL is a three-node network in which the labelled
 * node a is the parent of the continuous node c and of the labelled node d.
 */
package com.valsafen.learning.structure.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ClosedFormConditionalTest {

    /**
     * Node a has a manual table giving lo and hi 0.25 and 0.75; c and d are given by expressions
     * conditioned on whether a is hi.
     */
    private static final String MODEL = "{\"model\":{\"networks\":[{\"id\":\"n\",\"nodes\":["
            + "{\"id\":\"a\",\"configuration\":{\"type\":\"Labelled\",\"states\":[\"lo\",\"hi\"],"
            + "\"table\":{\"type\":\"Manual\",\"probabilities\":[[0.25],[0.75]]}}},"
            + "{\"id\":\"c\",\"configuration\":{\"type\":\"ContinuousInterval\",\"simulated\":true,"
            + "\"table\":{\"type\":\"Expression\",\"expressions\":[\"Normal(if(a == \\\"hi\\\", 2, 0), 4)\"]}}},"
            + "{\"id\":\"d\",\"configuration\":{\"type\":\"Labelled\",\"states\":[\"0\",\"1\"],"
            + "\"table\":{\"type\":\"Expression\",\"expressions\":[\"Arithmetic(if(a == \\\"hi\\\", 1, 0))\"]}}}],"
            + "\"links\":[{\"parent\":\"a\",\"child\":\"c\"},{\"parent\":\"a\",\"child\":\"d\"}]}]}}";

    private static double logValue(Network network, String id, List<String> row) throws Exception {
        // The map gives each node id its column in the row: a at 0, c at 1, d at 2.
        ClosedFormConditional conditional = ClosedFormConditional.of(network.getNode(id), network,
                Map.of("a", 0, "c", 1, "d", 2), Map.of(), row);
        // Each call gets two new empty sets, so nothing carries over between calls.
        return conditional.logValue(row, new HashSet<>(), new HashSet<>());
    }

    @Test
    void readsTablesAndExpressionsFromTheModel() throws Exception {
        Network network = Model.createModel(new JSONObject(MODEL)).getNetwork("n");
        // The row reads a = hi, c = 3, d = 1.
        List<String> row = List.of("hi", "3", "1");
        assertEquals(Math.log(0.75), logValue(network, "a", row), 1e-6);
        // Normal with mean 2 (a is hi) and variance 4, at 3.
        assertEquals(-0.5 * Math.log(2 * Math.PI * 4) - 1.0 / 8, logValue(network, "c", row), 1e-12);
        // The Arithmetic table puts all of d's mass on 1 when a is hi.
        assertEquals(0.0, logValue(network, "d", row), 1e-12);
        // With a at hi, the value 0 for d has zero probability, so its log is negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, logValue(network, "d", List.of("hi", "3", "0")));
    }

    @Test
    void rangeCodedStatesMapClampAndSpreadTheirMass() {
        RangeCodedStates ranges = RangeCodedStates.of(List.of("-10 - 0", "0 - 10"));
        // 0.0 sits on the bound shared by both ranges and maps to index 1, the upper range.
        assertEquals(1, ranges.map(0.0).getIndex());
        assertFalse(ranges.map(10.0).isClamped());
        // Values beyond -10..10 are clamped to the nearest end range: 25 is clamped, and -25 maps
        // to index 0; 10.0 is the upper range's own bound, so it is not clamped.
        assertTrue(ranges.map(25.0).isClamped());
        assertEquals(0, ranges.map(-25.0).getIndex());
        // 5.0 lies in the 10-wide range with mass 0.6, so its density is 0.6 / 10 = 0.06 and the
        // log of that is expected.
        assertEquals(Math.log(0.06), ranges.logDensity(new double[]{0.4, 0.6}, 5.0).getValue(), 1e-12);
        // 11.0 lies past the last range, and the result is flagged as floored.
        assertTrue(ranges.logDensity(new double[]{0.4, 0.6}, 11.0).isFloored());
        // Labels that are not numeric ranges give null.
        assertEquals(null, RangeCodedStates.of(List.of("low", "high")));
    }
}

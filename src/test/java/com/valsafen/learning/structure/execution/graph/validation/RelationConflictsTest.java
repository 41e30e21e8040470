/*
 * Checks that RelationConflicts.find tests each background-knowledge field against the links a
 * node declares as directed or forbidden, and that RelationConflicts.message words a finding in
 * terms of the calculated column and the field it breaks.
 */
package com.valsafen.learning.structure.execution.graph.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RelationConflictsTest {

    @Test
    void eachKnowledgeFieldAgainstTheDeclaredLink() {
        // C is calculated from A: A -> C is declared and C -> A can never hold.
        List<String[]> directed = List.<String[]>of(new String[]{"A", "C"});
        List<String[]> forbidden = List.<String[]>of(new String[]{"C", "A"});
        JSONObject k = new JSONObject("{\"connectionsDirected\":[[\"C\",\"A\"]],"
                + "\"connectionsUndirected\":[[\"A\",\"C\"]],\"connectionsConfounded\":[[\"C\",\"A\"]],"
                + "\"connectionsForbiddenDirected\":[[\"C\",\"A\"]],\"connectionsTemporal\":[[\"C\"],[\"A\"]]}");
        // Only three of the five fields clash. The undirected A–C pair and the forbidden C -> A
        // agree with the declared links. The tiers put C before A, so A -> C runs from a later
        // tier to an earlier one. The list order asserted is the order find returns.
        List<JSONObject> found = RelationConflicts.find("discreteStructureDiscovery", k, directed, forbidden);
        assertEquals(List.of("connectionsConfounded:confounded", "connectionsTemporal:laterTier",
                        "connectionsDirected:reversed"),
                found.stream().map(f -> f.getString("constraint") + ":" + f.getString("reason")).collect(Collectors.toList()));
        // found.get(2) is the reversed connectionsDirected finding, third in the list above.
        assertEquals("“C” is calculated from “A”, so discreteStructureDiscovery links “A” -> “C”, but"
                + " connectionsDirected requires “C” -> “A”.", RelationConflicts.message(found.get(2)));
    }
}

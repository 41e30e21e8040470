/*
 * Runs WorkflowChecks.check over a two-node graph and asserts which issues come back. One node is
 * a real DataSourceNode reading a generated CSV; the other is a discovery node that carries only a
 * type and options. The check helper writes the data, configures both nodes and builds the
 * GraphExecutionContext the checks take, with the temporary folder as the base for the relative
 * CSV path. Each test varies only the knowledge JSON, whether a text id column is present, and the
 * extra node options.
 */
package com.valsafen.learning.structure.execution.graph.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.execution.graph.WorkflowGraph;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkflowChecksTest {

    /** Stands in for the discovery node: only its type and options are read by the checks. */
    static final class Discovery extends GraphNode {
        @Override
        public String getSubType() {
            return "discreteStructureDiscovery";
        }

        @Override
        public Set<String> getInputLabels() {
            // The input label is taken from the dataSource option, which is what links this node
            // to "src" in the graph.
            return Set.of(getOptionsJson().getString("dataSource"));
        }

        @Override
        public void execute(GraphExecutionContext ctx) {
        }
    }

    /**
     * 24 rows of A, B, C = A + B, and with {@code id} a different name in every row; the
     * discovery's options are {@code options} with its data source, knowledge and a top-level
     * leaveOutCalculated.
     */
    private static List<Issue> check(Path dir, boolean id, String knowledge, JSONObject options) throws Exception {
        StringBuilder csv = new StringBuilder(id ? "A,B,C,id\n" : "A,B,C\n");
        for (int r = 0; r < 24; r++) {
            // A = r % 3, B = r / 3 % 3 and C = A + B, so r = 5 gives A 2, B 1 and C 3; C is
            // exactly computable from A and B in every row. With id, a text value u0 to u23 is
            // appended, so every row has a different value.
            csv.append(r % 3).append(',').append(r / 3 % 3).append(',').append(r % 3 + r / 3 % 3)
                    .append(id ? ",u" + r : "").append('\n');
        }
        Files.writeString(dir.resolve("d.csv"), csv);
        GraphNode src = new DataSourceNode();
        src.configure("src", new JSONObject().put("path", "d.csv"), false);
        GraphNode d = new Discovery();
        // put mutates the caller's options object and returns it. leaveOutCalculated is always set
        // at the top level, next to any parameters block a test passes.
        d.configure("d", options.put("dataSource", "src").put("leaveOutCalculated", true)
                .put("knowledge", new JSONObject(knowledge)), false);
        WorkflowGraph graph = new WorkflowGraph(List.of(src, d));
        return WorkflowChecks.check(graph, new GraphExecutionContext(graph, dir.resolve("out"), dir));
    }

    @Test
    void reportsKnowledgeAndDataIssues(@TempDir Path dir) throws Exception {
        // Directed B -> A together with A -> B form a loop, forbidden Z -> A names a column the
        // data lacks, and forbidden A -> C clashes with C being calculated from A.
        List<Issue> issues = check(dir, true, "{\"connectionsDirected\":[[\"B\",\"A\"],[\"A\",\"B\"]],"
                + "\"connectionsTemporal\":[[\"A\"],[\"B\"]],\"connectionsForbidden\":[[\"A\",\"C\"],[\"Z\",\"A\"]]}",
                new JSONObject());
        // Each issue is keyed by its code plus its "kind" parameter, or "reason" when there is no
        // kind. unknownVariables carries neither, so its key ends in a bare colon.
        Set<String> kinds = issues.stream().map(i -> i.getCode() + ":" + i.getParams().optString("kind",
                i.getParams().optString("reason"))).collect(Collectors.toSet());
        assertEquals(Set.of("knowledgeConstraint:cycle", "knowledgeConstraint:refused", "unknownVariables:",
                "identifierColumn:text", "relationConflict:forbidden"), kinds, issues.toString());
        Issue conflict = issues.stream().filter(i -> i.getCode().equals("relationConflict")).findFirst().get();
        assertEquals("“C” is calculated from “A”, so discreteStructureDiscovery links “A” -> “C”, but"
                + " connectionsForbidden forbids that link.", conflict.getMessage());
        // A relation conflict is reported with severity "error" in the issue's JSON form.
        assertEquals("error", conflict.toJson().getString("severity"));
    }

    @Test
    void cleanWorkflowHasNoIssues(@TempDir Path dir) throws Exception {
        // A directed A -> C agrees with C being calculated from A, and without the id column no
        // identifier issue is raised, so the list is empty.
        assertTrue(check(dir, false, "{\"connectionsDirected\":[[\"A\",\"C\"]]}", new JSONObject()).isEmpty());
        // Beside a parameters block the node reads leaveOutCalculated from the block alone, so C
        // is searched like any column and a forbidden A -> C conflicts with nothing.
        List<Issue> issues = check(dir, false, "{\"connectionsForbidden\":[[\"A\",\"C\"]]}",
                new JSONObject().put("parameters", new JSONObject()));
        assertTrue(issues.isEmpty(), issues.toString());
    }
}

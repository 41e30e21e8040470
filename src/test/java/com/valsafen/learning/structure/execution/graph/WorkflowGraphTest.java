/*
 * Tests that WorkflowGraph orders nodes so each one follows the labels it reads, and that it
 * refuses unknown inputs, cycles and unknown node types. It also tests that Main.run carries a
 * JSON workflow file through to printed status lines and written CSV output. The Reader node takes
 * its input labels only from a "reads" option, so any graph shape can be wired from label/reads
 * pairs without real node types. The last test swaps System.out and System.err for in-memory
 * buffers, then checks exit codes, status lines and the output file of the one node that succeeds.
 */
package com.valsafen.learning.structure.execution.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkflowGraphTest {

    /** A node that reads the labels listed in its "reads" option. */
    static final class Reader extends GraphNode {
        /**
         * Insertion-ordered, so getInputLabels gives labels in the order they were listed, and a
         * label listed twice is kept once.
         */
        private final Set<String> reads = new LinkedHashSet<>();

        @Override
        public String getSubType() {
            return "reader";
        }

        @Override
        public void parseOptions(JSONObject jOptions) {
            JSONArray a = jOptions.optJSONArray("reads");
            // A missing "reads" option gives a null array; the null test sits in the loop
            // condition, so the node then simply has no inputs.
            for (int i = 0; a != null && i < a.length(); i++) reads.add(a.getString(i));
        }

        @Override
        public Set<String> getInputLabels() {
            return reads;
        }

        @Override
        public void execute(GraphExecutionContext ctx) {
            // Marks success and does nothing else, because the graph tests only order and validate
            // Reader nodes and never run them.
            setStatus(Status.success);
        }
    }

    /**
     * Arguments come in pairs of a label and its comma-separated reads, so graph("a", "", "b",
     * "a") builds a, which reads nothing, and b, which reads a. An odd count would index past the
     * array at labelsAndReads[i + 1].
     */
    private static WorkflowGraph graph(String... labelsAndReads) {
        List<GraphNode> nodes = new ArrayList<>();
        for (int i = 0; i < labelsAndReads.length; i += 2) {
            Reader r = new Reader();
            // An empty reads string maps to an empty array on purpose: "".split(",") yields one
            // empty string, which would become an input labelled "".
            r.configure(labelsAndReads[i], new JSONObject().put("reads",
                    labelsAndReads[i + 1].isEmpty() ? new JSONArray() : new JSONArray(labelsAndReads[i + 1].split(","))), false);
            nodes.add(r);
        }
        // Ordering and validation happen in this constructor, so the refusals tested below surface
        // as exceptions from this call.
        return new WorkflowGraph(nodes);
    }

    @Test
    void nodesRunAfterTheirInputs() {
        // The nodes are listed as c (reads b), a (reads nothing) and b (reads a); only a, b, c
        // puts every node after its input, whatever the listed order.
        WorkflowGraph g = graph("c", "b", "a", "", "b", "a");
        assertEquals(List.of("a", "b", "c"), g.getNodes().stream().map(GraphNode::getLabel).toList());
    }

    @Test
    void unknownInputAndCycleAreRefused() {
        assertEquals("Node 'b' reads 'x', which is not a node of the workflow.",
                assertThrows(StructureLearningException.class, () -> graph("a", "", "b", "x")).getMessage());
        // Here a reads b, b reads c and c reads a; the message draws arrows from producer to
        // reader, so a feeds c, c feeds b and b feeds a.
        assertEquals("The workflow has a cycle: a -> c -> b -> a. A node cannot read its own output.",
                assertThrows(StructureLearningException.class, () -> graph("a", "b", "b", "c", "c", "a")).getMessage());
        // An unknown type name in the JSON form is refused with the same exception type as the
        // structural errors.
        assertThrows(StructureLearningException.class, () -> WorkflowGraph.fromJson(new JSONObject(
                "{\"nodes\":[{\"label\":\"a\",\"type\":\"noSuchType\"}]}")));
    }

    @Test
    void dataSourcesRunFromTheStart(@TempDir Path dir) throws Exception {
        // Two data rows of two columns, which the "Read 2 rows of 2 columns" status line below
        // relies on.
        Files.writeString(dir.resolve("t.csv"), "x,y\n1,2\n3,4\n");
        // "after" is listed before "bad", the node it reads, so running it last depends on the
        // graph's ordering. "bad" points at a file that is never written.
        Files.writeString(dir.resolve("wf.json"), "{\"nodes\":["
                + "{\"label\":\"good\",\"type\":\"dataSource\",\"options\":{\"path\":\"t.csv\"}},"
                + "{\"label\":\"prep\",\"type\":\"preparedData\",\"options\":{\"dataSource\":\"good\",\"dropColumns\":[\"y\"]}},"
                + "{\"label\":\"after\",\"type\":\"preparedData\",\"options\":{\"dataSource\":\"bad\"}},"
                + "{\"label\":\"bad\",\"type\":\"dataSource\",\"options\":{\"path\":\"none.csv\"}}]}");
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        ByteArrayOutputStream refused = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed has reached the buffers before they are read.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        System.setErr(new PrintStream(refused, true, "UTF-8"));
        int code;
        try {
            // A run in which some nodes fail still returns normally with code 1, while a workflow
            // file that does not exist gives code 2.
            code = Main.run(new String[]{"run", dir.resolve("wf.json").toString(), dir.resolve("out").toString()});
            assertEquals(2, Main.run(new String[]{"run", "nosuch.json", dir.resolve("out").toString()}));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = printed.toString("UTF-8");
        assertEquals(1, code);
        assertEquals("Cannot run nosuch.json: the file does not exist", refused.toString("UTF-8").trim());
        assertTrue(text.contains("good (dataSource): success - Read 2 rows of 2 columns."), text);
        assertTrue(text.contains("bad (dataSource): failure - Data source 'bad' could not read "
                + dir.resolve("none.csv") + ": the file does not exist"), text);
        // A node whose input failed is reported as a failure with a reason and is never executed.
        assertTrue(text.contains("after (preparedData): failure - Not run, because its input 'bad' did not finish."), text);
        // Only x is left after dropColumns; the output lands at out/<label>.csv. Carriage returns
        // are stripped so platform line endings compare equal.
        assertEquals("x\n1\n3\n", Files.readString(dir.resolve("out/prep.csv")).replace("\r", ""));
    }
}

/*
 * Runs workflows through Main.run, or through WorkflowGraph directly, on small CSV files simulated
 * here, and checks exit codes, printed status lines and the files each node writes to the output
 * directory. workflow builds the JSON with a dataSource node labelled data always first, and later
 * nodes name it through their dataSource option. runMain captures System.out around one call and
 * restores it whatever happens. The tests cover discovery followed by revise, a rerun with changed
 * options, time-series discovery, object finding and cancellation from another thread.
 */
package com.valsafen.learning.structure.execution.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.learning.structure.execution.graph.node.GraphNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each node type run through Main, on small data simulated here. */
class MainTest {

    /** Numeric columns named prefix + role, role b from a and c from b, for each prefix. */
    private static void writeUnits(Path file, int rows, String... prefixes) throws Exception {
        // A fixed seed, so files with the same prefixes and row count always hold the same values.
        Random random = new Random(2);
        StringBuilder csv = new StringBuilder();
        for (String p : prefixes) {
            // For prefix p1_ the header gets p1_speed, p1_flow and p1_temp; each prefix adds three
            // columns.
            csv.append(csv.length() == 0 ? "" : ",").append(p).append("speed,").append(p).append("flow,").append(p).append("temp");
        }
        csv.append('\n');
        for (int i = 0; i < rows; i++) {
            StringBuilder row = new StringBuilder();
            for (int k = 0; k < prefixes.length; k++) {
                double speed = random.nextGaussian();
                // Each prefix gets its own chain speed -> flow -> temp, with no links between
                // prefixes.
                double flow = 0.8 * speed + 0.5 * random.nextGaussian();
                double temp = 0.8 * flow + 0.5 * random.nextGaussian();
                // Locale.ROOT keeps the dot as the decimal separator whatever the default locale;
                // each value has four decimals.
                row.append(k == 0 ? "" : ",").append(String.format(Locale.ROOT, "%.4f,%.4f,%.4f", speed, flow, temp));
            }
            csv.append(row).append('\n');
        }
        Files.writeString(file, csv);
    }

    private static String workflow(String data, JSONObject... nodes) {
        // The path may be a bare name, as in the tests that go through Main, or a full path, as in
        // those that build a WorkflowGraph directly.
        JSONArray all = new JSONArray().put(new JSONObject().put("label", "data").put("type", "dataSource")
                .put("options", new JSONObject().put("path", data)));
        for (JSONObject node : nodes) {
            all.put(node);
        }
        return new JSONObject().put("nodes", all).toString();
    }

    private static JSONObject node(String label, String type, JSONObject options) {
        return new JSONObject().put("label", label).put("type", type).put("options", options);
    }

    /** Runs Main and returns what it printed; asserts the exit code. */
    private static String runMain(int expected, String... args) throws Exception {
        // System.out is global, so it is restored in finally even if run throws, or later output
        // would land in this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on and the charset is UTF-8, matching the charset used to decode the buffer
        // below.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        int code;
        try {
            code = Main.run(args);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // The printed text is the assertion message, so a wrong exit code shows what Main
        // reported.
        assertEquals(expected, code, text);
        return text;
    }

    private static JSONArray links(Path model) throws Exception {
        JSONObject json = new JSONObject(Files.readString(model));
        // optJSONObject falls back to the root object, so the model file is read with or without a
        // top-level model wrapper.
        return json.optJSONObject("model", json).getJSONArray("networks").getJSONObject(0).getJSONArray("links");
    }

    @Test
    void discoveryWritesItsFilesAndReviseRewritesTheModelFromTheStoredClass(@TempDir Path dir) throws Exception {
        // Two prefixes give six variables in two separate three-node chains.
        writeUnits(dir.resolve("plant.csv"), 200, "p1_", "p2_");
        Path flow = dir.resolve("wf.json");
        Files.writeString(flow, workflow("plant.csv", node("net", "discreteStructureDiscovery",
                new JSONObject().put("dataSource", "data").put("algorithm", "GES").put("continuous", true))));
        Path out = dir.resolve("out");
        String text = runMain(0, "run", flow.toString(), out.toString());
        assertTrue(text.contains("net (discreteStructureDiscovery): success"), text);
        for (String file : new String[]{"net.cmpx", "net.csv", "net-edge-stability.json", "net-open-questions.json"}) {
            assertTrue(Files.isRegularFile(out.resolve(file)), file + " missing: " + text);
        }
        // Two chains of two links each give four links.
        assertEquals(4, links(out.resolve("net.cmpx")).length());
        assertTrue(Files.readString(out.resolve("net.csv")).startsWith("ID,Variable 1,Dependency,Variable 2"));
        // The chains have no collider, so their links are open until knowledge settles one.
        JSONObject edited = new JSONObject(Files.readString(flow));
        // Index 1 is the net node because index 0 is always the data node; the knowledge directs
        // p1_speed -> p1_flow.
        edited.getJSONArray("nodes").getJSONObject(1).getJSONObject("options").put("knowledge",
                new JSONObject().put("connectionsDirected", new JSONArray("[[\"p1_speed\",\"p1_flow\"]]")));
        Files.writeString(flow, edited.toString());
        // Deleting the model first means the check below reads a file that revise wrote, not the
        // one from run.
        Files.delete(out.resolve("net.cmpx"));
        // revise takes the node label after the workflow and output paths.
        text = runMain(0, "revise", flow.toString(), out.toString(), "net");
        assertTrue(text.contains("net (discreteStructureDiscovery): success"), text);
        String revised = links(out.resolve("net.cmpx")).toString();
        // Once speed -> flow is fixed, orienting flow - temp towards flow would create a collider
        // absent from the data, so flow -> temp must follow.
        assertTrue(revised.contains("{\"parent\":\"p1_speed\",\"child\":\"p1_flow\"}")
                && revised.contains("{\"parent\":\"p1_flow\",\"child\":\"p1_temp\"}"), revised);
        // The data source is not a discovery node, and revising it must exit with code 2.
        runMain(2, "revise", flow.toString(), out.toString(), "data");
    }

    @Test
    void aDiscoveryRunAgainWritesItsOwnSearchNotTheEarlierEnsemble(@TempDir Path dir) throws Exception {
        // Sixty rows with three prefixes: nine variables in three chains.
        writeUnits(dir.resolve("plant.csv"), 60, "p1_", "p2_", "p3_");
        JSONObject options = new JSONObject().put("dataSource", "data").put("algorithm", "Auto").put("continuous", true);
        // options is copied through toString, so ensembleRule goes only into the copy and options
        // stays free of it for the rerun.
        WorkflowGraph graph = WorkflowGraph.fromJson(new JSONObject(workflow(dir.resolve("plant.csv").toString(),
                node("net", "discreteStructureDiscovery", new JSONObject(options.toString()).put("ensembleRule", "preserved")))));
        GraphExecutionContext ctx = new GraphExecutionContext(graph, dir.resolve("out"), dir);
        graph.run(ctx);
        // The Auto run must write more than the six links of the three true chains.
        assertTrue(links(dir.resolve("out/net.cmpx")).length() > 6);
        // Run again as GES with no resampling: the model is this search's three chains, unstamped,
        // and the status has no note of the earlier Auto choice.
        graph.getNode("net").configure("net", options.put("algorithm", "GES").put("bootstrap", "disabled"), false);
        // The same context is reused, so the rerun overwrites the same out/net.cmpx.
        graph.run(ctx);
        JSONArray rerun = links(dir.resolve("out/net.cmpx"));
        // Exactly the six chain links, with no confidence field in them and no AUTO in the status.
        assertEquals(6, rerun.length(), rerun.toString());
        assertFalse(rerun.toString().contains("confidence"), rerun.toString());
        assertFalse(graph.getNode("net").getStatusMessage().contains("AUTO"), graph.getNode("net").getStatusMessage());
    }

    @Test
    void timeSeriesDiscoveryWritesItsDynamicNetwork(@TempDir Path dir) throws Exception {
        Random random = new Random(3);
        StringBuilder csv = new StringBuilder("time,a,b\n");
        double a = 0;
        double b = 0;
        for (int t = 0; t < 150; t++) {
            // nextB reads a before a is updated, so b at step t depends on a at step t - 1: a
            // lag-one link from a to b.
            double nextB = 0.8 * a + 0.3 * random.nextGaussian();
            a = 0.5 * a + random.nextGaussian();
            b = nextB;
            csv.append(t).append(',').append(String.format(Locale.ROOT, "%.4f,%.4f", a, b)).append('\n');
        }
        Files.writeString(dir.resolve("series.csv"), csv);
        Path flow = dir.resolve("wf.json");
        // Three nodes read the same series with lag 1 and time column time: a BOSS time-series
        // search, the pcmci method, and a structure-discovery node switched to time-series mode.
        Files.writeString(flow, workflow("series.csv",
                node("svar", "timeSeriesDiscovery", new JSONObject().put("dataSource", "data").put("algorithm", "BOSS")
                        .put("timeColumn", "time").put("maxLag", 1).put("continuous", true)),
                node("pcmci", "timeSeriesDiscovery", new JSONObject().put("dataSource", "data").put("timeSeriesMethod", "pcmci")
                        .put("timeColumn", "time").put("maxLag", 1).put("continuous", true)),
                node("mode", "discreteStructureDiscovery", new JSONObject().put("dataSource", "data").put("algorithm", "GES")
                        .put("timeSeries", true).put("timeColumn", "time").put("maxLag", 1).put("continuous", true))));
        Path out = dir.resolve("out");
        String text = runMain(0, "run", flow.toString(), out.toString());
        for (String label : new String[]{"svar", "pcmci", "mode"}) {
            // Each label's status must start a new line and contain success - Found; \w+ matches
            // the node's type.
            assertTrue(text.matches("(?s).*\\n" + label + " \\(\\w+\\): success - Found .*"), text);
            String model = Files.readString(out.resolve(label + ".cmpx"));
            // a at the previous step causes b.
            assertTrue(links(out.resolve(label + ".cmpx")).toString().contains("\"child\":\"b\""), model);
        }
    }

    @Test
    void findObjectsReportsClassesFromATableAndModulesFromAModel(@TempDir Path dir) throws Exception {
        writeUnits(dir.resolve("plant.csv"), 120, "pump1_", "pump2_", "pump3_");
        Path flow = dir.resolve("wf.json");
        // The findObjects node reads both the data and the model written by net.
        Files.writeString(flow, workflow("plant.csv",
                node("net", "discreteStructureDiscovery", new JSONObject().put("dataSource", "data")
                        .put("algorithm", "BOSS").put("continuous", true)),
                node("objects", "findObjects", new JSONObject().put("dataSource", "data").put("model", "net"))));
        Path out = dir.resolve("out");
        String text = runMain(0, "run", flow.toString(), out.toString());
        assertTrue(text.contains("objects (findObjects): success"), text);
        JSONObject report = new JSONObject(Files.readString(out.resolve("objects-evaluation.json")));
        // Like the model file, the report may wrap its content in a result object or not.
        JSONObject result = report.optJSONObject("result", report);
        // The first class must have three instances, one per pump prefix.
        assertEquals(3, result.getJSONObject("classes").getJSONArray("classes").getJSONObject(0)
                .getJSONArray("instances").length(), report.toString());
        assertTrue(result.has("modules"), report.toString());
        assertTrue(Files.isRegularFile(out.resolve("objects.cmpx")));
    }

    @Test
    void cancellingARunStopsItsSearch(@TempDir Path dir) throws Exception {
        // Six prefixes give 18 columns, the same number as exactMaxVariables.
        writeUnits(dir.resolve("wide.csv"), 200, "a", "b", "c", "d", "e", "f");
        WorkflowGraph graph = WorkflowGraph.fromJson(new JSONObject(workflow(dir.resolve("wide.csv").toString(),
                node("net", "discreteStructureDiscovery", new JSONObject().put("dataSource", "data")
                        .put("algorithm", "Exact").put("exactMaxVariables", 18).put("continuous", true)))));
        GraphExecutionContext ctx = new GraphExecutionContext(graph, dir.resolve("out"), dir);
        // The run goes on its own thread so that this thread can cancel it.
        Thread run = new Thread(() -> graph.run(ctx));
        run.start();
        // After 1.5 s the exact search must still be running, or cancelling it would test nothing.
        Thread.sleep(1500);
        assertTrue(run.isAlive(), "the exact search over 18 variables finished before it could be cancelled");
        long cancelled = System.currentTimeMillis();
        ctx.cancellation().cancel();
        // Waits up to 20 s for the run to end after the cancel.
        run.join(20_000);
        assertFalse(run.isAlive());
        // Cancelling must end the run within 20 s of wall time.
        assertTrue(System.currentTimeMillis() - cancelled < 20_000);
        // The node must end in the cancelled status; the status message is shown if it does not.
        assertEquals(GraphNode.Status.cancelled, graph.getNode("net").getStatus(), graph.getNode("net").getStatusMessage());
    }
}

/*
 * Parses the arguments, loads the workflow JSON into a graph, and builds a context whose base
 * directory is the workflow file's folder, so relative data paths resolve beside it. A run prints
 * the issues the checks find, executes the graph and prints every node in run order; revise acts
 * on one discovery node instead. A shutdown hook ties Ctrl-C to the run's cancellation, and a
 * latch lets the hook wait for reporting to end.
 */
package com.valsafen.learning.structure.execution.graph;

import com.valsafen.learning.structure.execution.graph.node.GeneralStructureDiscoveryNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.validation.Issue;
import com.valsafen.learning.structure.execution.graph.validation.WorkflowChecks;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The command line: {@code run <workflow.json> <outputDir>} checks a workflow, prints the issues found,
 * runs it and prints what each node did; {@code revise <workflow.json> <outputDir> <label>}
 * re-applies the knowledge of a discovery node to the class its last run stored.
 */
public final class Main {

    private static final String USAGE = "Usage: run <workflow.json> <outputDir> | revise <workflow.json> <outputDir> <label>";

    private Main() {
    }

    /** Runs the command the arguments name and exits with its code. */
    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Runs the command; returns 0 when every node succeeded, 1 when one did not, 2 on a bad call. */
    static int run(String[] args) {
        // Exactly four arguments starting with revise select revise; otherwise exactly three
        // starting with run are required, so revise with three arguments is a usage error.
        boolean revise = args.length == 4 && "revise".equals(args[0]);
        if (!revise && (args.length != 3 || !"run".equals(args[0]))) {
            System.err.println(USAGE);
            return 2;
        }
        WorkflowGraph graph;
        GraphExecutionContext ctx;
        try {
            Path workflow = Path.of(args[1]).toAbsolutePath();
            // Reading, parsing and building the graph share one catch, so a missing file, bad JSON
            // or a structural refusal such as a cycle all exit with 2.
            graph = WorkflowGraph.fromJson(new JSONObject(Files.readString(workflow)));
            Path outputDir = Path.of(args[2]).toAbsolutePath();
            Files.createDirectories(outputDir);
            ctx = new GraphExecutionContext(graph, outputDir, workflow.getParent());
        } catch (Exception ex) {
            System.err.println("Cannot run " + args[1] + ": "
                    + (ex instanceof NoSuchFileException ? "the file does not exist" : ex.getMessage()));
            return 2;
        }
        if (revise) {
            return revise(graph, ctx, args[3]);
        }
        // Ctrl-C cancels the run, and the JVM waits for the nodes to unwind and report.
        CountDownLatch finished = new CountDownLatch(1);
        Thread hook = new Thread(() -> {
            ctx.cancellation().cancel();
            try {
                // The hook blocks shutdown for up to 30 seconds until the finally block counts
                // down, giving nodes time to see the cancellation and their results time to print.
                finished.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        });
        Runtime.getRuntime().addShutdownHook(hook);
        try {
            // Issues are only printed; none of them stops the run.
            for (Issue issue : WorkflowChecks.check(graph, ctx)) {
                System.out.println(issue);
            }
            graph.run(ctx);
            boolean allDone = true;
            for (GraphNode node : graph.getNodes()) {
                print(node, ctx);
                // A warning counts as done, so a run whose nodes all end in success or warning
                // exits with 0.
                allDone &= node.getStatus() == GraphNode.Status.success || node.getStatus() == GraphNode.Status.warning;
            }
            return allDone ? 0 : 1;
        } finally {
            finished.countDown();
            try {
                // Removing the hook after a normal finish keeps it from cancelling anything at
                // exit; during shutdown the removal throws, which is expected.
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException shuttingDown) {
                // Already shutting down: the hook is running and lets the JVM exit.
            }
        }
    }

    /** Revises the orientations of the named discovery node from its stored class, and prints it. */
    private static int revise(WorkflowGraph graph, GraphExecutionContext ctx, String label) {
        GraphNode node = graph.getNode(label);
        if (!(node instanceof GeneralStructureDiscoveryNode)) {
            System.err.println("'" + label + "' is not a discovery node of the workflow.");
            return 2;
        }
        ((GeneralStructureDiscoveryNode) node).reviseOrientations(ctx);
        print(node, ctx);
        // Only failure gives 1 here, unlike run, where any status other than success or warning
        // does.
        return node.getStatus() == GraphNode.Status.failure ? 1 : 0;
    }

    private static void print(GraphNode node, GraphExecutionContext ctx) {
        System.out.println(node.getLabel() + " (" + node.getSubType() + "): " + node.getStatus()
                + (node.getStatusMessage() == null ? "" : " - " + node.getStatusMessage()));
        if (node.getResult() != null) {
            System.out.println("  result: " + node.getResult());
        }
        JSONObject detail = node.getProgressDetail(ctx);
        if (detail != null) {
            System.out.println("  detail: " + detail);
        }
    }
}

/*
 * Bundles what every node of one run needs: label lookup through the workflow, the output and base
 * directories, file access, settings and the run's single cancellation flag. The command line
 * creates one per invocation, and the graph passes it to each node's run, so one cancel call
 * reaches every node.
 */
package com.valsafen.learning.structure.execution.graph;

import com.valsafen.learning.structure.config.InferenceSettings;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.ModelNode;
import com.valsafen.learning.structure.utility.RunCancellation;
import com.valsafen.learning.structure.utility.RunFiles;

import java.nio.file.Path;

/** What a run of a workflow shares with its nodes: the graph, the directories, files and cancellation. */
public class GraphExecutionContext {

    private final WorkflowGraph graph;
    private final Path outputDir;
    private final Path baseDir;
    /**
     * It is created with the context and never replaced, so a cancel from the shutdown hook and
     * the checks in the run loop see the same object.
     */
    private final RunCancellation cancellation = new RunCancellation();

    /**
     * @param graph     the workflow
     * @param outputDir where the nodes write their files
     * @param baseDir   what relative data paths are read against
     */
    public GraphExecutionContext(WorkflowGraph graph, Path outputDir, Path baseDir) {
        this.graph = graph;
        this.outputDir = outputDir;
        this.baseDir = baseDir;
    }

    /** The node with this label, or null. */
    public GraphNode getNode(String label) {
        return graph.getNode(label);
    }

    /** Where the nodes write their files. */
    public Path getOutputDirPath() {
        return outputDir;
    }

    /** The directory relative data paths are read against. */
    public Path getBaseDirPath() {
        return baseDir;
    }

    /** The run's files. */
    public RunFiles files() {
        return RunFiles.disk();
    }

    /** The run's cancellation, which every node watches. */
    public RunCancellation cancellation() {
        return cancellation;
    }

    /** The workflow's inference settings, which each saved model carries. */
    public InferenceSettings getInferenceSettings() {
        // Each call builds a new wrapper from the graph's settings; a workflow without settings
        // gives empty ones.
        return new InferenceSettings(graph.getSettings());
    }

    /** How many threads one node may use. */
    public int getNodeConcurrency() {
        // Nodes run one at a time, so each may use every processor.
        return Runtime.getRuntime().availableProcessors();
    }

    /** The model file of the model node with this label, refused for any other node. */
    public Path modelPath(String label) {
        GraphNode node = getNode(label);
        if (!(node instanceof ModelNode)) {
            throw new StructureLearningException("'" + label + "' is not a model of the workflow.");
        }
        // The check comes first, so a wrong label fails with a message for the user before any
        // model path is built.
        return ((ModelNode) node).getModelPath(this);
    }
}

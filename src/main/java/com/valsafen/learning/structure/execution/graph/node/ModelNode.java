package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

abstract public class ModelNode extends GraphNode {

    /**
     * Shown when a model carries no probability tables yet.
     */
    public static final String STRUCTURE_ONLY =
            "This model has its links but no probabilities yet. "
            + "Add a parameter learning step to fit them.";

    /**
     * Where this node keeps its built <code>.cmpx</code>: the node's label with
     * the <code>.cmpx</code> extension, in the output directory.
     *
     * @param ctx context
     * @return path to this node's model
     */
    public Path getModelPath(GraphExecutionContext ctx) {
        // The file name comes from the label alone, so nodes sharing a label in one output
        // directory would write the same model file.
        return ctx.getOutputDirPath().resolve(getLabel() + ".cmpx");
    }

    /**
     * Whether prior charts can be shown for this node.
     *
     * <p>Returns <code>null</code> when they can, and otherwise the reason to
     * show instead.
     *
     * @param ctx context
     * @return null when charts can be drawn, otherwise why they cannot
     */
    public String priorChartsUnavailableReason(GraphExecutionContext ctx) {
        // Null is the "available" answer, so by default every model node allows prior charts.
        return null;
    }

    /**
     * The model file prior charts are drawn from. By default this is
     * {@link #getModelPath}.
     *
     * @param ctx context
     * @return path to the model prior charts are drawn from
     */
    public Path getPriorChartsSource(GraphExecutionContext ctx) {
        return getModelPath(ctx);
    }

    /**
     * Whether this node writes a dynamic network.
     *
     * @return false by default
     */
    public boolean writesDynamicNetwork() {
        return false;
    }

    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        // The list is immutable, so a subclass that adds paths must copy it first or add() throws
        // UnsupportedOperationException.
        return Collections.singletonList(getModelPath(ctx));
    }

}

/*
 * Base for nodes that report on other nodes. A subclass builds its results as a JSONArray, turns
 * them into rows through toCsvRows, and calls writeOutputFileIfRequested. It must call
 * parseOutputFileOptions from its own parseOptions, or the CSV option is never read. Both the JSON
 * report and any requested CSV are listed as output files, so GraphNode.run reuses cached output
 * only when both already exist.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.util.CsvWriter;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node that reports on its inputs rather than building a model. Its report is written to
 * {@link #getEvalPath}; {@code options.outputFile} also asks for it as a CSV table.
 */
public abstract class EvaluationNode extends GraphNode {

    /**
     * Blank means that no CSV is written and none is listed.
     */
    private String outputFile = "";

    /** The report as CSV rows, the first being the header. */
    protected abstract List<List<Object>> toCsvRows(JSONArray results);

    /** Reads {@code options.outputFile}, the CSV file to write in the output directory; blank for none. */
    protected void parseOutputFileOptions(JSONObject jOptions) {
        outputFile = jOptions.optString("outputFile", "").trim();
    }

    /** Where the report is written. */
    public Path getEvalPath(GraphExecutionContext ctx) {
        // For example, a node labelled "eval" writes <output>/eval-evaluation.json.
        return ctx.getOutputDirPath().resolve(getLabel() + "-evaluation.json");
    }

    /** The report, and the CSV file when one is asked for. */
    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        List<Path> files = super.getOutputFiles(ctx);
        files.add(getEvalPath(ctx));
        // Because the CSV is listed only when asked for, the cache check requires it only then.
        if (!outputFile.isEmpty()) {
            files.add(ctx.getOutputDirPath().resolve(outputFile));
        }
        return files;
    }

    /** Writes the results as CSV when {@code options.outputFile} names a file. */
    protected void writeOutputFileIfRequested(GraphExecutionContext ctx, JSONArray results) throws IOException {
        if (!outputFile.isEmpty()) {
            // Commas separate the fields; toCsvRows must put the header row first.
            ctx.files().write(ctx.getOutputDirPath().resolve(outputFile), CsvWriter.toBytes(toCsvRows(results), ","));
        }
    }

    /** Refuses a model node that writes a dynamic network, which cannot be {@code doing}. */
    protected void refuseDynamicModel(GraphExecutionContext ctx, String label, String doing) {
        GraphNode node = ctx.getNode(label);
        // Only a ModelNode that writes a dynamic network is refused; other node types pass, and so
        // does a null, which instanceof rejects.
        if (node instanceof ModelNode && ((ModelNode) node).writesDynamicNetwork()) {
            throw new StructureLearningException("'" + label + "' is a dynamic network, which cannot be "
                    + doing + ".");
        }
    }
}

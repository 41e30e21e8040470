/*
 * Reads a CSV table for a workflow and records its row count, column count and headers as the
 * node's result. The options are parsed first, and then execute reads the file at resolvedPath.
 * declaredRelations reads the table again on its own and runs Preparation.relations on it, so the
 * readers of this node see what its data holds. Both reads go through resolvedPath, so a subclass
 * that overrides it, as PreparedDataNode does, changes where each of them reads.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.execution.graph.Declarations;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A CSV table the workflow reads: {@code options.path} names the file, absolute or relative to
 * the workflow's directory. The columns its data shows to be calculated from others are declared
 * to the nodes that read it.
 */
public class DataSourceNode extends GraphNode {

    /** The {@link #getSubType() sub-type} of a data source. */
    public static final String TYPE = "dataSource";

    /**
     * Stays empty until parseOptions runs; execute treats an empty path as a missing option.
     */
    private String path = "";

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        // Trimmed, so a path of only spaces counts as missing.
        path = jOptions.optString("path", "").trim();
    }

    /** The path as the options give it. */
    public String getPath() {
        return path;
    }

    /** The file the table is read from. */
    public Path resolvedPath(GraphExecutionContext ctx) {
        // Path.resolve returns an absolute path unchanged, so "/data/x.csv" ignores the base
        // directory while "x.csv" becomes <base>/x.csv.
        return ctx.getBaseDirPath().resolve(path);
    }

    /** Reads the table and reports its size and columns. */
    @Override
    public void execute(GraphExecutionContext ctx) {
        if (path.isEmpty()) {
            failWith("Data source '" + getLabel() + "' needs options.path, the CSV file to read.", null);
            // The return stops the node from resolving and reading the base directory itself as a
            // table.
            return;
        }
        try {
            CsvTable table = ctx.files().table(resolvedPath(ctx));
            setResult(new JSONObject().put("path", resolvedPath(ctx).toString())
                    .put("rows", table.rowCount()).put("columns", new JSONArray(table.headers())));
            setStatusMessage("Read " + table.rowCount() + " rows of " + table.columnCount() + " columns.");
            setStatus(Status.success);
        } catch (Exception ex) {
            // A missing file gets a short message of its own; every other failure uses the first
            // non-blank message in its cause chain.
            failWith("Data source '" + getLabel() + "' could not read " + resolvedPath(ctx) + ": "
                    + (ex instanceof NoSuchFileException ? "the file does not exist" : friendlyMessage(ex)), ex);
        }
    }

    /** The relations the data of a source table holds, found as a Prepared Data step finds them. */
    public static Preparation.Result sourceRelations(CsvTable table) {
        return Preparation.relations(table);
    }

    /** What this source declares: the relations in the table it gives its readers. */
    public Declarations.Declared declaredRelations(GraphExecutionContext ctx) throws IOException {
        // Unlike execute, this throws a read failure to the caller rather than recording it on the
        // node.
        return Declarations.Declared.of(sourceRelations(ctx.files().table(resolvedPath(ctx))));
    }
}

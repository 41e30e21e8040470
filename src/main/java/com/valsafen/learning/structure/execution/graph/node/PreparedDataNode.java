/*
 * A data source whose table is made rather than read. execute finds the source node and reads that
 * node's resolvedPath, so a chained Prepared Data step reads the file its source wrote. It then
 * runs Preparation with this node's whole options object, writes the prepared table to
 * <output>/<label>.csv, and reports the columns found to be calculated. The inherited
 * declaredRelations reads that written file through the overridden resolvedPath. The inherited
 * path option is never parsed here, so getPath stays empty.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.util.CsvWriter;
import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Prepared Data step: a data source whose table is a {@link Preparation} of the table
 * {@code options.dataSource} gives, written to {@code <label>.csv} in the output directory.
 * Its options are the preparation's ({@code missingValues}, {@code dropColumns}).
 */
public class PreparedDataNode extends DataSourceNode {

    /** The {@link #getSubType() sub-type} of a Prepared Data step. */
    public static final String TYPE = "preparedData";

    /**
     * Not trimmed, unlike DataSourceNode's path.
     */
    private String dataSource = "";

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        // Only dataSource is kept; the preparation options are read from getOptionsJson in
        // prepare.
        dataSource = jOptions.optString("dataSource", "");
    }

    /** The label of the data source prepared. */
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public Set<String> getInputLabels() {
        Set<String> inputs = new LinkedHashSet<>();
        // An empty label is left out of the inputs; execute still fails on it through
        // requireDataSource.
        if (!dataSource.isEmpty()) {
            inputs.add(dataSource);
        }
        return inputs;
    }

    /** The prepared table, as the step writes it. */
    @Override
    public Path resolvedPath(GraphExecutionContext ctx) {
        // For example, label "clean" gives <output>/clean.csv; the base directory plays no part.
        return ctx.getOutputDirPath().resolve(getLabel() + ".csv");
    }

    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        List<Path> files = super.getOutputFiles(ctx);
        // This gives the node a non-empty output list, so with useCache on a run is skipped when
        // the CSV already exists.
        files.add(resolvedPath(ctx));
        return files;
    }

    /** This step's preparation of its source's table. */
    public Preparation.Result prepare(CsvTable source) {
        return Preparation.prepare(source, getOptionsJson());
    }

    /** Prepares the source's table, writes it, and reports the columns found calculated. */
    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            DataSourceNode source = requireDataSource(ctx, dataSource);
            // Throws, rather than records, on a bad source label; the catch below turns that into
            // this node's failure.
            Preparation.Result r = prepare(ctx.files().table(source.resolvedPath(ctx)));
            CsvTable table = r.getTable();
            List<List<String>> rows = new ArrayList<>();
            rows.add(table.headers());
            // The header row comes first, then every data row in order, as CsvWriter is given
            // them.
            for (int i = 0; i < table.rowCount(); i++) rows.add(table.row(i));
            ctx.files().write(resolvedPath(ctx), CsvWriter.toBytes(rows, ","));
            JSONObject calculated = new JSONObject();
            // The map is keyed by calculated column, so a column found by more than one kind of
            // identity keeps the last one written: partitioned over ratio, and ratio over plain.
            r.getIdentities().forEach(i -> calculated.put(i.getChild(), i.getExpression()));
            r.getRatioIdentities().forEach(q -> calculated.put(q.getChild(), q.getExpression()));
            r.getPartitionedIdentities().forEach(p -> calculated.put(p.getChild(),
                    "one of " + String.join(", ", p.getTerms()) + " by " + p.getPartitionColumn()));
            setResult(new JSONObject().put("rows", table.rowCount())
                    .put("columns", new JSONArray(table.headers())).put("calculated", calculated));
            setStatusMessage("Prepared " + table.rowCount() + " rows of " + table.columnCount() + " columns; "
                    + calculated.length() + " column(s) are calculated from others.");
            setStatus(Status.success);
        } catch (Exception ex) {
            // A cancellation exception reaching here is recorded as cancelled, not failed, by
            // failWith.
            failWith("Prepared data '" + getLabel() + "' failed: " + friendlyMessage(ex), ex);
        }
    }
}

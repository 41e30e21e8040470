/*
 * Memoizes tables, column profiles and preparation results per label, so the workflow checks can
 * inspect data before the run. table and pass call each other: a Prepared Data label's table comes
 * from pass, which prepares the table of the step's own source, fetched through table again.
 * Chains of prepared steps therefore resolve down to a file-backed source, and each link is
 * computed once.
 */
package com.valsafen.learning.structure.execution.graph;

import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.table.ColumnInfo;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.PreparedDataNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of a workflow's sources read before the run, for the checks: a Prepared Data step's
 * table is worked out from its source's rather than read from a file it may not have written yet.
 * Each table is read once.
 */
public class DataEvaluation {

    private final WorkflowGraph graph;
    private final GraphExecutionContext ctx;
    private final Map<String, CsvTable> tables = new HashMap<>();
    private final Map<String, List<ColumnInfo>> columns = new HashMap<>();
    private final Map<String, Preparation.Result> passes = new HashMap<>();

    /** The data of this workflow's sources, read as the run would read them. */
    public DataEvaluation(WorkflowGraph graph, GraphExecutionContext ctx) {
        this.graph = graph;
        this.ctx = ctx;
    }

    /** The table the data source with this label gives its readers. */
    public CsvTable table(String label) throws IOException {
        CsvTable table = tables.get(label);
        if (table == null) {
            GraphNode node = graph.getNode(label);
            if (node instanceof PreparedDataNode) {
                // A prepared step's table is taken from its preparation result rather than from
                // any file, so it exists even before the run writes it.
                table = pass(label).getTable();
            } else if (node instanceof DataSourceNode) {
                table = ctx.files().table(((DataSourceNode) node).resolvedPath(ctx));
            } else {
                throw new StructureLearningException("'" + label + "' is not a data source of the workflow.");
            }
            // Only a table that was obtained is cached; a failed read or an unknown label throws
            // and stores nothing, so the next call tries again.
            tables.put(label, table);
        }
        return table;
    }

    /** The profiles of the columns of that table. */
    public List<ColumnInfo> columns(String label) throws IOException {
        List<ColumnInfo> out = columns.get(label);
        if (out == null) {
            out = ColumnInfo.of(table(label));
            columns.put(label, out);
        }
        return out;
    }

    /** What the Prepared Data step with this label makes of its source's table. */
    public Preparation.Result pass(String label) throws IOException {
        Preparation.Result r = passes.get(label);
        if (r == null) {
            GraphNode node = graph.getNode(label);
            if (!(node instanceof PreparedDataNode)) {
                throw new StructureLearningException("'" + label + "' is not a Prepared Data step.");
            }
            PreparedDataNode step = (PreparedDataNode) node;
            // The source is fetched through table, so a step fed by another prepared step prepares
            // that one first and shares its cached result.
            r = step.prepare(table(step.getDataSource()));
            passes.put(label, r);
        }
        return r;
    }
}

/*
 * Runs every check on each node of the graph in node order and sorts the issues into two lists.
 * The knowledge checks go by each issue's severity. The DataChecks calls instead receive a list
 * for each kind of finding they make, so where an issue lands depends on which argument gets which
 * list. Errors come before warnings in the result.
 */
package com.valsafen.learning.structure.execution.graph.validation;

import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.execution.graph.WorkflowGraph;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Checks a workflow before it runs: every knowledge and data check over every node. */
public final class WorkflowChecks {

    private WorkflowChecks() {
    }

    /** The issues found, errors before warnings, each in the order of the nodes. */
    public static List<Issue> check(WorkflowGraph graph, GraphExecutionContext ctx) {
        // Two lists keep errors ahead of warnings whatever order the nodes raise them in.
        List<Issue> errors = new ArrayList<>();
        List<Issue> warnings = new ArrayList<>();
        DataChecks data = new DataChecks(graph, ctx);
        for (GraphNode node : graph.getNodes()) {
            // The knowledge checks run only when the options hold a "knowledge" object.
            JSONObject knowledge = node.getOptionsJson().optJSONObject("knowledge");
            if (knowledge != null) {
                for (Issue issue : KnowledgeChecks.issues(node.getLabel(), knowledge)) {
                    ("error".equals(issue.getSeverity()) ? errors : warnings).add(issue);
                }
            }
            // The errors list is passed twice, so the first two kinds of discovery findings both
            // count as errors and the third as a warning.
            data.discovery(node, errors, errors, warnings);
            data.relationConflicts(node, errors);
            data.identifiers(node, errors, warnings, warnings);
            data.parameterLearning(node, errors);
            data.mapping(node, errors, errors);
            data.learningModelTypes(node, errors);
            data.timeColumn(node, warnings);
        }
        // The errors list itself is returned, with the warnings appended after it.
        errors.addAll(warnings);
        return errors;
    }
}

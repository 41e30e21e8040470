/*
 * A workflow step with a life cycle. configure stores the label, options and cache flag, then
 * hands the options to parseOptions. run either keeps cached outputs or resets the state, checks
 * for cancellation and calls execute. execute reports through setStatus, setStatusMessage and
 * setResult, or through failWith. Status, message and result are volatile, so a thread other than
 * the one running the node sees their latest writes.
 */
package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.utility.RunCancellation;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** A labelled step of a workflow: it reads its options, runs, and reports a status and a result. */
public abstract class GraphNode {

    /** Where a node stands. */
    public enum Status {
        /** Not run yet. */
        pending,
        /** Ran and produced its result. */
        success,
        /** Produced a result, with something to note in the status message. */
        warning,
        /** Produced no result; the status message says why. */
        failure,
        /** The run was cancelled before the node finished. */
        cancelled
    }

    private String label = "";
    /**
     * Never null after configure, because a null from the workflow is replaced by an empty object.
     */
    private JSONObject optionsJson = new JSONObject();
    private boolean useCache;
    /**
     * Volatile, as are the two fields below, so another thread reading progress sees what run and
     * execute last wrote.
     */
    private volatile Status status = Status.pending;
    private volatile String statusMessage;
    private volatile JSONObject result;

    /** The type name a workflow gives this node. */
    public abstract String getSubType();

    /** Does the node's work, setting its status, message and result. */
    public abstract void execute(GraphExecutionContext ctx);

    /** Sets the label and cache flag, keeps the options and hands them to {@link #parseOptions}. */
    public void configure(String label, JSONObject jOptions, boolean useCache) {
        this.label = label;
        this.optionsJson = jOptions == null ? new JSONObject() : jOptions;
        this.useCache = useCache;
        // Called after the options are stored, so a subclass's parseOptions can also use
        // getOptionsJson.
        parseOptions(this.optionsJson);
    }

    /** Reads the node's options; by default there are none to read. */
    public void parseOptions(JSONObject jOptions) {
    }

    /** The labels of the nodes this one reads. */
    public Set<String> getInputLabels() {
        // A fresh set on each call; a node that reads nothing returns it empty.
        return new LinkedHashSet<>();
    }

    /** The files the node writes; a new list each call, so a subclass may add to it. */
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        return new ArrayList<>();
    }

    /** More about a finished node's result, or null when there is nothing to add. */
    public JSONObject getProgressDetail(GraphExecutionContext ctx) {
        return null;
    }

    /**
     * Runs the node: a node that uses its cache and whose output files all exist keeps them and
     * is not run again; a failure escaping {@link #execute} is recorded as the node's failure.
     */
    public void run(GraphExecutionContext ctx) {
        List<Path> outputs = getOutputFiles(ctx);
        // A node that lists no output files always runs again, even with useCache on; for
        // instance, a plain DataSourceNode is never skipped.
        if (useCache && !outputs.isEmpty() && outputs.stream().allMatch(ctx.files()::isFile)) {
            setStatus(Status.success);
            setStatusMessage("Kept the output of an earlier run.");
            // The result is not reset on this path, so it keeps whatever value was last set on
            // this object, or null.
            return;
        }
        // Clears what an earlier run left; if execute then returns without setting a status, the
        // node stays pending.
        status = Status.pending;
        statusMessage = null;
        result = null;
        try {
            // run declares no checked exceptions, so anything check throws is unchecked, and a
            // RuntimeException is caught below.
            ctx.cancellation().check();
            execute(ctx);
        } catch (RuntimeException ex) {
            // For example: "dataSource 'sales' failed: the disk is full". A cancellation exception
            // caught here is recorded as cancelled instead, by failWith.
            failWith(getSubType() + " '" + label + "' failed: " + friendlyMessage(ex), ex);
        }
        // A search stopped by the cancellation fails with its own message; the run says why.
        if (status == Status.failure && ctx.cancellation().isCancelled()) {
            // Replaces the failure that execute recorded with a cancelled status and the
            // cancellation exception's message.
            failWith(null, new RunCancellation.CancelledException());
        }
    }

    /** Records a failure, or a cancellation when that is what the exception reports. */
    protected void failWith(String message, Exception ex) {
        boolean cancelled = ex instanceof RunCancellation.CancelledException;
        setStatus(cancelled ? Status.cancelled : Status.failure);
        setStatusMessage(cancelled ? ex.getMessage() : message);
        // A null exception means a failure found by a check, such as a missing option; there is no
        // trace to log.
        if (ex != null) {
            BLogger.logThrowableIfDebug(ex);
        }
    }

    /** The message of an exception or of its first cause that has one, else its type's name. */
    protected static String friendlyMessage(Exception ex) {
        // Walks the cause chain. For example, a wrapper with a null message whose cause says "disk
        // full" yields "disk full".
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isBlank()) {
                return t.getMessage();
            }
        }
        // Uses the name of the outer exception's type, not of any cause's type.
        return ex.getClass().getSimpleName();
    }

    /** The data source node named by {@code label}, refused when there is none. */
    protected DataSourceNode requireDataSource(GraphExecutionContext ctx, String label) {
        if (label == null || label.isEmpty()) {
            throw new StructureLearningException("Node '" + this.label + "' needs options.dataSource.");
        }
        GraphNode node = ctx.getNode(label);
        // A PreparedDataNode passes this check, because it extends DataSourceNode; a label naming
        // no node fails it too.
        if (!(node instanceof DataSourceNode)) {
            throw new StructureLearningException("Node '" + this.label + "' reads '" + label
                    + "', which is not a data source of the workflow.");
        }
        return (DataSourceNode) node;
    }

    /** The node's label. */
    public String getLabel() {
        return label;
    }

    /** The node's options as the workflow gave them. */
    public JSONObject getOptionsJson() {
        return optionsJson;
    }

    /** Whether the output files of an earlier run are kept rather than made again. */
    public boolean isUseCache() {
        return useCache;
    }

    /** The node's status. */
    public Status getStatus() {
        return status;
    }

    /** Sets the node's status. */
    public void setStatus(Status status) {
        this.status = status;
    }

    /** What the status means, or null. */
    public String getStatusMessage() {
        return statusMessage;
    }

    /** Sets what the status means. */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** The node's result, or null before it has one. */
    public JSONObject getResult() {
        return result;
    }

    /** Sets the node's result. */
    public void setResult(JSONObject result) {
        this.result = result;
    }
}

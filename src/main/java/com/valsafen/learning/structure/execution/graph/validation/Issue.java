/*
 * An immutable record of one finding of the workflow checks. WorkflowChecks sorts issues by
 * comparing the severity string with "error", and toJson gives the shape used in reports. Warnings
 * have no factory method and are made with the constructor.
 */
package com.valsafen.learning.structure.execution.graph.validation;

import org.json.JSONObject;

/** One finding of the workflow checks: what kind, on which node, how serious, its facts and its message. */
public final class Issue {

    private final String code;
    private final String node;
    /**
     * Only the exact string "error" is counted as an error by WorkflowChecks; any other value is
     * sorted into the warnings.
     */
    private final String severity;
    private final JSONObject params;
    private final String message;

    /**
     * @param code     the kind of finding
     * @param node     the label of the node it is about
     * @param severity "error" or "warning"
     * @param params   the facts behind the finding
     * @param message  the finding in words
     */
    public Issue(String code, String node, String severity, JSONObject params, String message) {
        this.code = code;
        this.node = node;
        this.severity = severity;
        this.params = params;
        this.message = message;
    }

    /** An error: something that stops the node from doing what was asked. */
    public static Issue error(String code, String node, JSONObject params, String message) {
        // Fixes the severity to "error"; code, node, params and message are passed through as
        // given.
        return new Issue(code, node, "error", params, message);
    }

    /** The kind of finding. */
    public String getCode() {
        return code;
    }

    /** The label of the node it is about. */
    public String getNode() {
        return node;
    }

    /** "error" or "warning". */
    public String getSeverity() {
        return severity;
    }

    /** The facts behind the finding. */
    public JSONObject getParams() {
        return params;
    }

    /** The finding in words. */
    public String getMessage() {
        return message;
    }

    /** The finding as JSON: code, node, severity, params and message. */
    public JSONObject toJson() {
        // org.json's put removes a key when the value is null, so a null params or message is left
        // out of the JSON.
        return new JSONObject().put("code", code).put("node", node).put("severity", severity)
                .put("params", params).put("message", message);
    }

    @Override
    public String toString() {
        // For example: "error [missingColumn] learn1: ...".
        return severity + " [" + code + "] " + node + ": " + message;
    }
}

// Stands in for the Bayesian-network engine's node function: a named distribution and its parameter expressions.
package uk.co.agena.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

/** A function such as {@code Normal(mean, variance)}: its name and its parameter expressions. */
public class ExtendedNodeFunction {

    private final String name;
    private final List<String> parameters;

    /** A function by name with its parameter expressions. */
    public ExtendedNodeFunction(String name, List<String> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    /**
     * Reads a table expression: {@code Name(p1, p2, ...)} split at the commas outside brackets and
     * quotes. An expression not in that form is taken as {@code Arithmetic(expression)}.
     */
    public static ExtendedNodeFunction parse(String expression) {
        String text = expression.trim();
        int open = text.indexOf('(');
        String name = open > 0 ? text.substring(0, open).trim() : "";
        if (!name.matches("[A-Za-z_][A-Za-z0-9_ ]*") || !text.endsWith(")")) {
            return new ExtendedNodeFunction("Arithmetic", List.of(text));
        }
        List<String> parameters = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = open + 1;
        for (int i = start; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parameters.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start, text.length() - 1).trim();
        if (!last.isEmpty() || !parameters.isEmpty()) {
            parameters.add(last);
        }
        return new ExtendedNodeFunction(name, parameters);
    }

    /** @return the function's name, as written */
    public String getName() {
        return name;
    }

    /** @return the parameter expressions, in order */
    public List<String> getParameters() {
        return parameters;
    }
}

// Stands in for the Bayesian-network engine's list of a node's expression variables.
package uk.co.agena.minerva.util.model;

import java.util.List;

/** The expression variables of one node. */
public class VariableList {

    private final List<Variable> variables;

    /** The list over the given variables. */
    public VariableList(List<Variable> variables) {
        this.variables = variables;
    }

    /** @return the variables, in declaration order */
    public List<Variable> getVariables() {
        return variables;
    }
}

// Stands in for the Bayesian-network engine's expression variable: a constant a node's expressions name.
package uk.co.agena.minerva.util.model;

/** A named constant a node's expressions may use. */
public class Variable {

    private final String name;
    private final Object value;

    /** A variable and its value. */
    public Variable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /** @return the name expressions use */
    public String getName() {
        return name;
    }

    /** @return the value */
    public Object getValue() {
        return value;
    }
}

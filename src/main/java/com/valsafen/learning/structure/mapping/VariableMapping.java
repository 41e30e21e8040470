/*
 * An immutable pairing of a data column with an optional simulated flag for one model variable.
 */
package com.valsafen.learning.structure.mapping;

/** How a model variable is fed from the data: the column, and whether it is simulated. */
public final class VariableMapping {

    private final String column;
    /**
     * Three states: true makes the variable simulated, false makes it discrete, and null keeps the
     * model's own setting.
     */
    private final Boolean simulated;

    /** The column feeding the variable; simulated null keeps what the model says. */
    public VariableMapping(String column, Boolean simulated) {
        this.column = column;
        this.simulated = simulated;
    }

    /** The data column feeding the variable. */
    public String getColumn() {
        return column;
    }

    /** Whether the variable is made simulated (true) or discrete (false); null leaves it as modelled. */
    public Boolean getSimulated() {
        return simulated;
    }
}

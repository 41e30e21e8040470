/*
 * Declares the read-only shape of a learning table: counts, names and name lookup, which variables
 * are categorical and how many states each has, and which constant variables were held out.
 */
package com.valsafen.learning.structure.causal;

import java.util.List;
import java.util.Map;

/** A table of variables that a search learns from. */
public interface Dataset {

    /** Variables held out of the search because they take one value, by name with that value. */
    Map<String, String> getConstantVariables();

    int getVariableCount();

    int getRowCount();

    List<String> getVariableNames();

    String getVariableName(int variable);

    /** The variable's index, or -1 where no variable has the name. */
    int indexOf(String name);

    boolean isDiscrete(int variable);

    /** The number of states of a categorical variable. */
    int getStateCount(int variable);
}

/*
 * Holds a state's label as read from its node's configuration; toString returns the label, so a
 * state prints as its label.
 */
package com.valsafen.api.model;

/** One state of a node, known by its label. */
public final class State {

    private final String label;

    State(String label) {
        this.label = label;
    }

    /** @return the state's label */
    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}

/*
 * An unchecked exception whose message reaches the user, so the shown callers build full sentences
 * naming the label at fault.
 */
package com.valsafen.learning.structure.exception;

/** A structure-learning step that cannot go on; its message is shown to the user. */
public class StructureLearningException extends RuntimeException {

    public StructureLearningException(String message) {
        super(message);
    }

    public StructureLearningException(String message, Throwable cause) {
        super(message, cause);
    }
}

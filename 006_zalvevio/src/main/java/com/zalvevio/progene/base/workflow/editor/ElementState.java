/*
 * Lists the validity states of a workflow element, each paired with a short phrase.
 */
package com.zalvevio.progene.base.workflow.editor;

public enum ElementState {
    VALID("valid"),
    UNKNOWN("is unknown"),
    WRONG_VERSION("has a different version"),
    WORKFLOW_INCOMPATIBLE("is not workflow compatible");

    /**
     * toString returns this phrase, for example "has a different version", instead of the constant
     * name.
     */
    private String clearText;

    ElementState(String clearText) {
        this.clearText = clearText;

    }

    @Override
    public String toString() {

        return clearText;
    }
}

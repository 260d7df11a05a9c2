package com.zalvevio.progene.base.workflow.editor;

/**
 * A list of the ways a workflow element can be valid.
 */
public enum  ElementValidState {
    /**
     * The element is valid.
     */
    VALID("valid"),

    /**
     * The element is unknown.
     */
    UNKNOWN("is unknown"),

    /**
     * The versions does not match.
     */
    WRONG_VERSION("has a different version"),

    /**
     * The element is not workflow compatible.
     */
    WORKFLOW_INCOMPATIBLE("is not workflow compatible");

    private String label;

    /**
     * The label is a phrase that follows an element's name, as in "<element> has a different
     * version".
     */
    private ElementValidState(String s) {
        label = s;
    }

    /**
     * Returns the label, not the constant name. Use name() where a stable identifier is needed.
     */
    @Override
    public String toString() {
        return label;
    }
}

package com.zalvevio.plugins.editors;

public final class WorkflowEditorClassKeyTool {

    private WorkflowEditorClassKeyTool() {
    }

    /**
     * id returns its argument unchanged, so the key is exactly this literal.
     */
    public static final String WORKFLOW_EDITOR_CLASS_KEY = id("theWorkflowEditor");

    /**
     * @param s class key
     * @return the class key
     */
    private static final String id(final String s) {
        return s;
    }

}

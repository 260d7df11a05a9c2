/*
 * String keys that name workflow action groups.
 */
package com.zalvevio.api.progene.workflow.action;

public class WorkflowActionGroupKeys {
    public static final String IMPORT = "import";
    public static final String CONTROL = "workflow_control_structures_action_group";
}

package com.zalvevio.api.base.workflow;

/**
 * Class for working with WorkflowIdClassification.
 * 
 */
public final class WorkflowIdClassification {

    
    /**
     * Prefix that marks a full workflow plugin id. Simple ids lack it and are joined to it with
     * DELIM.
     */
    static final String WORKFLOW_COMMON_ID_PREPEND = "com.zalvevio.api.clc.workflows.manager.workflowid";
    private static final String DELIM = ".";
    
    private WorkflowIdClassification() {
    }
    
    public static boolean isSame(Workflow left, Workflow right) {
        // Both sides are reduced to simple ids, so a prefixed id and an unprefixed id of the same
        // workflow count as the same.
        return getSimpleIdFromPluginId(left.getUniqueId()).equals(getSimpleIdFromPluginId(right.getUniqueId()));
    }
    
    public static String createWorkflowPluginIdFromSimpleId(String simpleId) {
        if (isWorkflowPluginId(simpleId))
            return simpleId;
        // Example: "org.My_flow" becomes the prefix plus ".org.My_flow". An id that already has
        // the prefix is returned unchanged, so calling this twice gives the same result.
        return WORKFLOW_COMMON_ID_PREPEND + DELIM + simpleId;
    }
   
    public static boolean isWorkflowPluginId(String s) {
        return s.startsWith(WORKFLOW_COMMON_ID_PREPEND);
    }
    
    public static String getSimpleIdFromPluginId(String id) {
        // Strips the prefix together with the delimiter that follows it.
        if (isWorkflowPluginId(id))
            return id.substring(WORKFLOW_COMMON_ID_PREPEND.length()+DELIM.length());
        return id;
    }

    /**
     * Removes ".<name>" from the end of the simple id, with the name normalised as in ids.
     * Example: "org.My_flow" with the name " My flow " gives "org". If the tail does not match,
     * the whole simple id is returned.
     */
    public static String getOrganizationFromPluginId(String pluginId, String workflowName) {
        String id = getSimpleIdFromPluginId(pluginId);
        String tail = DELIM + getWorkflowNameForId(workflowName);
        if (id.endsWith(tail)) {
            int size = id.length() - tail.length();
            return id.substring(0,size);
        }
        return id;
    }

    /**
     * Return a simple id.
     * 
     * @param organisation, The name of the organisation the workflow belongs to.
     * @param workflowName, The name of the workflow.
     * @return A string containing a simple id.
     */
    public static String createWorkflowSimplePluginId(String organisation, String workflowName) {
        return getWorkflowNameForId(organisation) + DELIM + getWorkflowNameForId(workflowName);
    }
        
    /**
     * Return a workflow name on a form ready for use in an id.
     * All leading and trailing spaces are removed and 
     * spaces inside are replaced by underscore, so "My new workflow" becomes
     * "My_new_workflow"
     * @param workflowName
     * @return
     */
    private static String getWorkflowNameForId(String workflowName) {
        // trim removes leading and trailing whitespace. Only the space character is replaced, so
        // other characters such as tabs stay inside.
        String tmp = workflowName.trim();
        tmp = tmp.replace(' ', '_');
        return tmp;
    }
    
    
}

/*
 * Process-wide registry of developer actions, kept in registration order with duplicates ignored.
 */
package com.zalvevio.api.progene.workflow.developer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class WorkflowExecutionDeveloperActionsRegistry {
    private static final Set<WorkflowExecutionDeveloperAction> ACTIONS = new LinkedHashSet<WorkflowExecutionDeveloperAction>();

    public static void register(WorkflowExecutionDeveloperAction action) {
        ACTIONS.add(action);
    }

    public static Collection<WorkflowExecutionDeveloperAction> getActions() {
        // Returns a fresh copy, so callers may change it and later registrations do not appear in
        // it.
        return new ArrayList<WorkflowExecutionDeveloperAction>(ACTIONS);
    }

}

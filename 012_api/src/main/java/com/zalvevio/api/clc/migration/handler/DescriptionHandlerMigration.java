/*
 * Handler migration that reports a changed description, comparing the stored handler with the
 * basis channel set by the executor.
 */
package com.zalvevio.api.clc.migration.handler;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.Objects;

public class DescriptionHandlerMigration extends WorkflowHandlerMigration {

    public DescriptionHandlerMigration(final double from, final double to) {
        super(from, to);
    }

    /**
     * Uses a null-tolerant comparison, so a null description changing to text counts as a change.
     * On a change it posts a message naming input or output, records history under the handler's
     * name with the new description, and returns true.
     */
    @Override
    protected boolean doMigrate(final WorkflowHandler handler, final Target<String> messages, final Target<String> errors) {
        final String oldDescription = handler.getDescription();
        final String newDescription = basis.getDescription();
        if (!Objects.equals(oldDescription, newDescription)) {
            final String type = isInputRef ? "input" : "output";
            final String msg = String.format("The description of %s '%s' has changed to '%s'", type, oldDescription,
                                             newDescription);
            messages.put(msg);
            addHistory(WorkflowHandlerMigration.ChangeType.DESCRIPTION, handler.getName(), newDescription);
            return true;
        }
        return false;
    }

}

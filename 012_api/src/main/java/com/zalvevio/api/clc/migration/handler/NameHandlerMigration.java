/*
 * Handler migration that reports a renamed input or output by comparing the stored handler's name
 * with its basis channel's name.
 */
package com.zalvevio.api.clc.migration.handler;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.workflow.WorkflowHandler;

import java.util.Objects;

public class NameHandlerMigration extends WorkflowHandlerMigration {

    public NameHandlerMigration(final double from, final double to) {
        super(from, to);
    }

    /**
     * A null-tolerant comparison decides. History is keyed by the old name and holds the new one;
     * a null old name makes addHistory leave the name out of the label.
     */
    @Override
    protected boolean doMigrate(final WorkflowHandler handler, final Target<String> messages, final Target<String> errors) {
        final String oldName = handler.getName();
        final String newName = basis.getName();
        if (!Objects.equals(oldName, newName)) {
            final String type = isInputRef ? "input" : "output";
            final String msg = String.format("The name of %s '%s' has changed to '%s'", type, oldName, newName);
            messages.put(msg);
            addHistory(WorkflowHandlerMigration.ChangeType.NAME, oldName, newName);
            return true;
        }
        return false;
    }

}

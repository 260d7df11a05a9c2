/*
 * Handler migration that reports a changed multiplicity between the stored handler and its basis
 * channel.
 */
package com.zalvevio.api.clc.migration.handler;

import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.workflow.WorkflowHandler;

public final class MultiplicityHandlerMigration extends WorkflowHandlerMigration {

    /**
     * The first placeholder takes the handler name and the second the new multiplicity.
     */
    private static final String CHANNEL_MULTIPLICITY_TEMPLATE = "The multiplicity of '%s' has changed to %s";

    public MultiplicityHandlerMigration(final double from, final double to) {
        super(from, to);
    }

    /**
     * Compares with != and, when they differ, posts a message and records history with the basis
     * multiplicity. basis.getMultiplicity() must not be null on that path, since toString is
     * called on it.
     */
    @Override
    public boolean doMigrate(final WorkflowHandler handler, final Target<String> messages, final Target<String> errors) {
        if (basis.getMultiplicity() != handler.getMultiplicity()) {
            messages.put(String.format(CHANNEL_MULTIPLICITY_TEMPLATE, handler.getName(),
                        basis.getMultiplicity().toString()));
            addHistory(WorkflowHandlerMigration.ChangeType.MULTIPLICITY, handler.getName(), basis.getMultiplicity());
            return true;
        }
        return false;
    }

}

/*
 * Wraps a terminated process together with a text naming the server it ran on, supplied by the
 * creator and returned as given through HasExecutingServerDescription.
 */
package com.zalvevio.server.command.grid;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.server.model.HasExecutingServerDescription;

/**
 * A terminated process that still tells where it was executed.
 */
public class TerminatedProcessWithExecutingServerDescription extends TerminatedProcess implements HasExecutingServerDescription {

    private final String executingServerDescription;

    /**
     * The description is stored once, unchanged, and never read back from the wrapped process.
     */
    public TerminatedProcessWithExecutingServerDescription(ClcProcess process, ApplicationContext context, String executingServerDescription) {
        super(process, context);
        this.executingServerDescription = executingServerDescription;
    }

    @Override
    public String getExecutingServerDescription() {
        return executingServerDescription;
    }
}

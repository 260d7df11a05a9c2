package com.zalvevio.grid.agent;

import com.zalvevio.grid.model.GridException;

/**
 * The grid agent cannot be reached or started, even after being launched again.
 */
public class AgentFatalException extends GridException {

    private static final long serialVersionUID = 1L;

    public AgentFatalException(String message) {
        super(message);
    }

    public AgentFatalException(Throwable cause) {
        super(cause);
    }
}

/*
 * Unchecked exception for control-workflow failures; the cause-only constructor copies the cause's
 * message, so that cause must not be null.
 */
package com.zalvevio.progene.base.workflow.control.split;

public class ControlException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ControlException(String message)
    {
        super(message);
    }

    public ControlException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }

    public ControlException(String message, Throwable cause)
    {
        super(message, cause);
    }

}

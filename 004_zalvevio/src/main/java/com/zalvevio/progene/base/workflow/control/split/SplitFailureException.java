/*
 * Package-private unchecked exception with the three standard constructors; beyond
 * RuntimeException it shares no supertype with SplitException or ControlException.
 */
package com.zalvevio.progene.base.workflow.control.split;

class SplitFailureException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SplitFailureException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SplitFailureException(String message)
    {
        super(message);
    }

    public SplitFailureException(Throwable cause)
    {
        super(cause);
    }
}

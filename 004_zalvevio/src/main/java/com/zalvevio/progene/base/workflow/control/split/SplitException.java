/*
 * Unchecked exception for split failures; unlike ControlException, the cause-only constructor
 * takes RuntimeException's default message, which is built from the cause.
 */
package com.zalvevio.progene.base.workflow.control.split;

public class SplitException extends RuntimeException
{
    private static final long serialVersionUID = 1L;


    public SplitException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SplitException(String message)
    {
        super(message);
    }

    public SplitException(Throwable cause)
    {
        super(cause);
    }
}

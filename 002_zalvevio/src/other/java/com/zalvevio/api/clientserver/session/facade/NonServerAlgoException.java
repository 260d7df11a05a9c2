/*
 * Checked exception raised when a requested command is not an algorithm or lacks a requested
 * option.
 */
package com.zalvevio.api.clientserver.session.facade;

public class NonServerAlgoException extends Exception
{
    private static final long serialVersionUID = -2416939998732735747L;

    public NonServerAlgoException(String cause)
    {
        super(cause);
    }
}

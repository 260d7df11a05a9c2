/*
 * Unchecked exception raised when demultiplexing table data is inconsistent, so callers need not
 * declare or catch it.
 */
package com.zalvevio.genomics.base.algo.multiplex.table;

/**
 * Exception related to demultiplex table
 */
public class DemultiplexTableException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public DemultiplexTableException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DemultiplexTableException(String message)
    {
        super(message);
    }
}

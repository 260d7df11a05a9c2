package com.zalvevio.baseimplementation.exportplugins.report;

/**
 * A subclass of runtimeException meant to wrap around any other exception.
 * 
 */
public class ReportXmlGeneratorException extends java.lang.RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor with a cause
     */
    public ReportXmlGeneratorException(final java.lang.Throwable cause)
    {
        // The message is taken from the cause's toString when the cause is not null.
        super(cause);
    }

}

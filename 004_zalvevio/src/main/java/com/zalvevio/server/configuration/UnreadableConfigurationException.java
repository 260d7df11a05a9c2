package com.zalvevio.server.configuration;

/**
 * An exception for when an older configuration cannot be read.
 */
public class UnreadableConfigurationException extends Exception
{
    private static final long serialVersionUID = -851955596271983362L;

    /**
     * Create the exception.
     * @param cause the underlying cause of failure for reading the configuration
     */
    public UnreadableConfigurationException(Throwable cause)
    {
        // The detail message becomes the cause's toString(), or null when the cause is null.
        super(cause);
    }
}

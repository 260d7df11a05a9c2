package com.zalvevio.api.clc.download.configuration;

import java.io.InputStream;

/**
 * Turns one configuration stream into one entry. Callers catch any exception it throws as a parse
 * failure.
 */
public interface ConfigurationParser<T> {

    /**
     * @param stream
     *            a stream containing the configuration
     * @param name
     *            arbitrary name for the source of the configuration
     */
    public T parse(final InputStream stream, final String name,
            final ConfigurationSource source);

}

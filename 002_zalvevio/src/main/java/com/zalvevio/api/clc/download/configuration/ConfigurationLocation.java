package com.zalvevio.api.clc.download.configuration;

import com.zalvevio.api.base.math.misc.DoubleString;

import java.util.List;

/**
 * Implementations report parse problems through getParseErrors and problems reaching the location
 * through getConnectionErrors and getConnectionExceptions.
 */
public interface ConfigurationLocation<T> {

    /**
     * Retrieve the entries found in this configuration location. Calling the
     * method can take some time, since this configuration location may be
     * located on the internet or on some other location which is slow to
     * access.
     */
    public List<T> retrieve();

    /**
     * Returns a list of errors.
     *
     * @return a list of error messages
     */
    public List<DoubleString> getParseErrors();

    /**
     * Get connection errors
     */
    public List<String> getConnectionErrors();

    /**
     * Get the exceptions behind the connection errors
     */
    public List<Exception> getConnectionExceptions();
}

package com.zalvevio.client.thin.helper.process.direct;

/**
 * A handler that can deal with a successfull result or an error situation
 * through its two methods.
 * 
 */
public interface DirectHandler<V, K> {

    /**
     * Invoked when the result was ready.
     * 
     * @param result
     *            the result provided
     */
    void handleResult(V result);

    /**
     * Invoked when an error situation occurred.
     * 
     * @param error
     *            the error message
     */
    void handleError(K error);
}

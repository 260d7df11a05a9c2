package com.zalvevio.client.thin.helper.grid;

/**
 * A simple interface that in an asynchronous manner allows the implementing
 * class to indicate that the work is completed.
 * 
 */
public interface Callable {
    void done();
}

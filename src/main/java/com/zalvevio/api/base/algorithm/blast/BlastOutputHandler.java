package com.zalvevio.api.base.algorithm.blast;

/**
 * Receives messages and status from a running blast search.
 */
public interface BlastOutputHandler {

    void postMessage(String message);

    void postStatus(String status);

}

package com.zalvevio.api.free.algorithms.framework;

/**
 * Interface for the {@link Algorithm} interfaces that implement a status
 * algorithm, which provides a description of its status.
 * 
 */
public interface StatusAlgorithm extends GuiAlgorithm {

    /**
     * Returns a description of the status.
     * 
     * @return status description
     */
    String getStatusDescription();
}

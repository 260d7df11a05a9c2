package com.zalvevio.genomics.base;

/**
 * This interface represents a chain of listeners.
 */
public interface ListenerChain {

    /**
     * Gets the position sink of this link in the chain.
     * @return the sink;
     */
    PositionSink getSink();

    /**
     * Gets the next link in the chain.
     * @return the next link in the chain.
     */
    ListenerChain getNext();

}

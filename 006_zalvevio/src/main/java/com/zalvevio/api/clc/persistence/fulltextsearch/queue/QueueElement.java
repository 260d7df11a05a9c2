/*
 * Common type for queue entries, each giving a readable description.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch.queue;

public interface QueueElement {
    public String getDescription();
}

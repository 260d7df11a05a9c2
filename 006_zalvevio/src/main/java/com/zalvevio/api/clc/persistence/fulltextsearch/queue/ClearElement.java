/*
 * Queue element that carries no data and only reports the fixed description "Clear index".
 */
package com.zalvevio.api.clc.persistence.fulltextsearch.queue;

public class ClearElement
implements QueueElement {
    public ClearElement() {
    }

    @Override
    public String getDescription() {
        String string = "Clear index";
        return string;
    }
}

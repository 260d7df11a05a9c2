/*
 * Queue element with no data whose description is always "STOP".
 */
package com.zalvevio.api.clc.persistence.fulltextsearch.queue;

public class StopElement
implements QueueElement {
    public StopElement() {
    }

    @Override
    public String getDescription() {
        String string = "STOP";
        return string;
    }
}

/*
 * Gives every TagCountsReceiver callback an empty body, so subclasses override only the callbacks
 * they need.
 */
package com.zalvevio.api.genomics.base.algo.tagcount;

public abstract class AbstractTagCountsReceiver implements TagCountsReceiver {

    public void tag( byte[] bytes, int i ) {
    }

    public void inputIndex( int i ) {
    }

    public void tagDone() {
    }

    public void allDone() {
    }

    public void cleanup() {
    }
}

/*
 * Fans each receiver callback out to every child in list order, so one tag stream can feed several
 * receivers.
 */
package com.zalvevio.api.genomics.base.algo.tagcount;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TagCountsDistributor implements TagCountsReceiver {
    /**
     * CopyOnWriteArrayList loops over a snapshot, so adding or removing children during a
     * callback, even from another thread, affects only later callbacks and never throws
     * ConcurrentModificationException.
     */
    private final List<TagCountsReceiver> children = new CopyOnWriteArrayList<TagCountsReceiver>();

    public TagCountsDistributor( TagCountsReceiver...receivers ) {
        children.addAll( Arrays.asList( receivers ) );
    }

    public TagCountsDistributor( List<? extends TagCountsReceiver> receivers ) {
        children.addAll( receivers );
    }

    /**
     * Duplicates are kept, so a receiver added twice gets every callback twice, and removeChild
     * drops only the first match.
     */
    public void addChild( TagCountsReceiver child ) {
        children.add( child );
    }

    public void removeChild( TagCountsReceiver child ) {
        children.remove( child );
    }

    public void tag( byte[] bytes, int size ) {
        for( TagCountsReceiver child : children ) {
            child.tag( bytes, size );
        }
    }

    public void inputIndex( int value ) {
        for( TagCountsReceiver child : children ) {
            child.inputIndex( value );
        }
    }

    public void tagDone() {
        for( TagCountsReceiver child : children ) {
            child.tagDone();
        }
    }

    public void allDone() {
        for( TagCountsReceiver child : children ) {
            child.allDone();
        }
    }

    public void cleanup() {
        for( TagCountsReceiver child : children ) {
            child.cleanup();
        }
    }
}

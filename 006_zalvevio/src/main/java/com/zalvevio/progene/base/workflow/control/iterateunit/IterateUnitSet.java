/*
 * Holds a list of iterate units, each tagged with its channel index, stored as given.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import java.util.List;

public class IterateUnitSet<T> {
    private final List<IterateUnitForChannel<T>> perChannel;

    public IterateUnitSet(List<IterateUnitForChannel<T>> perChannel) {
        this.perChannel = perChannel;
    }

    public List<IterateUnitForChannel<T>> getPerChannel() {
        return perChannel;
    }
}

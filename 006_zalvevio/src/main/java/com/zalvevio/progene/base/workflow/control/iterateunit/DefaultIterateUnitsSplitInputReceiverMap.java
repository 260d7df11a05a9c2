/*
 * Stores one value per split input receiver on top of ExpectUniqueMap, which is given a
 * WarningReceiver at construction. getEntrySet adapts the parent's entries to the interface's
 * Entry type, whose getInputReceiver returns the entry's key.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMap;
import com.zalvevio.progene.base.workflow.control.util.ExpectUniqueMap;
import com.zalvevio.progene.base.workflow.control.util.ExpectUniqueMapEntry;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class used to hold one value for each input receiver.
 */
public class DefaultIterateUnitsSplitInputReceiverMap<V> extends ExpectUniqueMap<IterateUnitsSplitInputReceiver, V> implements IterateUnitsSplitInputReceiverMap<V> {
    public DefaultIterateUnitsSplitInputReceiverMap(WarningReceiver warningReceiver) {
        super(warningReceiver);
    }

    @Override
    public Collection<IterateUnitsSplitInputReceiverMap.Entry<V>> getEntrySet() {
        // Builds a new list on each call, copying each key and value into a fresh DefaultEntry, so
        // adding to or removing from the returned list does not change the map.
        Collection<ExpectUniqueMapEntry<IterateUnitsSplitInputReceiver, V>> fromSuper = super.doGetEntrySet();
        Collection<IterateUnitsSplitInputReceiverMap.Entry<V>> result = new ArrayList<IterateUnitsSplitInputReceiverMap.Entry<V>>();
        for (ExpectUniqueMapEntry<IterateUnitsSplitInputReceiver, V> entry : fromSuper) {
            result.add(new DefaultEntry(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Inner, non-static class so that it can use the map's type parameter V.
     */
    private class DefaultEntry extends ExpectUniqueMapEntry<IterateUnitsSplitInputReceiver, V> implements IterateUnitsSplitInputReceiverMap.Entry<V> {
        public DefaultEntry(IterateUnitsSplitInputReceiver key, V value) {
            super(key, value);
        }

        @Override
        public IterateUnitsSplitInputReceiver getInputReceiver() {
            return super.getKey();
        }
    }
}

/*
 * A value map keyed by split input receivers that exposes its entries through the
 * IterateUnitsSplitInputReceiverMap interface.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMap;
import com.zalvevio.progene.base.workflow.control.EntryBase;
import com.zalvevio.progene.base.workflow.control.LogHandler;
import com.zalvevio.progene.base.workflow.control.ValueMap;

import java.util.ArrayList;
import java.util.Collection;

public class IterateUnitsSplitInputReceiverMapImpl<V> extends ValueMap<IterateUnitsSplitInputReceiver, V> implements IterateUnitsSplitInputReceiverMap<V> {

  public IterateUnitsSplitInputReceiverMapImpl(LogHandler logger) {
    super(logger);
  }
  
  /**
   * Builds a new list on each call, wrapping each base entry's key and value in a ReceiverEntry so
   * that callers get getInputReceiver, which returns the entry's key.
   */
  @Override
  public Collection<IterateUnitsSplitInputReceiverMap.Entry<V>> getEntrySet() {
    Collection<EntryBase<IterateUnitsSplitInputReceiver,V>> entrySet = super.entries();
    Collection<IterateUnitsSplitInputReceiverMap.Entry<V>> map = new ArrayList<IterateUnitsSplitInputReceiverMap.Entry<V>>();
    for (EntryBase<IterateUnitsSplitInputReceiver,V> eb : entrySet) {
      map.add(new ReceiverEntry(eb.getKey(), eb.getValue()));
    }
    return map;
  }

  private class ReceiverEntry extends EntryBase<IterateUnitsSplitInputReceiver, V> implements IterateUnitsSplitInputReceiverMap.Entry<V> {

    public ReceiverEntry(IterateUnitsSplitInputReceiver key, V value) {
      super(key, value);
    }

    @Override
    public IterateUnitsSplitInputReceiver getInputReceiver() {
      return this.getKey();
    }
  }

}

package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.progene.base.workflow.control.util.ExpectUniqueMap;
import com.zalvevio.progene.base.workflow.control.util.ExpectUniqueMapEntry;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Map containing {@link InputReceiver}s as keys with associated values of class {@code V}, where the keys are expected to be
 * unique.
 * 
 * @param <V>
 *          the class of the values associated with inputs kept in the map
 */
class InputReceiverMap<V> extends ExpectUniqueMap<InputReceiver, V> {

  public InputReceiverMap(final WarningReceiver warningReceiver) {
    super(warningReceiver);
  }

  /**
   * Builds a new list of wrapped entries. Adding to it or removing from it does not change the
   * map.
   */
  public Collection<InputReceiverMapEntry<V>> getEntrySet() {
    final Collection<ExpectUniqueMapEntry<InputReceiver, V>> fromSuper = super.doGetEntrySet();
    final Collection<InputReceiverMapEntry<V>> result = new ArrayList<InputReceiverMapEntry<V>>();
    for (final ExpectUniqueMapEntry<InputReceiver, V> entry : fromSuper) {
      result.add(new InputReceiverMapEntry<V>(entry.getKey(), entry.getValue()));
    }
    return result;
  }

  /**
   * The keys of the map, expected to be unique.
   */
  public Collection<InputReceiver> getInputReceivers() {
    return getKeys();
  }

}

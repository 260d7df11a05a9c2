/*
 * Wraps an insertion-ordered map that still accepts a repeated key but reports the repeat through
 * a WarningReceiver, which may only log or may throw. putAll feeds another map's entries through
 * putFor one by one, so duplicates across the two maps are reported as well.
 */
package com.zalvevio.progene.base.workflow.control.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ExpectUniqueMap<K, V> {

  private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ExpectUniqueMap.class);

  private final Map<K, V> map = new LinkedHashMap<>();

  private final WarningReceiver warningReceiver;

  public ExpectUniqueMap(WarningReceiver warningReceiver) {
    this.warningReceiver = warningReceiver;
  }

  public void putFor(K key, V value) {
    V existing = map.get(key);
    // Detection relies on get, so a key whose stored value is null does not count as present, and
    // replacing it raises no warning.
    if (existing != null) {
      warningReceiver.warn(LOGGER, "Already had values for " + key);
    }
    // After a warning that only logs, the put still runs and the later value wins; a throwing
    // receiver leaves the old value in place.
    map.put(key, value);
  }

  public void putAll(ExpectUniqueMap<K, V> otherMap) {
    Collection<ExpectUniqueMapEntry<K, V>> entrySet = otherMap.doGetEntrySet();
    for (ExpectUniqueMapEntry<K, V> orderedAlgoEntry : entrySet) {
      putFor(orderedAlgoEntry.getKey(), orderedAlgoEntry.getValue());
    }
  }

  public Set<K> getKeys() {
    return map.keySet();
  }

  public int size() {
    return map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  /**
   * Wraps each entry in a new ExpectUniqueMapEntry, in insertion order, instead of handing out the
   * map's own entries.
   */
  protected Collection<ExpectUniqueMapEntry<K, V>> doGetEntrySet() {
    Set<Map.Entry<K, V>> entrySet = map.entrySet();
    Collection<ExpectUniqueMapEntry<K, V>> result = new ArrayList<>(entrySet.size());
    for (Map.Entry<K, V> entry : entrySet) {
      result.add(new ExpectUniqueMapEntry<>(entry.getKey(), entry.getValue()));
    }
    return result;
  }

  public V getFor(K key) {
    return map.get(key);
  }

  /**
   * Like getKeys, this returns a live view of the backing map, not a snapshot.
   */
  public Collection<V> getValues() {
    return map.values();
  }

  @Override
  public String toString() {
    return map.toString();
  }
}

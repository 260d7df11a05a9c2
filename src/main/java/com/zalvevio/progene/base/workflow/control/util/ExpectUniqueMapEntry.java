package com.zalvevio.progene.base.workflow.control.util;

/**
 * One key and its value, as an ExpectUniqueMap hands out its entries.
 */
public class ExpectUniqueMapEntry<K, V> {

  private final K key;

  private final V value;

  public ExpectUniqueMapEntry(K key, V value) {
    this.key = key;
    this.value = value;
  }

  public K getKey() {
    return key;
  }

  public V getValue() {
    return value;
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}

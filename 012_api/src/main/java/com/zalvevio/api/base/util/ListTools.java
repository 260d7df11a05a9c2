package com.zalvevio.api.base.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

import org.apache.commons.collections4.comparators.ComparableComparator;

public class ListTools {

  /**
   * The list must be sorted by the mapped key under comparator. The result follows
   * Collections.binarySearch: the index, or -(insertion point) - 1.
   */
  public static <V, K> int binarySearch(List<? extends V> list, K key, Mapper<V,K> valueMapper, Comparator<K> comparator) {
    MappedList<V, K> mappedList = new MappedList<V, K>(list, valueMapper);
    return Collections.binarySearch(mappedList, key, comparator);
  }

  public static <V, K extends Comparable<? super K>> int binarySearch(List<? extends V> list, K key, final Mapper<V,K> valueMapper) {
    Comparator<K> comparator = ComparableComparator.comparableComparator();
    return binarySearch(list, key, valueMapper, comparator);
  }

  /**
   * Maps an element on every get, without copying. RandomAccess lets Collections.binarySearch use
   * indexed access.
   */
  private static final class MappedList<V, C> extends AbstractList<C> implements RandomAccess {

    private final List<? extends V> list;

    private final Mapper<V,C> valueMapper;

    private MappedList(List<? extends V> list, Mapper<V, C> valueMapper) {
      this.list = list;
      this.valueMapper = valueMapper;
    }

    @Override
    public C get(int index) {
      return valueMapper.getMappingOf( list.get(index) );
    }

    @Override
    public int size() {
      return list.size();
    }

    
  }

}

package com.zalvevio.genomics.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/** Utilities related to sorting of data elements. */
public class SortUtil
{
  /**
   * True only when i is NUCLEOTIDE_COUNT or greater.
   */
  public static boolean isValidIndex(byte i)
  {
    return i >= NucleotideConstants.NUCLEOTIDE_COUNT;
  }

  /** Return a sorted copy of the input collection if sorting is enabled, otherwise return the input object. */
  public static <T> Collection<T> sortedIfEnabled(Collection<T> input)
  {
    if (sortingEnabled()) {
      ArrayList<T> list = new ArrayList<>(input);
      Collections.sort(list, ToStringComparator.INSTANCE);
      return list;
    }
    return input;
  }

  /**
   * Orders by the toString form rather than natural order; null compares as "null".
   */
  private static class ToStringComparator implements Comparator<Object>
  {
    static final ToStringComparator INSTANCE = new ToStringComparator();

    @Override
    public int compare(Object o1, Object o2)
    {
      return Objects.toString(o1).compareTo(Objects.toString(o2));
    }
  }

  /**
   * Always false, so sortedIfEnabled always returns its input unchanged.
   */
  private static boolean sortingEnabled()
  {
    return false;
  }
}

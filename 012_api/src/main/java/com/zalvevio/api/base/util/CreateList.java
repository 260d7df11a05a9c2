/*
 * Builds new, mutable ArrayLists from separate arguments, varargs, two or three concatenated
 * collections, an iterator or iterable, or a chained builder. Where the element count is known,
 * the list is sized up front, so the adds that fill it need no regrowth.
 */
package com.zalvevio.api.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Factory methods for {@link ArrayList}s.
 *
 */
public final class CreateList
{
  /**
   * The private constructor keeps the class from being instantiated, so only its static methods
   * are used.
   */
  private CreateList()
  {
  }

  public static <E> List<E> of()
  {
    return new ArrayList<E>();
  }

  public static <E> List<E> of(E element)
  {
    List<E> list = new ArrayList<E>(1);
    list.add(element);
    return list;
  }

  public static <E> List<E> of(E element1, E element2)
  {
    List<E> list = new ArrayList<E>(2);
    list.add(element1);
    list.add(element2);
    return list;
  }

  public static <E> List<E> of(E element1, E element2, E element3)
  {
    List<E> list = new ArrayList<E>(3);
    list.add(element1);
    list.add(element2);
    list.add(element3);
    return list;
  }

  public static <E> List<E> of(E element1, E element2, E element3, E element4)
  {
    List<E> list = new ArrayList<E>(4);
    list.add(element1);
    list.add(element2);
    list.add(element3);
    list.add(element4);
    return list;
  }

  public static <E> List<E> of(E element1, E element2, E element3, E element4, E element5)
  {
    List<E> list = new ArrayList<E>(5);
    list.add(element1);
    list.add(element2);
    list.add(element3);
    list.add(element4);
    list.add(element5);
    return list;
  }

  @SafeVarargs
  public static <E> List<E> of(E element1, E element2, E element3, E element4, E element5, E... theRest)
  {
    // Capacity is the five fixed elements plus the extras, e.g. seven arguments give 5 + 2 = 7. A
    // null theRest array throws here, because its length is read.
    List<E> list = new ArrayList<E>(5 + theRest.length);
    list.add(element1);
    list.add(element2);
    list.add(element3);
    list.add(element4);
    list.add(element5);
    for (E e : theRest) {
      list.add(e);
    }
    return list;
  }

  public static <E> List<E> asConcatenationOf(Collection<? extends E> c1, Collection<? extends E> c2)
  {
    // Capacity is the sum of both sizes, e.g. sizes 3 and 4 give 7. The result holds c1's elements
    // in order, followed by c2's.
    List<E> list = new ArrayList<E>(c1.size() + c2.size());
    list.addAll(c1);
    list.addAll(c2);
    return list;
  }

  public static <E> List<E> asConcatenationOf(Collection<? extends E> c1, Collection<? extends E> c2, Collection<? extends E> c3)
  {
    List<E> list = new ArrayList<E>(c1.size() + c2.size() + c3.size());
    list.addAll(c1);
    list.addAll(c2);
    list.addAll(c3);
    return list;
  }

  public static <E> ListBuilder<E> with(E firstElement)
  {
    return new ListBuilder<E>(firstElement);
  }

  public static <E> List<E> from(Iterator<? extends E> iter)
  {
    // The element count is unknown in advance, so the list starts at default capacity.
    ArrayList<E> list = new ArrayList<E>();
    IteratorTools.addAll(iter, list);
    return list;
  }

  public static <E> List<E> from(Iterable<? extends E> iterable)
  {
    // Delegates to the iterator overload, so both inputs share one fill path.
    return CreateList.from(iterable.iterator());
  }

  public static final class ListBuilder<E>
  {
    private final List<E> list;

    ListBuilder(E firstElement)
    {
      // The builder starts from a one-element list, and each call to and appends to that same
      // list.
      this.list = CreateList.of(firstElement);
    }

    public ListBuilder<E> and(E e)
    {
      list.add(e);
      return this;
    }

    public List<E> done()
    {
      // Returns the builder's own list, not a copy, so a later call to and also changes a list
      // returned earlier.
      return list;
    }
  }

}

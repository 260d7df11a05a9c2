package com.zalvevio.api.base.util;

import java.util.Collection;
import java.util.List;

/**
 * A filter that includes only those objects that are included by all its 
 * wrapped filters. This is a product filter / logical and. 
 * 
 * In the case of zero wrapped filters, the filter will include all objects. 
 * In the case of a single wrapped filter, the filter will question it for each 
 * object.
 * 
 * @param <E> the type of objects this filter filters.
 * 
 */
public class AndFilter<E> implements Filter<E> {

  /** The wrapped filters, questioned in iteration order. */
  private final Collection<Filter<E>> terms;

  /** Construct wrapper filter. */
  public AndFilter(Collection<Filter<E>> terms) {
    // The collection is kept as given, not copied, so later changes to it change what this filter
    // includes.
    this.terms = terms;
  }

  @Override
  public boolean doesInclude(E object) {
    // Stops at the first rejecting term, so later terms are not questioned for that object. With
    // no terms the loop does not run and every object is included.
    for (Filter<? super E> t : terms) {
      if (!t.doesInclude(object)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return terms.toString();
  }

  /** Short hand factory method for vararg terms. */
  @SafeVarargs
  public static <E> Filter<E> of(Filter<E>... terms) {
    // List.of copies the array and rejects null elements with a NullPointerException.
    return of(List.of(terms));
  }

  /** 
   * Short hand factory method that returns a filter that includes everything 
   * included by all the wrapped filters. See {@link AndFilter} for behavior in 
   * a few common cases.
   */
  public static <E> Filter<E> of(Collection<Filter<E>> terms) {
    return new AndFilter<E>(terms);
  }

}

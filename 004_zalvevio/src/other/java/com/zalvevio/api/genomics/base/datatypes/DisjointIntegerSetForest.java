package com.zalvevio.api.genomics.base.datatypes;

import java.lang.reflect.Constructor;
import java.util.Set;

/**
 * Data structure to handle a collection of disjoint sets of a fixed number of
 * allowed integers
 */
public interface DisjointIntegerSetForest
{
  /**
   * Loads the implementation by reflection through its int constructor; any lookup or construction
   * failure is rethrown wrapped in IllegalStateException.
   */
  static DisjointIntegerSetForest createInstance(final int n)
  {
    try
    {
      final Class<?> clazz = Class.forName("com.zalvevio.genomics.base.algo.rnaseq.rna.L");
      final Constructor<?> ctor = clazz.getDeclaredConstructor(int.class);
      return (DisjointIntegerSetForest) ctor.newInstance(n);
    }
    catch (final Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  void touch(int x);

  void merge(int x, int y);

  Set<Set<Integer>> getSets();
}

/*
 * Declares a disjoint-set structure over integer items and a factory that builds its
 * implementation by reflection, so this package needs no compile-time link to the class that does
 * the work.
 */
package com.zalvevio.api.genomics.base.datatypes;

import java.util.Set;

public interface DisjointIntegerSetForest
{
    static DisjointIntegerSetForest createInstance(int numberOfItems)
    {
        try
        {
            // Looks the class up by its full name and calls its constructor that takes a primitive
            // int, passing numberOfItems unchanged.
            return (DisjointIntegerSetForest) Class.forName("com.zalvevio.genomics.base.algo.rnaseq.rna.datatypes.LazyDisjointIntegerSetForest").getDeclaredConstructor(Integer.TYPE).newInstance(numberOfItems);
        }
        catch(Exception e)
        {
            // Any reflective failure is wrapped as an unchecked IllegalStateException, so callers
            // do not have to declare it: a missing class, a missing constructor, or an exception
            // thrown by the constructor itself.
            throw new IllegalStateException(e);
        }
    }

    void touch(int item);
    void merge(int item, int otherItem);

    Set<Set<Integer>> getSets();
}

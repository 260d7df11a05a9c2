/*
 * Wraps an int array as a fixed-size integer list: the constructors fill or adopt the array, reads
 * go straight to it, and the overridden mutators below all throw UnsupportedOperationException.
 * array() hands out the backing array itself, while toArray() returns a copy; hashCode and
 * toString are computed from the array contents through Arrays.
 */
package com.zalvevio.api.base.util.primitive.ints;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.iterator.IntegerIterator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

final class ImmutableIntegerList extends AbstractIntegerList implements IntegerList, IntegerArrayAccess // DESIGN QUESTION : Cloneable? Serializable?
{
    /**
     * Shared instance with a zero-length array, so empty lists need not allocate one each time.
     */
    static final ImmutableIntegerList EMPTY = new ImmutableIntegerList();
    final int[] array; // can be attacked by mutating the returned array from array(), but we trust users not too!

    ImmutableIntegerList()
    {
        array = new int[0];
    }

    ImmutableIntegerList(int a0)
    {
        array = new int[] {a0};
    }

    ImmutableIntegerList(
        final int[] array,
        final boolean clone)
    {
        // With clone false the list shares the caller's array, so any later write to that array
        // shows through this list.
        this.array = clone ? array.clone() : array;
    }

    ImmutableIntegerList(
        final Collection<Integer> collection)
    {

        this.array = new int[collection.size()];

        Iterator<Integer> iter = collection.iterator();
        for(
            int i = 0,
            e = this.array.length;
            i < e;
            i ++)
        {
            // Each Integer is unboxed on assignment, so a null element throws NullPointerException
            // here.
            this.array[i] = iter.next();
        }
    }

    ImmutableIntegerList(
        final IntegerCollection collection)
    {
        
        this.array = new int[collection.size()];

        int
            i = 0,
            e = this.array.length;

        // The element count is taken from size(), so hasNext() is not consulted
        for(IntegerIterator iter = collection.iterator(); i < e; i ++) {
            this.array[i] = iter.next();
        }
    }

    @Override
    public int[] array()
    {
        // Returns the backing array without copying it, unlike toArray().
        return array;
    }

    @Override
    protected int fastGet(
        final int index)
    {
        return array[index];
    }
    
// MANDATORY 
    
    @Override
    public int size()
    {
        return array.length;
    }

    @Override
    public int[] toArray()
    {
           // A copy, so writes to the result leave this list unchanged.
           return array.clone();
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(array);
    }

    @Override
    public String toString()
    {
        return Arrays.toString(array);
    }

// OPTIONAL 

    @Override protected void removeRange(int start, int length) { throw new UnsupportedOperationException(); }
    /**
     * Adding, setting, sorting, reversing and permuting all throw here.
     */
    @Override protected void addRange(int index, int length) { throw new UnsupportedOperationException(); }
    @Override protected void fastSet(int index, int value) { throw new UnsupportedOperationException(); }
    @Override public void sort() { throw new UnsupportedOperationException(); }
    @Override public void reverse() { throw new UnsupportedOperationException(); }
    @Override public void permute(Permutation permutation) { throw new UnsupportedOperationException(); }

}

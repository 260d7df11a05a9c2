/*
 * Growable array-backed list of ints in which array holds the elements in slots 0 to size - 1, and
 * any slots beyond size are spare capacity. addRange and removeRange open or close a gap by
 * shifting the tail with System.arraycopy, growing the array first when more room is needed.
 * fastGet and fastSet index the array directly without checking against size.
 */
package com.zalvevio.api.base.util.primitive.ints;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.IntegerIterator;

import java.util.Collection;
import java.util.Iterator;

final class MutableIntegerList extends AbstractIntegerList implements IntegerList, IntegerArrayAccess
{
    private int[] array;

    private int size;

    public MutableIntegerList()
    {
        array = new int[10];
    }

    public MutableIntegerList( int value )
    {
        array = new int[11];
        array[0] = value;
        size = 1;
    }

    public MutableIntegerList( int[] values )
    {
        size = values.length;
        // Multiplies in long so that sizes near Integer.MAX_VALUE do not overflow. 1000 values
        // give capacity 1100, while 5 values give exactly 5.
        int capacity = (int) Math.min( size * 110L / 100L, Integer.MAX_VALUE );
        array = new int[capacity];
        System.arraycopy( values, 0, array, 0, values.length );
    }

    public MutableIntegerList( IntegerCollection c )
    {
        size = c.size();
        int capacity = (int) Math.min( size * 110L / 100L, Integer.MAX_VALUE );
        array = new int[capacity];
        IntegerIterator it = c.iterator();
        // Takes exactly size elements from the iterator, relying on size() to match the number of
        // elements iterated.
        for ( int i = 0; i < size; i++ )
            array[i] = it.next();
    }

    public MutableIntegerList( Collection<Integer> c )
    {
        size = c.size();
        int capacity = (int) Math.min( size * 110L / 100L, Integer.MAX_VALUE );
        array = new int[capacity];
        Iterator<Integer> it = c.iterator();
        for ( int i = 0; i < size; i++ )
            array[i] = it.next();
    }

    /**
     * Returns the backing array itself, including any spare slots past size.
     */
    public int[] array()
    {
        return array;
    }

    protected void removeRange( int start, int size )
    {
        if ( size == 0 )
            return;
        // Only a tail that lies past the removed range needs moving. Removing at the end just
        // shrinks size.
        if ( start + size < this.size )
            System.arraycopy( array, start + size, array, start, this.size - ( start + size ) );
        this.size -= size;
    }

    protected void addRange( int start, int size )
    {
        if ( size == 0 )
            return;
        ensureCapacity( this.size + size );
        // Slots in the opened gap keep their old contents until they are written.
        if ( start < this.size )
            System.arraycopy( array, start, array, start + size, this.size - start );
        this.size += size;
    }

    protected int fastGet( int index )
    {
        return array[index];
    }

    protected void fastSet( int index, int value )
    {
        array[index] = value;
    }

    public int[] toArray()
    {
        return ArrayTools.getSubArray( array, 0, size );
    }

    public int size()
    {
        return size;
    }

    private void ensureCapacity( int capacity )
    {
        if ( array.length < capacity )
        {
            // Grows by about half: a 10-slot array that needs 11 becomes 16, and a larger request
            // is granted exactly.
            array = ArrayTools.newLength( array, Math.max( capacity, 3 * array.length / 2 + 1 ) );
        }
    }
}

/*
 * Adds mutation to ImmutableIntegerSet by calling through to the inherited set field, and each
 * method returns whatever the set's own operation reports. Bulk operations first turn the
 * IntegerCollection into a hash set with hashSetFrom, then apply addAll, removeAll or retainAll to
 * it.
 */
package com.zalvevio.api.base.util.primitive.ints;

import java.util.Collection;

final class MutableIntegerSet extends ImmutableIntegerSet
{
    public MutableIntegerSet()
    {
    }

    public MutableIntegerSet( int value )
    {
        super( value );
    }

    public MutableIntegerSet( int... values )
    {
        super( values );
    }

    public MutableIntegerSet( IntegerCollection c )
    {
        super( c );
    }

    public MutableIntegerSet( Collection<Integer> c )
    {
        super( c );
    }

    public boolean add( int value )
    {
        return set.add( value );
    }
    
    public boolean addAll( IntegerCollection c )
    {
        return set.addAll( hashSetFrom( c ) );
    }

    public boolean remove( int value )
    {
        return set.remove( value );
    }
    
    public boolean removeAll( IntegerCollection c )
    {
        return set.removeAll( hashSetFrom( c ) );
    }

    public boolean retainAll( IntegerCollection c )
    {
        return set.retainAll( hashSetFrom( c ) );
    }

    public void clear()
    {
        set.clear();
    }
}

/*
 * View over the range from start to end (exclusive) of another AbstractIntegerList, shifting each
 * index by start before passing it to inner. With start 3, index 2 reaches inner index 5. Inserts
 * and removals go through to inner and also adjust this view's own size, and no index is checked
 * against the view's bounds.
 */
package com.zalvevio.api.base.util.primitive.ints;

final class SubIntegerList extends AbstractIntegerList implements IntegerList
{
    private final AbstractIntegerList inner;
    private final int start;

    private int size;

    public SubIntegerList( AbstractIntegerList inner, int start, int end )
    {
        this.inner = inner;
        this.start = start;
        this.size = end - start;
    }

    protected void removeRange( int start, int size )
    {
        inner.removeRange( this.start + start, size );
        this.size -= size;
    }

    protected void addRange( int start, int size )
    {
        inner.addRange( this.start + start, size );
        this.size += size;
    }

    protected int fastGet( int index )
    {
        return inner.fastGet( start + index );
    }

    protected void fastSet( int index, int value )
    {
        inner.fastSet( start + index, value );
    }

    public int size()
    {
        return size;
    }
}

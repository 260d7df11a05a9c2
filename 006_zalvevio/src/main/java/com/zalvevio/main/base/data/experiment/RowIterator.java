/*
 * Walks a list of columns in step and returns, for each row, an array holding every column's value
 * at that row. One movable iterator per column is kept, and all of them are advanced or
 * repositioned together while currentRowIndex tracks the shared position.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.main.base.data.experiment.Column;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

final class RowIterator<T>
    implements MovableObjectIterator<T[]>
{
    private final List<MovableObjectIterator<T>> columnIterators;
    private final int rowCount;
    private int currentRowIndex;
    /**
     * One array is reused for every row: next overwrites and returns it, so a caller that keeps
     * rows must copy them.
     */
    private final T[] currentRow;

    public RowIterator( List<Column<T>> columns )
    {
        currentRowIndex = 0;
        if( columns.isEmpty() )
        {
            throw new IllegalArgumentException( "Cannot create row iterator for 0 columns" );
        }
        // The first column's length sets the row count, and the other columns are read only that
        // far.
        rowCount = columns.get( 0 ).getLength();
        currentRow = (T[])new Object[ columns.size() ];
        columnIterators = new ArrayList<MovableObjectIterator<T>>( columns.size() );
        for( Column<T> col : columns )
        {
            columnIterators.add( col.getMovableObjectIterator() );
        }
    }

    public boolean hasNext()
    {
        return currentRowIndex < rowCount;
    }

    public T[] next()
    {
        if( currentRowIndex == rowCount )
            throw new NoSuchElementException();
        for( int i = 0, n = columnIterators.size(); i < n; i++ )
        {
            currentRow[ i ] = columnIterators.get( i ).next();
        }
        currentRowIndex++;
        return currentRow;
    }

    /**
     * Moves every column iterator and the row index to the same position, so the following next
     * returns that row.
     */
    public void moveTo( int position )
    {
        for( int i = 0, n = columnIterators.size(); i < n; i++ )
        {
            columnIterators.get( i ).moveTo( position );
        }
        currentRowIndex = position;
    }

    public int getPosition()
    {
        return currentRowIndex;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}

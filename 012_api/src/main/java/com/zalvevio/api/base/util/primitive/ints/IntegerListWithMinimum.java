/*
 * Keeps a list of ints together with a pyramid of pairwise minimums, so that the first value at or
 * below a threshold in an index range can be found by descending the pyramid. Level 0 in levels
 * holds the values themselves. Each higher level holds, at index i, the minimum of entries 2i and
 * 2i+1 of the level beneath it. fastSet writes level 0 and refreshes one entry per higher level,
 * addRange grows the levels, and indexOfFirstLessThanOrEqualTo skips whole subtrees whose minimum
 * exceeds the threshold.
 */
package com.zalvevio.api.base.util.primitive.ints;

import java.util.ArrayList;
import java.util.List;

public class IntegerListWithMinimum extends AbstractIntegerList
{
    /**
     * Level 0 is the value list, and the last level is the root of the minimum pyramid.
     */
    private List<AbstractIntegerList> levels = new ArrayList< AbstractIntegerList >();

    public IntegerListWithMinimum()
    {
        levels.add( new MutableIntegerList() );
    }

    /**
     * Walks up one level at a time, halving the index, so only the ancestors of the changed slot
     * are recomputed. For values 5, 3, 7, 1 this writes 3 and 1 into level 1 and 1 into level 2.
     */
    @Override
    protected void fastSet( int index, int value )
    {
        levels.get( 0 ).fastSet( index, value );
        AbstractIntegerList prevLevel = levels.get( 0 );
        for ( int level = 1; level < levels.size(); level++ )
        {
            index >>= 1;
            AbstractIntegerList thisLevel = levels.get( level );
            // When the lower level has an odd size and this is its last pair, the unpaired element
            // is copied up unchanged.
            if ( prevLevel.size() == index * 2 + 1 )
            {
                thisLevel.fastSet( index, prevLevel.fastGet( index * 2 ) );
            } else
            {
                thisLevel.fastSet( index, Math.min( prevLevel.fastGet( index * 2 ), prevLevel.fastGet( index * 2 + 1 ) ) );
            }
            prevLevel = thisLevel;
        }
    }

    @Override
    protected int fastGet( int index )
    {
        return levels.get( 0 ).fastGet( index );
    }

    @Override
    protected void removeRange( int start, int size )
    {
        throw new UnsupportedOperationException( "Remove not supported by IntegerListWithMinimum" );
    }

    @Override
    protected void addRange( int start, int size )
    {
        int newSize = size() + size;
        for ( int level = 0; level < levels.size(); level++ )
        {
            AbstractIntegerList levelList = levels.get( level );
            // Once a level is already large enough, every level above it is too, so the loop
            // stops.
            if ( levelList.size() >= newSize )
                break;
            levelList.addRange( levelList.size(), newSize - levelList.size() );
            // Each level above needs half as many entries, rounded up: 5 values need 3, then 2,
            // then 1.
            newSize = ( newSize + 1 ) >> 1;
        }
        if ( levels.get( levels.size() - 1 ).size() > 1 )
        {
            levels.add( new MutableIntegerList() );
        }
    }

    public int size()
    {
        return levels.get( 0 ).size();
    }

    public int indexOfFirstLessThanOrEqualTo( int start, int end, int value )
    {
        return indexOfFirstHelper( start, end, value, levels.size() - 1, 0 );
    }

    /**
     * Node levelIndex at a given level covers positions from levelIndex << level up to, but not
     * including, (levelIndex + 1) << level, and end is exclusive in the same way.
     */
    private int indexOfFirstHelper( int start, int end, int value, int level, int levelIndex )
    {
        int levelStart = levelIndex << level;
        int levelEnd = ( levelIndex + 1 ) << level;
        if ( start >= levelEnd || end <= levelStart )
            return -1;
        // A node whose minimum exceeds value cannot hold a match anywhere below it, so the whole
        // subtree is skipped.
        if ( levels.get( level ).fastGet( levelIndex ) > value )
            return -1;
        if ( level == 0 )
            return levelIndex;

        // Searching the left child first keeps the lowest matching index. With values 5, 3, 7, 1
        // and value 2, the left level-1 node (minimum 3) is skipped, slot 2 (7) fails, and the
        // search returns 3.
        int leftResult = indexOfFirstHelper( start, end, value, level - 1, levelIndex * 2 );
        if ( leftResult != -1 )
            return leftResult;
        return indexOfFirstHelper( start, end, value, level - 1, levelIndex * 2 + 1 );
    }
}

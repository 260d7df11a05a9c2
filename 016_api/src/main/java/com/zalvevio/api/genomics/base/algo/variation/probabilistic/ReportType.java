/*
 * Describes a named report category with a selectable flag, a list of integer indices, and the set
 * of symbols it accepts among the gap and the four bases. Accepted symbols get compact positions,
 * the gap first at 0 and then accepted bases in symbol order; getGapIndex, getSymbolIndex,
 * getTypeCount and convertIndex all follow that order.
 */
package com.zalvevio.api.genomics.base.algo.variation.probabilistic;

import java.util.ArrayList;
import java.util.List;

public class ReportType implements Cloneable
{
    public static final int GAP_INDEX_NO_ACCEPT = -1;
    public static final int SYMBOL_INDEX_NO_ACCEPT = -1;

    private String name;
    /**
     * Public and mutable; clone gives the copy its own list.
     */
    public List<Integer> indices;
    private boolean isSelectable;

    private boolean acceptGap; //position 0
    // accepted bases follow the gap, in symbol order
    private boolean[] acceptSymbols;


    public ReportType(String name, boolean isSelectable)
    {
        this.name = name;
        this.isSelectable = isSelectable;
        indices = new ArrayList<Integer>();
        acceptSymbols = new boolean[4];
    }

    public ReportType(String name, boolean isSelectable, int index)
    {
        this(name, isSelectable);
        addIndex(index);
    }

    public void setAcceptGap()
    {
        acceptGap = true;
    }

    public void setAcceptSymbol(int index)
    {
        acceptSymbols[index] = true;
    }

    public int getGapIndex()
    {
        if(!acceptGap)
        {
            return GAP_INDEX_NO_ACCEPT;
        }
        return 0;
    }

    /**
     * Counts the accepted entries before symbol; with the gap and symbols 1 and 3 accepted, symbol
     * 3 maps to 2 and symbol 0 maps to no-accept. Symbols of 4 or more are rejected; the gap goes
     * through getGapIndex instead.
     */
    public int getSymbolIndex(byte symbol)
    {
        if(symbol >= 4 || !acceptSymbols[symbol])
        {
            return SYMBOL_INDEX_NO_ACCEPT;
        }
        int index = 0;
        if(acceptGap) index++;
        for(int i = 0; i < symbol; i++)
        {
            if(acceptSymbols[i]) index++;
        }
        return index;
    }

    public int getTypeCount()
    {
        int count = 0;
        if(acceptGap) count++;
        for(int i = 0; i <= 3; i++)
        {
            if(acceptSymbols[i]) count++;
        }
        return count;
    }

    /**
     * Inverse of that mapping: in the same example index 2 gives 3 and index 0 gives -1 for the
     * gap, while an index at or beyond getTypeCount throws.
     */
    public byte convertIndex(int index)
    {
        int count = 0;
        if(acceptGap)
        {
            if(index == count) return -1; // gap
            count++;
        }
        for(byte i = 0; i < 4; i++)
        {
            if(acceptSymbols[i])
            {
                if(index == count) return i;
                count++;
            }
        }
        throw new IllegalArgumentException("Index out of bounds");
    }


    public boolean isSelectable()
    {
        return isSelectable;
    }

    public void addIndex(int index)
    {
        indices.add(index);
    }

    public String toString()
    {
        return name;
    }

    /**
     * Only indices is replaced; the copy's acceptSymbols still refers to the original's array.
     */
    @Override
    protected ReportType clone() throws CloneNotSupportedException
    {
        final ReportType clone = (ReportType) super.clone();
        clone.indices = new ArrayList<Integer>();
        clone.indices.addAll(indices);
        return clone;
    }
}

/*
 * Holds an ordered list of primers, a list of pairwise scores keyed by primer index pairs (i, j),
 * and one score for the whole set. The lookup methods scan the pair list for an exact (i, j)
 * match. writeReplace and restoreState move all three fields to and from a PrimerTupleValue. Both
 * lists are held by reference, not copied, so the tuple shares them with whoever built it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleValue;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.List;

/** 
 *  A container of nucleotide primers, and score for the lot.
 *
 */
public class PrimerTuple implements Replaceable
{
	private List<Primer> primers = null;
	private List<PrimerPairValue> pairValues = null;
	
    private double score = -1;

    public PrimerTuple()
    {
    }

    public PrimerTuple( List<Primer> primers, List<PrimerPairValue> primerPairValueList )
    {
    	this.primers = primers;
    	this.pairValues = primerPairValueList;
    }
    
	/**
	 * Linear scan where the first entry with exactly this order wins, so asking for (2, 1) does
	 * not find an entry stored as (1, 2). An absent pair gives -1, the same as the unset default
	 * in PrimerPairValue.
	 */
	public int getPea(int i, int j)
	{
		Iterator<PrimerPairValue> iter = this.pairValues.iterator();
		while(iter.hasNext())
		{
			PrimerPairValue ppv = iter.next();
			if(ppv.i == i && ppv.j == j)
				return ppv.pea;
		}
		return -1;
	}

	public int getPa(int i, int j)
	{
		Iterator<PrimerPairValue> iter = this.pairValues.iterator();
		while(iter.hasNext())
		{
			PrimerPairValue ppv = iter.next();
			if(ppv.i == i && ppv.j == j)
				return ppv.pa;
		}
		return -1;
	}
	
	/**
	 * Gives null both when no (i, j) entry exists and when the matching entry has no stored
	 * alignment.
	 */
	public String getPaAlign(int i, int j)
	{
		Iterator<PrimerPairValue> iter = this.pairValues.iterator();
		while(iter.hasNext())
		{
			PrimerPairValue ppv = iter.next();
			if(ppv.i == i && ppv.j == j)
				return ppv.getPaAlign();
		}
		return null;
	}
	
    public void setScore(double score)
    {
    	this.score = score;
    }

    public double getScore()
    {
    	return(score);
    }
	
    /**
     * Unlike get, this and getNumPairs do not guard against a list that was never set, as with the
     * no-argument constructor.
     */
    public int getSize()
    {
        return primers.size();
    }
    
    public int getNumPairs()
    {
        return pairValues.size();
    }

    /**
     * Indexes outside 0 to size minus 1, or an unset list, give null instead of an exception.
     */
    public Primer get( int index )
    {
        if(primers != null  && index >= 0 && index < primers.size())
        	return(primers.get(index));
        else
            return null;
    }
    
    public List<Primer> getPrimers()
    {
        return primers;
    }
       
    public Iterator<PrimerPairValue> getPrimerPairValueIterator()
    {
    	if( pairValues != null)
    		return(this.pairValues.iterator());
    	else
    		return null;
    }
    
    public List<PrimerPairValue> getPairValues()
    {
    	return(pairValues);
    }
    
	/**
	 * @return True if contents is equal to that.
	 */
	public boolean sameContentsAs(PrimerTuple that)
	{
		// Compares primers and then pairs position by position, so the same entries in a different
		// order count as different. The score is not compared.
		if(this.primers.size()!=that.primers.size())
			return(false);
		
		for(int primerIndex=0; primerIndex<this.primers.size(); primerIndex++)
		{
			Primer lhsPrimer = this.primers.get(primerIndex);
			Primer rhsPrimer = that.primers.get(primerIndex);
			
			if( ! lhsPrimer.sameContentsAs(rhsPrimer))
				return(false);
		}
		
		if(this.pairValues.size()!=that.pairValues.size())
			return(false);
		
		for(int pairIndex=0; pairIndex<this.pairValues.size(); pairIndex++)
		{
			PrimerPairValue lhsPair = this.pairValues.get(pairIndex);
			PrimerPairValue rhsPair = that.pairValues.get(pairIndex);
			
			if( ! lhsPair.sameContentsAs(rhsPair))
				return(false);
		}
		
		return(true);
	}
	
    public Object writeReplace() throws ObjectStreamException
    {
        PrimerTupleValue rv = new PrimerTupleValue();
        rv.primers = this.primers;
        rv.pairValues = this.pairValues;
        rv.score = this.score;
        return rv;
    }

    public void restoreState(Object value)
    {
        PrimerTupleValue rv = (PrimerTupleValue) value;
        this.primers = rv.primers;
        this.pairValues = rv.pairValues;
        this.score = rv.score;
    }
}

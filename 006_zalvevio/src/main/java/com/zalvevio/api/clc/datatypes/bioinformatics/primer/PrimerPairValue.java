package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerPairValueValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/** 
 *  Proxy class for PrimerPair, holds primer pair info as numbers of primers.
 *
 */
public class PrimerPairValue implements Replaceable
{
	// indeces of primers
	int i;
	/**
	 * i and j are read directly by PrimerTuple to find a pair by its primer indices.
	 */
	int j;
	
	// Complementarity score.
	int pa = -1;
	
	// End complementarity score.
	int pea = -1;
    
    // String containing the complementary alignment.
    private String paAlign = null;	
    
    /**
     * Stores the arguments as given. The no-argument constructor leaves i and j at 0 and both
     * scores at -1.
     */
    public PrimerPairValue( int i, int j, int pa, int pea, String paAlign )
    {
    	this.i = i;
    	this.j = j;
    	this.pa = pa;
    	this.pea = pea;
	    this.paAlign = paAlign;
    }
    
    public PrimerPairValue()
    {}
    
	/**
	 * @param paAlign the paAlign to set
	 */
	public void setPaAlign(String paAlign) {
		this.paAlign = paAlign;
	}
    
    
	/**
	 * @return the i
	 */
	public int getI() {
		return i;
	}

	/**
	 * @return the j
	 */
	public int getJ() {
		return j;
	}
	
	/**
	 * @return the pa
	 */
	public int getPa() {
		return pa;
	}

	/**
	 * @return the pea
	 */
	public int getPea() {
		return pea;
	}
	
	/**
	 * @param pea
	 */
	public void setPea(int pea) {
		this.pea=pea;
	}

	/**
	 * @return the paAlign
	 */
	public String getPaAlign() {
		return paAlign;
	}

	
	public Object writeReplace() throws ObjectStreamException
	{
       PrimerPairValueValue pv = new PrimerPairValueValue();
       pv.i = i;
       pv.j = j;
       pv.pa = pa;
       pv.pea = pea;
       pv.paAlign = paAlign;
       return pv;
    }

    /**
     * Throws ClassCastException unless given a PrimerPairValueValue.
     */
    public void restoreState(Object value) throws ObjectStreamException
    {
       PrimerPairValueValue pvv = (PrimerPairValueValue)value;
       i = pvv.i;
       j = pvv.j;
       pa = pvv.pa;
       pea = pvv.pea;
       paAlign = pvv.paAlign;
    }

	/** Returns true if contents of this PrimerPairValue is idential to that.
	 * 
	 * @param that
	 * @return true if equal and false otherwise
	 */
	public boolean sameContentsAs(PrimerPairValue that)
	{
		// Index order matters: (1,2) and (2,1) are different pairs. A null argument throws.
		if(this.i!=that.i)
			return(false);
		
		if(this.j!=that.j)
			return(false);
		
		if(this.pa!=that.pa)
			return(false);

		if(this.pea!=that.pea)
			return(false);
		if( ! Objects.equals(this.paAlign, that.paAlign))
			return(false);

		return(true);
	}
}

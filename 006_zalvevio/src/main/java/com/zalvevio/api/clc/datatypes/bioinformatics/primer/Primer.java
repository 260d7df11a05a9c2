package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceElement;
import com.zalvevio.api.base.persistence.model.PersistenceModelManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.twodimensions.RnaSecondaryStructure;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.primer.PrimerValue;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * 
 * A primer (or inner or probe) is a short
 * nucleotide sequence that is used as a
 * starting point for DNA synthesis.
 * 
 * 
 */
public class Primer implements Replaceable
{

	/**
	 * Logger for this class; only getTemplate writes to it, when the template lookup fails.
	 */
	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Algo, "Primer" );

	/**
	 * Type strings returned by getType. A new Primer starts as TYPE_PRIMER, and sameContentsAs
	 * compares types with Objects.equals, so they match by value.
	 */
	public static final String TYPE_PRIMER = id("primer");
	public static final String TYPE_INNER = id("inner");
	public static final String TYPE_TAQMAN = id("taqman");

	private static String id( String s ) {
		return s;
	}
	
	// the type of primer
	private String type = TYPE_PRIMER;

	// mask length for self anneal
	private int selfAnneal = -1;

	// local anneal length at the end of the primer
	private int selfEndAnneal = -1;

	// Score for secondary-structure mask.
	private int secondaryStructureScore = -1;
	
	// Percentage of G or C nucleotides
	private double gcContent = -1;

	// Melting temperature.
	private double meltTemp = -1;

	// Template sequence id. (serialized form used for replace).
	private String templateId = null;

	// Template sequence. (cached).
	private NucleotideSequence template = null;

	// Start and end position in template.
	private int startPosition = -1;
	private int endPostition = -1;

	// Primer symbols as byte array.
	private byte[] symbols = null;

	// Primer sequence as string.
	private String seqString = null;

	private String name = null;

	// Is a forward primer visavis the template. 
	private boolean isForward = false;
	
	// Does the 3' end have a GC-clamp?
    private boolean isGcClamp3end = false;
    
    // Does the 5' end have a GC-clamp?
    private boolean isGcClamp5end = false;
    
    // String containing the self annealing alignment.
    private String selfAnnealAlignment = null;
    
    // Secondary structure 
    private RnaSecondaryStructure secondaryStructure = null;
    
	/**
	 * @return the length of the primer
	 */
	public int getLength(){
		// A primer whose symbols were never set has length 0. getThreeEndCG, hasRepeat and
		// hasGnucAtFiveEnd have no such null guard.
		if(this.symbols == null)
			return(0);
		else
			return(symbols.length);
	}
	
	/**
	 * @return the endPostition
	 */
	public int getEndPostition() {
		return endPostition;
	}

	/**
	 * @param endPostition the endPostition to set
	 */
	public void setEndPostition(int endPostition) {
		this.endPostition = endPostition;
	}

	/**
	 * @return the selfAnneal
	 */
	public int getSelfAnneal() {
		return selfAnneal;
	}
	
	/**
	 * @return the selfAnnealAlignment
	 */
	public String getSelfAnnealAlignment() {
		return selfAnnealAlignment;
	}
	
	/**
	 * @param selfAnnealAlignment the selfAnnealAlignment to set
	 */
	public void setSelfAnnealAlignment(String selfAnnealAlignment) {
		this.selfAnnealAlignment = selfAnnealAlignment;
	}

	/**
	 * @param selfAnneal the selfAnneal to set
	 */
	public void setSelfAnneal(int selfAnneal) {
		this.selfAnneal = selfAnneal;
	}

	/**
	 * @return the selfEndAnneal
	 */
	public int getSelfEndAnneal() {
		return selfEndAnneal;
	}

	/**
	 * @param selfEndAnneal the selfEndAnneal to set
	 */
	public void setSelfEndAnneal(int selfEndAnneal) {
		this.selfEndAnneal = selfEndAnneal;
	}

	/**
	 * @return the secondaryStructureScore
	 */
	public int getSecondaryStructureScore() {
		return secondaryStructureScore;
	}

	/**
	 * @param secondaryStructure the secondaryStructureScore to set
	 */
	public void setSecondaryStructureScore(int secondaryStructure) {
		this.secondaryStructureScore = secondaryStructure;
	}

	/** Returns the secondary structure.
	 * May return null.
	 * 
	 * @return  RNA secondary structure
	 */
	public RnaSecondaryStructure getSecondaryStructure() {
		return secondaryStructure;
	}

	/** Set the secondary structure.
	 * 
	 * @param secondaryStructure
	 */
	public void setSecondaryStructure(RnaSecondaryStructure secondaryStructure) {
		this.secondaryStructure = secondaryStructure;
	}

	/**
	 * @return the startPosition
	 */
	public int getStartPosition() {
		return startPosition;
	}

	/**
	 * @param startPosition the startPosition to set
	 */
	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	/**
	 * @return the template
	 */
	public NucleotideSequence getTemplate() {
		// The cached object is set only by setTemplate. After restoreState only templateId is
		// known, so the template is looked up by id.
		if(this.template != null)
			return(this.template);
		else{
			try {
				// An unknown id gives null, not an exception.
				if(!PersistenceModelManager.getInstance().exists(this.templateId))
					return(null);
			
				// The fetched sequence is returned but not stored in template, so each call
				// repeats the lookup.
				PersistenceElement pe = 
					(PersistenceElement) PersistenceModelManager.getInstance().fetch(this.templateId);
				if(pe == null)
					return(null);
				else
					return((NucleotideSequence)pe.getObject());
			} catch (PersistenceException e) {
				// A persistence failure is logged and reported as null, the same result as a
				// missing template.
				LOGGER.error("", e);
				return(null);
			}
		}
	}

	/**
	 * @param template the template to set
	 */
	public void setTemplate(NucleotideSequence template) {
		// A null template throws on getId below, after the cache field has already been cleared.
		this.template = template;
		// Only this id is written by writeReplace; the sequence object itself is never serialized.
		this.templateId = template.getId();
	}

	/**
	 * @return the isForward
	 */
	public boolean isForward() {
		return isForward;
	}

	/**
	 * @param isForward the isForward to set
	 */
	public void setForward(boolean isForward) {
		this.isForward = isForward;
	}

	/**
	 * @return the primerSymbols
	 */
	public byte[] getSymbols() {
		return symbols;
	}

	/**
	 * @param primerSymbols the primerSymbols to set
	 */
	public void setSymbols(byte[] primerSymbols) {
		// The array is kept as given, not copied. Changing it later leaves seqString stale, since
		// seqString is rebuilt only here. A null array throws in the loop.
		this.symbols = primerSymbols;

		// Create string.
		Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
		StringBuffer sb = new StringBuffer();
		// One character per symbol code, looked up in the DNA alphabet.
		for(int j = 0; j < this.symbols.length; j++)
			sb.append(dnaAlphabet.getSymbol(this.symbols[j]).getCharName());
		
		this.seqString = sb.toString();
	}

	/**
	 * @return the seqString
	 */
	public String getSeqString() {
		return seqString;
	}

	/**
	 * @return the isGcClamp3end
	 */
	public boolean isGcClamp3end() {
		return isGcClamp3end;
	}

	/**
	 * @param isGcClamp3end the isGcClamp3end to set
	 */
	public void setGcClamp3end(boolean isGcClamp3end) {
		this.isGcClamp3end = isGcClamp3end;
	}

	/**
	 * @return the isGcClamp5end
	 */
	public boolean isGcClamp5end() {
		return isGcClamp5end;
	}

	/**
	 * @param issGcClamp5end the isGcClamp5end to set
	 */
	public void setGcClamp5end(boolean issGcClamp5end) {
		this.isGcClamp5end = issGcClamp5end;
	}
	
	/**
	 * @return the gcContent
	 */
	public double getGcContent() {
		return gcContent;
	}

	/**
	 * @param gcContent the gcContent to set
	 */
	public void setGcContent(double gcContent) {
		this.gcContent = gcContent;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/** Returns the fraction of G or C amongst the 3' end n letters.
	 * 
	 * @param threeEndLength
	 * @return fraction [0.0 , 1.0] or -1 if fraction cannot be computed
	 */
	public double getThreeEndCG(int threeEndLength){
		
		// A length longer than the primer gives -1. A length of 0 divides 0.0 by 0.0 and returns
		// NaN.
		if(threeEndLength > this.symbols.length)
			return(-1);
		
		int cgCount = 0;
		// Counts codes 1 and 2, which are G and C. For a primer ending G,C,T,A and a length of 4
		// the result is 2/4 = 0.5.
		for(int i = (symbols.length - threeEndLength) ; i < symbols.length; i++){
			if( (this.symbols[i] == 1) || (this.symbols[i] == 2))
				cgCount++;	
		}
				
		
		return((double)cgCount/(double)threeEndLength);
	}
	
	/** Returns true if there is a repeat; a local 
	 * fourth order anneal of with the same sequence. 
	 * 
	 * @return true if repeat or false otherwise
	 */
	public boolean hasRepeat()
	{
		/* Sequences of length 4 or less are never reported as repeats */
		if(this.symbols.length <= 4)
			return(false);
		
		/* Check for a repeated pair: positions i & i+2 and i+1 & i+3 */
		for(int i = 0; i < this.symbols.length-3; i++)
		{
			// A dinucleotide repeated back to back matches, for example 1,2,1,2 starting at i. In
			// 3,1,2,1,2 it is found at i = 1.
			if(this.symbols[i] == this.symbols[i+2] && this.symbols[i+1] == this.symbols[i+3])
				return(true);
		}

		return(false);
	}
	
	/** Checks if primer has GnuC at 5' end.
	 * 
	 * @return true if it has or false otherwise
	 */
	public boolean hasGnucAtFiveEnd() {
		/* The order of the nucleotide symbols are:
		 * 0 = ?; 1 = G; 2 = C; 3 = T; 4 = A
		 */
		if(this.symbols[0] == 2) {
			// True only when the first symbol is 2, which the table above lists as C. An empty
			// symbol array throws on the test above.
			return(true);
		}
			
		return(false);
	}
	
	/**
	 * @return the meltTemp
	 */
	public double getMeltTemp() {
		return(this.meltTemp);
	}

	/**
	 * @param meltTemp the melting temperature to set
	 */
	public void setMeltTemp(double meltTemp) {
		this.meltTemp = meltTemp;
	}

	/**
	 * Copies every field except the cached template. Arrays and the secondary structure are shared
	 * with the value, not copied.
	 */
	protected void writeReplace(PrimerValue rv) {
        rv.type = this.type;
        rv.selfAnneal = this.selfAnneal;
        rv.selfEndAnneal = this.selfEndAnneal;
        rv.secondaryStructureScore = this.secondaryStructureScore;
        rv.gcContent = this.gcContent;
        rv.meltTemp = this.meltTemp;
        rv.templateId = this.templateId;
        rv.startPosition = this.startPosition;
        rv.endPostition = this.endPostition;
        rv.symbols = this.symbols;
        rv.seqString = this.seqString;
        rv.name = this.name;
        rv.isForward = this.isForward;
        rv.isGcClamp3end = this.isGcClamp3end;
        rv.isGcClamp5end = this.isGcClamp5end;
        rv.selfAnnealAlignment = this.selfAnnealAlignment;
        rv.secondaryStructure = this.secondaryStructure;
	}

	/**
	 * Written in place of this Primer. restoreState reads the same fields back.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		PrimerValue rv = new PrimerValue();
		writeReplace(rv);
		return(rv);
    }

	/**
	 * Throws ClassCastException unless given a PrimerValue. template stays null until getTemplate
	 * resolves templateId.
	 */
	@Override
	public void restoreState(Object value)
	{
		PrimerValue rv = (PrimerValue) value;
		this.type = rv.type;
		this.selfAnneal = rv.selfAnneal;
		this.selfEndAnneal = rv.selfEndAnneal;
		this.secondaryStructureScore = rv.secondaryStructureScore;
		this.gcContent = rv.gcContent;
		this.meltTemp = rv.meltTemp;
		this.templateId = rv.templateId;
		this.startPosition = rv.startPosition;
		this.endPostition = rv.endPostition;
		this.symbols = rv.symbols;
		// Taken as stored, not rebuilt from symbols, so both must come from the same source.
		this.seqString = rv.seqString;
		this.name = rv.name;
		this.isForward = rv.isForward;
		this.isGcClamp3end = rv.isGcClamp3end;
		this.isGcClamp5end = rv.isGcClamp5end;
		this.selfAnnealAlignment = rv.selfAnnealAlignment;

		// Secondary structure
		this.secondaryStructure = (RnaSecondaryStructure) rv.secondaryStructure;
	}

	/** Returns true if contents of this Primer is idential to contents of that.
	 * Equality is checked do double equals, so two NaNs is contents are not equal.
	 * 
	 * @param that to be compared with
	 * @return true contents are equal, and false otherwise
	 */
	public boolean sameContentsAs(Primer that)
	{
		// Order-independent field-by-field comparison. The cached template is ignored; templateId
		// is compared instead. A null argument throws.
		if( ! Objects.equals(this.type, that.type))
			return(false);
		if(this.selfAnneal != that.selfAnneal)
			return(false);
		if(this.selfEndAnneal != that.selfEndAnneal)
			return(false);
		if(this.secondaryStructureScore != that.secondaryStructureScore)
			return(false);
		// Doubles are compared with !=, so two unset -1 values are equal but NaN never equals NaN.
		if(this.gcContent != that.gcContent)
			return(false);
		if(this.meltTemp != that.meltTemp)
			return(false);
		if( ! Objects.equals(this.templateId, that.templateId))
			return(false);
		if(this.startPosition  != that.startPosition)
			return(false);
		if(this.endPostition != that.endPostition)
			return(false);
		if( ! Arrays.equals(this.symbols, that.symbols))
			return(false);
		if( ! Objects.equals(this.seqString, that.seqString))
			return(false);
		if( ! Objects.equals(this.name, that.name))
			return(false);
		if(this.isForward != that.isForward)
			return(false);
		if(this.isGcClamp3end != that.isGcClamp3end)
			return(false);
		if(this.isGcClamp5end != that.isGcClamp5end)
			return(false);
		if( ! Objects.equals(this.selfAnnealAlignment, that.selfAnnealAlignment))
			return(false);
		// Two null structures count as equal. One null and one set count as different.
		if(this.secondaryStructure != null || that.secondaryStructure != null) {
			if (this.secondaryStructure == null || that.secondaryStructure == null)
				return(false);
			if( ! this.secondaryStructure.sameContentsAs(that.secondaryStructure))
				return(false);
		}
		return true;
	}
}

/*
 * Holds one designed oligo: its DNA symbol bytes with a derived character string, its position on
 * a template sequence, strand direction, a type tag and a set of computed scores. The numeric
 * scores and positions start at -1 until a setter assigns them. The template is kept both as an
 * object and as its id, and only the id is carried through persistence, so a restored primer finds
 * its template again by id lookup. A few methods inspect the raw symbol bytes directly, and
 * writeReplace and restoreState copy the persisted fields to and from a PrimerValue.
 */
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

import org.slf4j.Logger;

public class Primer implements Replaceable {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "Primer"); //$NON-NLS-1$

	/**
	 * Values for the type field; PrimerTupleList compares them with equals to choose which
	 * properties to build, and TYPE_PRIMER is the default for new primers.
	 */
	public static final String TYPE_PRIMER = id("primer"); 
	public static final String TYPE_INNER = id("inner"); 
	public static final String TYPE_TAQMAN = id("taqman"); 

	/**
	 * Returns its argument unchanged.
	 */
	private static String id(String id) {
		return id;
	}

	private String type = TYPE_PRIMER;
	private int selfAnneal = -1;
	private int selfEndAnneal = -1;
	private int secondaryStructureScore = -1;
	private double gcContent = -1;
	private double meltTemp = -1;
	/**
	 * Filled from the template object by setTemplate; it is the only template reference that
	 * writeReplace persists, so getTemplate falls back to it whenever template is null.
	 */
	private String templateId = null; 
	private NucleotideSequence template = null;
	private int startPosition = -1;
	private int endPostition = -1;
	/**
	 * seqString is derived from these bytes only inside setSymbols, so the two stay in step only
	 * when the bytes are set through that method or both are restored together.
	 */
	private byte[] symbols = null;
	private String seqString = null;
	private String name = null;
	private boolean isForward = false;
	private boolean isGcClamp3end = false;
	private boolean isGcClamp5end = false;
	private String selfAnnealAlignment = null;
	private RnaSecondaryStructure secondaryStructure = null;

	public int getLength() {
		// A primer whose symbols were never set reports length 0 instead of failing.
		if (symbols == null)
			return 0;
		return symbols.length;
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
	 * @return the alignment string for self annealing
	 */
	public String getSelfAnnealAlignment() {
		return selfAnnealAlignment;
	}

	/**
	 * @param selfAnnealAlignment the self annealing align string to set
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
	 * @param secondaryStructureScore the secondaryStructureScore to set
	 */
	public void setSecondaryStructureScore(int secondaryStructureScore) {
		this.secondaryStructureScore = secondaryStructureScore;
	}

	/**
	 * @return the secondaryStructure
	 */
	public RnaSecondaryStructure getSecondaryStructure() {
		return secondaryStructure;
	}

	/**
	 * @param secondaryStructure the secondaryStructure to set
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
	 * @return the template sequence
	 */
	public NucleotideSequence getTemplate() {
		try {
			// A template set on this instance is returned directly; after restoreState it is null,
			// so the id lookup below is used on every call, and the fetched object is not kept.
			if (template != null)
				return template;
			else {
				// Checking exists first avoids a fetch for an unknown id; an unknown id and a null
				// element both give null.
				if (PersistenceModelManager.getInstance().exists(templateId)) {
					PersistenceElement pe = (PersistenceElement) PersistenceModelManager.getInstance().fetch(templateId);
					if (pe == null)
						return null;
					return (NucleotideSequence) pe.getObject();
				}
				return null;
			}
		} catch (PersistenceException e1) {
			// Persistence failures are logged and end in a null result, the same outcome a caller
			// sees for a missing template.
			LOGGER.error("", e1);
		}
		return null;
	}

	/**
	 * @param t the template sequence to set
	 */
	public void setTemplate(NucleotideSequence t) {
		template = t;
		// t must not be null, since its id is read at once; this id is what survives persistence.
		templateId = template.getId();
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
	 * @return the sequence
	 */
	public byte[] getSymbols() {
		return symbols;
	}

	/**
	 * @param symbols
	 */
	public void setSymbols(byte[] symbols) {
		// The array is stored by reference, not copied, and must not be null because the loop
		// reads its length.
		this.symbols = symbols;
		Alphabet alphabet = AlphabetTools.getDnaAlphabet();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < this.symbols.length; ++i) {
			// Each byte is mapped through the DNA alphabet to its character name, one character
			// per byte in the same order.
			sb.append(alphabet.getSymbol(this.symbols[i]).getCharName());
		}
		seqString = sb.toString();
	}

	/**
	 * @return the sequence string
	 */
	public String getSeqString() {
		return seqString;
	}

	/**
	 * @return the isGcClamp
	 */
	public boolean isGcClamp3end() {
		return isGcClamp3end;
	}

	/**
	 * @param isGcClamp the isGcClamp to set
	 */
	public void setGcClamp3end(boolean isGcClamp) {
		this.isGcClamp3end = isGcClamp;
	}

	/**
	 * @return the isGcClamp
	 */
	public boolean isGcClamp5end() {
		return isGcClamp5end;
	}

	/**
	 * @param isGcClamp the isGcClamp to set
	 */
	public void setGcClamp5end(boolean isGcClamp) {
		this.isGcClamp5end = isGcClamp;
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

	/**
	 * Returns the fraction of the last CGlen symbols whose byte is 1 or 2, or -1 when CGlen
	 * exceeds the length. With 10 symbols and CGlen 4, positions 6 to 9 are checked, and two
	 * matches give 0.5. A CGlen of 0 scans nothing and gives 0/0 as a double, which is NaN.
	 */
	public double getThreeEndCG(int CGlen) {
		if (CGlen > symbols.length)
			return -1;
		int nCG = 0;
		for (int i = symbols.length - CGlen; i < symbols.length; ++i) {
			if (symbols[i] == 1 || symbols[i] == 2)
				nCG++;
		}
		return (double) nCG / CGlen;
	}

	/**
	 * Reports whether some two-symbol unit occurs twice in a row, testing each start i for
	 * symbols[i] == symbols[i+2] and symbols[i+1] == symbols[i+3]. Symbols of length four or less
	 * return false before any scan; for bytes 3,0,3,0,1 the test succeeds at i = 0. symbols must
	 * be set.
	 */
	public boolean hasRepeat() {
		if (symbols.length <= 4)
			return false;

		for (int i = 0; i < symbols.length - 3; ++i) {
			if (symbols[i] == symbols[i + 2] && symbols[i + 1] == symbols[i + 3])
				return true;
		}
		return false;
	}

	/**
	 * True only when the first symbol byte is 2; symbols must be set and non-empty, or the index
	 * access throws.
	 */
	public boolean hasGnucAtFiveEnd() {
		if (symbols[0] == 2) {
			return true;
		}
		return false;
	}

	/**
	 * @return the meltTemp
	 */
	public double getMeltTemp() {
		return meltTemp;
	}

	/**
	 * @param meltTemp the meltTemp to set
	 */
	public void setMeltTemp(double meltTemp) {
		this.meltTemp = meltTemp;
	}

	/**
	 * Copies every persisted field into the given value; the template object is left out and only
	 * templateId is carried. Being protected, it can be reused by subclasses when filling a value.
	 */
	protected void writeReplace(PrimerValue primerValue) {
		primerValue.type = type;
		primerValue.selfAnneal = selfAnneal;
		primerValue.selfEndAnneal = selfEndAnneal;
		primerValue.secondaryStructureScore = secondaryStructureScore;
		primerValue.gcContent = gcContent;
		primerValue.meltTemp = meltTemp;
		primerValue.templateId = templateId;
		primerValue.startPosition = startPosition;
		primerValue.endPostition = endPostition;
		primerValue.symbols = symbols;
		primerValue.seqString = seqString;
		primerValue.name = name;
		primerValue.isForward = isForward;
		primerValue.isGcClamp3end = isGcClamp3end;
		primerValue.isGcClamp5end = isGcClamp5end;
		primerValue.selfAnnealAlignment = selfAnnealAlignment;
		primerValue.secondaryStructure = secondaryStructure;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		PrimerValue primerValue = new PrimerValue();
		writeReplace(primerValue);
		return primerValue;
	}

	@Override
	public void restoreState(Object in) {
		// in must be a PrimerValue such as writeReplace produces, or the cast throws
		// ClassCastException; template stays null, so getTemplate later resolves it by id.
		PrimerValue primerValue = (PrimerValue) in;
		type = primerValue.type;
		selfAnneal = primerValue.selfAnneal;
		selfEndAnneal = primerValue.selfEndAnneal;
		secondaryStructureScore = primerValue.secondaryStructureScore;
		gcContent = primerValue.gcContent;
		meltTemp = primerValue.meltTemp;
		templateId = primerValue.templateId;
		startPosition = primerValue.startPosition;
		endPostition = primerValue.endPostition;
		symbols = primerValue.symbols;
		seqString = primerValue.seqString;
		name = primerValue.name;
		isForward = primerValue.isForward;
		isGcClamp3end = primerValue.isGcClamp3end;
		isGcClamp5end = primerValue.isGcClamp5end;
		selfAnnealAlignment = primerValue.selfAnnealAlignment;
		secondaryStructure = (RnaSecondaryStructure) primerValue.secondaryStructure;
	}

	@Override
	public String toString() {
		// A taqman-type primer from 10 to 30 prints as "taqman 10 - 30".
		return type + " " + startPosition + " - " + endPostition;
	}

	private static PersistenceException toException(PersistenceException e) {
		return e;
	}

}

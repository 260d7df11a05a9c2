/*
 * Holds one primer: its DNA symbols and their text form, its position range and strand in a
 * template sequence, a type tag, and computed values such as GC content, melting temperature,
 * self-annealing and secondary-structure scores, plus a few checks run directly on the symbol
 * bytes. The template is kept both as a live reference and as an id; getTemplate uses the
 * reference when present and otherwise fetches by id from the persistence model. Persistence goes
 * through PrimerValue, and the protected writeReplace overload lets subclasses fill their own
 * value type, while restoreState copies the fields back.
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

/**
 * Holds information about a primer: its start and end positions in the template sequence, its symbols, GC content, self annealing scores and secondary
 * structure. Also contains a reference to the template sequence.
 */
public class Primer implements Replaceable {

	// ============================================================================ STATIC FIELDS
	// ==============================//
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, "Primer");

	/**
	 * The three type tags are the plain strings given, passed through id unchanged; type defaults
	 * to TYPE_PRIMER.
	 */
	public static final String TYPE_PRIMER = Primer.id("primer");
	public static final String TYPE_INNER = Primer.id("inner");
	public static final String TYPE_TAQMAN = Primer.id("taqman");

	// ============================================================================ FIELDS
	// ==============================//

	// PERSISTENT
	private String type = Primer.TYPE_PRIMER;

	/**
	 * The numeric fields start at -1 and keep that value until their setter is called or
	 * restoreState runs.
	 */
	private int selfAnneal = -1;

	private int selfEndAnneal = -1;

	private int secondaryStructureScore = -1;

	/**
	 * GC content of primer sequence
	 */
	private double gcContent = -1;

	private double meltTemp = -1;

	/**
	 * Id of nucleotide sequence this primer is derived from
	 */
	private String templateId = null;

	/**
	 * Start position of primer in the source sequence
	 */
	private int startPosition = -1;

	/**
	 * End position of primer in the source sequence
	 */
	private int endPostition = -1;

	/**
	 * Symbols of primer
	 */
	private byte[] symbols = null;

	/**
	 * Text form of symbols, rebuilt by setSymbols from the DNA alphabet; restoreState takes the
	 * stored string as it is rather than rebuilding it.
	 */
	private String seqString = null;
	private String name = null;

	/**
	 * Primer is for the forward strand
	 */
	private boolean isForward = false;

	/**
	 * The primer has a GC clamp at the 3' end
	 */
	private boolean isGcClamp3end = false;

	private boolean isGcClamp5end = false;

	/**
	 * String alignment of the primer self annealing
	 */
	private String selfAnnealAlignment = null;

	private RnaSecondaryStructure secondaryStructure = null;

	/**
	 * Sequence the primer is taken from; not written by writeReplace, only its id is
	 */
	private NucleotideSequence template = null;

	// ============================================================================ STATIC METHODS
	// ==============================//
	private static String id(final String str) {
		return str;
	}

	// ============================================================================ METHODS
	// ==============================//
	public int getLength() {

		// An unset primer reports length 0; getThreeEndCG, hasRepeat and hasGnucAtFiveEnd further
		// down require symbols to be set.
		if (symbols == null) {
			return 0;
		}

		return symbols.length;
	}

	public int getEndPostition() {
		return endPostition;
	}

	public void setEndPostition(final int endPostition) {
		this.endPostition = endPostition;
	}

	public int getSelfAnneal() {
		return selfAnneal;
	}

	public String getSelfAnnealAlignment() {
		return selfAnnealAlignment;
	}

	public void setSelfAnnealAlignment(final String selfAnnealAlignment) {
		this.selfAnnealAlignment = selfAnnealAlignment;
	}

	public void setSelfAnneal(final int selfAnneal) {
		this.selfAnneal = selfAnneal;
	}

	public int getSelfEndAnneal() {
		return selfEndAnneal;
	}

	public void setSelfEndAnneal(final int selfEndAnneal) {
		this.selfEndAnneal = selfEndAnneal;
	}

	public int getSecondaryStructureScore() {
		return secondaryStructureScore;
	}

	public void setSecondaryStructureScore(final int secondaryStructureScore) {
		this.secondaryStructureScore = secondaryStructureScore;
	}

	public RnaSecondaryStructure getSecondaryStructure() {
		return secondaryStructure;
	}

	public void setSecondaryStructure(final RnaSecondaryStructure secondaryStructure) {
		this.secondaryStructure = secondaryStructure;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(final int startPosition) {
		this.startPosition = startPosition;
	}

	public NucleotideSequence getTemplate() {

		try {
			// A reference set through setTemplate takes precedence; after restoreState only the id
			// is known, so the sequence is fetched on each call.
			if (template != null) {
				return template;
			}
		} catch (final PersistenceException e1) {
			throw e1;
		}

		try {
			// An unknown id gives null without a fetch; a stored object of another type throws
			// ClassCastException at the cast below.
			if (!PersistenceModelManager.getInstance().exists(templateId)) {
				return null;
			}

			final PersistenceElement fetched = (PersistenceElement) PersistenceModelManager.getInstance().fetch(
					templateId);

			if (fetched == null) {
				return null;
			}

			return (NucleotideSequence) fetched.getObject();
		} catch (final PersistenceException e) {
			LOGGER.error("", e);
			return null;
		}

	}

	public void setTemplate(final NucleotideSequence template) {
		this.template = template;
		// Stores the id as well, so the link survives persistence; a null argument throws
		// NullPointerException after the reference field has already been assigned.
		templateId = template.getId();
	}

	public boolean isForward() {
		return isForward;
	}

	public void setForward(final boolean forward) {
		isForward = forward;
	}

	public byte[] getSymbols() {
		return symbols;
	}

	public void setSymbols(final byte[] symbols) {
		this.symbols = symbols;

		// Each byte is looked up in the DNA alphabet and replaced by that symbol's character name;
		// a null array throws NullPointerException after the field has been assigned.
		final Alphabet alph = AlphabetTools.getDnaAlphabet();

		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < this.symbols.length; i++) {
			buf.append(alph.getSymbol(this.symbols[i]).getCharName());
		}
		seqString = buf.toString();
	}

	/**
	 * @return the seq
	 */
	public String getSeqString() {
		return seqString;
	}

	public boolean isGcClamp3end() {
		return isGcClamp3end;
	}

	public void setGcClamp3end(final boolean gcClamp3end) {
		isGcClamp3end = gcClamp3end;
	}

	public boolean isGcClamp5end() {
		return isGcClamp5end;
	}

	public void setGcClamp5end(final boolean gcClamp5end) {
		isGcClamp5end = gcClamp5end;
	}

	public double getGcContent() {
		return gcContent;
	}

	public void setGcContent(final double gcContent) {
		this.gcContent = gcContent;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	/**
	 * Gets the fraction of CG in the last n bases
	 * 
	 * @param n
	 *            The number of bases from the 3' end
	 * @return The fraction of cg (or -1 if the sequence length is less than n)
	 */
	public double getThreeEndCG(final int n) {
		double ret;

		// With n above the length the result is -1; with n equal to 0 the loop does nothing, and
		// 0.0/0.0 makes the result NaN.
		if (n > symbols.length) {
			return -1;
		}

		final int c = 1;
		int count = 0;
		for (int i = symbols.length - n; i < symbols.length; i++) {
			// Counts bytes equal to 1 or 2 in the last n positions; for a 20-byte primer and n =
			// 5, positions 15 to 19 are read, and three matching bytes give 0.6.
			if (symbols[i] == c || symbols[i] == 2) {
				count++;
			}
		}

		ret = (double) count / (double) n;

		return ret;
	}

	public boolean hasRepeat() {
		// Primers of four bytes or fewer are reported as repeat-free without scanning.
		if (symbols.length <= 4) {
			return false;
		}

		for (int i = 0; i < symbols.length - 3; i++) {

			// Looks for a two-byte unit that repeats at once, as 3,0,3,0 at positions 0 to 3
			// would; the loop stops at length minus 4, so i+3 stays in range.
			if (symbols[i] == symbols[i + 2] && symbols[i + 1] == symbols[i + 3]) {
				return true;
			}
		}

		return false;
	}

	public boolean hasGnucAtFiveEnd() {

		// Reads only the first byte, so an empty array throws ArrayIndexOutOfBoundsException.
		if (symbols[0] == 2) {
			return true;
		}

		return false;
	}

	public double getMeltTemp() {
		return meltTemp;
	}

	public void setMeltTemp(final double meltTemp) {
		this.meltTemp = meltTemp;
	}

	// REPLACEABLE
	protected void writeReplace(final PrimerValue val) {
		// Fills a value object supplied by the caller, so a subclass can pass its own value type.
		// The arrays and the structure object are shared with the value, not copied.
		val.type = type;
		val.selfAnneal = selfAnneal;
		val.selfEndAnneal = selfEndAnneal;
		val.secondaryStructureScore = secondaryStructureScore;
		val.gcContent = gcContent;
		val.meltTemp = meltTemp;
		val.templateId = templateId;
		val.startPosition = startPosition;
		val.endPostition = endPostition;
		val.symbols = symbols;
		val.seqString = seqString;
		val.name = name;
		val.isForward = isForward;
		val.isGcClamp3end = isGcClamp3end;
		val.isGcClamp5end = isGcClamp5end;
		val.selfAnnealAlignment = selfAnnealAlignment;
		val.secondaryStructure = secondaryStructure;
	}

	public Object writeReplace() throws ObjectStreamException {

		final PrimerValue val = new PrimerValue();
		this.writeReplace(val);
		return val;
	}

	@Override
	public void restoreState(final Object val) {
		final PrimerValue persVal = (PrimerValue) val;

		type = persVal.type;
		selfAnneal = persVal.selfAnneal;
		selfEndAnneal = persVal.selfEndAnneal;
		secondaryStructureScore = persVal.secondaryStructureScore;
		gcContent = persVal.gcContent;
		meltTemp = persVal.meltTemp;
		templateId = persVal.templateId;
		startPosition = persVal.startPosition;
		endPostition = persVal.endPostition;
		symbols = persVal.symbols;
		seqString = persVal.seqString;
		name = persVal.name;
		isForward = persVal.isForward;
		isGcClamp3end = persVal.isGcClamp3end;
		isGcClamp5end = persVal.isGcClamp5end;
		selfAnnealAlignment = persVal.selfAnnealAlignment;

		// The stored structure is cast back to RnaSecondaryStructure, so an object of another type
		// throws ClassCastException; template is left untouched, and getTemplate falls back to the
		// restored id.
		secondaryStructure = (RnaSecondaryStructure) persVal.secondaryStructure;

	}

	@Override
	public String toString() {
		// Shows only the type tag and the position range, for example "primer 10 - 29".
		return type + " " + startPosition + " - " + endPostition;
	}

}

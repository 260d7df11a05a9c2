package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.bioinformatics.variant.SequenceAlterationValue;

/**
 * Describes a change to a sequence.
 * <p>
 * It has a start and end point, and contains data about the change.
 *
 * @see Substitution
 * @see Replacement
 * @see Insertion
 * @see Deletion
 */
public abstract class SequenceAlteration {
	/**
	 * Every subclass renders symbols through this DNA alphabet.
	 */
	protected static final Alphabet alphabet = AlphabetTools.getDnaAlphabet();

	protected int start;
	/**
	 * Exclusive: the first position after the alteration. end == start is allowed and gives an
	 * empty range.
	 */
	protected int end;

	/**
	 * Create a new SequenceAlteration
	 *
	 * @param start The start of the alteration.
	 * @param end   The end of the alteration.
	 */
	protected SequenceAlteration(int start, int end) {
		String validationMessage = validate(start, end);
		if (validationMessage != null) {
			throw new IllegalArgumentException(validationMessage);
		}

		this.start = start;
		this.end = end;
	}

	protected static boolean isValid(int start, int end) {
		return validate(start, end) == null;
	}

	/**
	 * The only rule is end >= start. Returns null when valid, so subclasses can put their own
	 * checks after this one.
	 */
	protected static String validate(int start, int end) {
		if (end < start) {
			return "Invalid range for variant: The end position (" + end + ") is smaller than the start position (" + start + ")";
		}
		return null;
	}

	/**
	 * Get the start position of the variant
	 */
	public int getStart() {
		return start;
	}

	/**
	 * Get the end position of the variant<br>
	 * The end point indicate the first position after the variant
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * Get a string that describes the variant on the specific sequence
	 */
	public abstract String getAlterationString();

	/**
	 * Get the type of the variant
	 */
	public abstract SequenceAlterationType getType();

	/**
	 * Get the symbols of the reference sequence at the position of the variant.
	 */
	public abstract byte[] getReferenceSymbols();

	/**
	 * Get the symbols of the sequence containing the variant at the position of the variant.
	 */
	public abstract byte[] getAlternativeSymbols();

	/**
	 * Check if SequenceAlterations match one another
	 *
	 * @param o The variant to check against.
	 * @return true if the variants match or false if they do not match.
	 */
	public abstract boolean matches(SequenceAlteration o);

	/**
	 * INTERNAL USE
	 * Create a new variant with the same content as this one.
	 */
	final public SequenceAlteration createObject() {
		return createObjectInner();
	}

	/**
	 * Internal use (use createObject instead)
	 *
	 * @return SequenceAlteration
	 */
	abstract protected SequenceAlteration createObjectInner();

	/**
	 * Copies the range without validation; used when createObjectInner builds a copy.
	 */
	protected void copyFields(SequenceAlteration sequenceAlteration) {
		sequenceAlteration.start = start;
		sequenceAlteration.end = end;
	}

	/**
	 * This constructor should only be used when performing object replacement.
	 */
	protected SequenceAlteration() {
	}

	protected void writeReplaceSequenceAlteration(SequenceAlterationValue value) {
		value.start = this.start;
		value.end = this.end;
	}

	protected void restoreStateSequenceAlteration(SequenceAlterationValue value) {
		this.start = value.start;
		this.end = value.end;
	}

	@Override
	public String toString() {
		return "SequenceAlteration [start=" + start + ", end=" + end + ", type=" + getType() + ": " + getAlterationString() + "]";
	}

	/**
	 * Utility method to check whether a variant contains any unknown symbols or gaps
	 * Unknown symbols or gaps are represented by negative values
	 *
	 * @param symbols The symbols to check
	 * @return true if any symbols are unknown or gaps (a negative value)
	 */
	protected static boolean containsNonAlphabetSymbol(byte[] symbols) {
		// An empty array returns false. A null array throws NullPointerException.
		for (int i = 0; i < symbols.length; i++) {
			if (symbols[i] < 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// start and end are the base part of every subclass hash; subclasses mix in their own
		// fields.
		result = prime * result + end;
		result = prime * result + start;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so alterations of different types never compare equal even over
		// the same range.
		if (getClass() != obj.getClass())
			return false;
		SequenceAlteration other = (SequenceAlteration) obj;
		if (end != other.end)
			return false;
		if (start != other.start)
			return false;
		return true;
	}
	public abstract <R> R accept(SequenceAlterationVisitor<R> visitor);
}

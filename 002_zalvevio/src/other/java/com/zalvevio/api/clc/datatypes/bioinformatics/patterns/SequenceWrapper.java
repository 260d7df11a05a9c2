/*
 * Records one pattern hit on a sequence: a position range, a score between 0 and 1, the strand,
 * the matched text, and the id and name of the sequence it came from. The scoring constructor
 * reads the symbols for the range from the sequence, reverse-complements them for a reverse hit
 * and stores them as text, so the wrapper keeps no reference to the sequence itself. For
 * persistence, writeReplace copies the position, score, strand, text and sequence fields into a
 * SequenceWrapperValue, and restoreState copies them back; description and name are not part of
 * that copy. Equality and hashing cover all nine fields.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.SequenceWrapperValue;

import java.io.ObjectStreamException;

public class SequenceWrapper implements Replaceable {

	// TODO Danger Danger: Do not alter the field structure
	// without also altering the SequenceWrapperValue
	private int startPos;

	private int endPos;

	private double accuracy;
	/**
	 * Defaults to false, so a wrapper built with the no-argument constructor reports a
	 * forward-strand hit.
	 */
	private boolean isReverse = false;
	/**
	 * Symbols of the matched range rendered as text in the sequence's alphabet, built after the
	 * reverse-complement step when isReverse is true.
	 */
	private String matchString;
	/**
	 * Copied from the sequence at construction, so later changes to the sequence are not seen
	 * here.
	 */
	private String sequenceId;
	private String sequenceName;

	/**
	 * Set only through setDescription and not carried by writeReplace, so it is null after
	 * restoreState on a new instance.
	 */
	private String description;

	private String name;

	/**
	 * Leaves every field at its Java default (0, 0.0, null; isReverse false) until restoreState or
	 * the setters fill them.
	 */
	public SequenceWrapper() {

	}

	public SequenceWrapper(final double score, final int startPos, final int endPos, final Sequence fullSequence, final boolean isReverse) {

		// Written as a negated range test so that NaN also fails, since every comparison with NaN
		// is false: a score of NaN or 1.5 throws, while 0.0 and 1.0 pass.
		if (!(0 <= score && score <= 1.0d)) {
			throw new IllegalArgumentException("Must have 0.0d <= accuray <= 1.0d");
		}

		this.accuracy = score;
		this.startPos = startPos;
		this.endPos = endPos;
		this.isReverse = isReverse;

		// Reads the symbols of the hit's range from the full sequence; the stored positions are
		// the ones passed in, whatever the strand.
		final byte[] symbols = fullSequence.getSymbols(startPos, endPos);

		try {
			// For a reverse hit, the array is passed to reverseComplement with the sequence's
			// alphabet before conversion, so matchString is built from the array as that call
			// leaves it.
			if (isReverse) {
				AlphabetTools.reverseComplement(symbols, fullSequence.getAlphabet());
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		matchString = AlphabetTools.convertToString(symbols, fullSequence.getAlphabet());

		sequenceName = fullSequence.getName();
		sequenceId = fullSequence.getId();

		return;
	}

	/**
	 * @return the startPos
	 */
	public int getStartPosition() {
		return startPos;
	}

	/**
	 * @return the endPos
	 */
	public int getEndPosition() {
		return endPos;
	}

	/**
	 * @return the accuracy
	 */
	public double getAccuracy() {
		return accuracy;
	}

	/**
	 * Return the string of characters that matches the pattern
	 * 
	 * @return The matchString
	 */
	public String getMatchString() {
		return matchString;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	/**
	 * Return true if the pattern was matched on the reverse complement of the sequence, false if not
	 */
	public boolean isReverse() {
		return isReverse;
	}

	/**
	 * Changes only the flag; matchString is not recomputed, so it keeps the orientation chosen in
	 * the constructor.
	 */
	public void setReverse(final boolean isReverse) {
		this.isReverse = isReverse;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	// REPLACEABLE
	public Object writeReplace() throws ObjectStreamException {

		// Copies seven fields in the layout SequenceWrapperValue defines; description and name are
		// left out, so they do not survive this round trip.
		final SequenceWrapperValue val = new SequenceWrapperValue();

		val.startPos = startPos;
		val.endPos = endPos;
		val.accuracy = accuracy;
		val.matchString = matchString;
		val.sequenceId = sequenceId;
		val.sequenceName = sequenceName;
		val.isReverse = isReverse;
		return val;

	}

	@Override
	public void restoreState(final Object value) throws ObjectStreamException {
		// Casts without a check, so a value of any other type throws ClassCastException;
		// description and name keep their current values.
		final SequenceWrapperValue val = (SequenceWrapperValue) value;
		isReverse = val.isReverse;
		accuracy = val.accuracy;
		startPos = val.startPos;
		endPos = val.endPos;
		matchString = val.matchString;
		sequenceId = val.sequenceId;
		sequenceName = val.sequenceName;
	}

	@Override
	public String toString() {
		return "SequenceWrapper [startPos=" + startPos + ", endPos=" + endPos + ", accuracy=" + accuracy + ", isReverse=" + isReverse + ", matchString=" + matchString
				+ ", sequenceId=" + sequenceId + ", sequenceName=" + sequenceName + ", description=" + description + ", name=" + name + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(accuracy);
		// Folds the 64 bits of the double into an int by XOR of its high and low halves, the same
		// way Double.hashCode does.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		try {
			result = prime * result + ((description == null) ? 0 : description.hashCode());
		} catch (final IllegalArgumentException e) {
			throw e;
		}
		result = prime * result + endPos;

		try {
			// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
			result = prime * result + (isReverse ? 1231 : 1237);
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			result = prime * result + ((matchString == null) ? 0 : matchString.hashCode());
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			result = prime * result + ((name == null) ? 0 : name.hashCode());
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			result = prime * result + ((sequenceId == null) ? 0 : sequenceId.hashCode());
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			result = prime * result + ((sequenceName == null) ? 0 : sequenceName.hashCode());
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		// Fields enter in the same order that equals checks them; a field added to equals must
		// also be mixed in here so that equal objects keep equal hashes.
		result = prime * result + startPos;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		try {
			if (this == obj) {
				return true;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (obj == null) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			// Compares exact classes, so a subclass instance is never equal to a plain
			// SequenceWrapper, even with identical fields.
			if (getClass() != obj.getClass()) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}
		final SequenceWrapper other = (SequenceWrapper) obj;

		try {
			// Compares bit patterns rather than using ==, so two NaN scores count as equal, while
			// 0.0 and -0.0 do not.
			if (Double.doubleToLongBits(accuracy) != Double.doubleToLongBits(other.accuracy)) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (description == null) {
				if (other.description != null) {
					return false;
				}
			} else if (!description.equals(other.description)) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (endPos != other.endPos) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (isReverse != other.isReverse) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (matchString == null) {
				if (other.matchString != null) {
					return false;
				}
			} else if (!matchString.equals(other.matchString)) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!name.equals(other.name)) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (sequenceId == null) {
				if (other.sequenceId != null) {
					return false;
				}
			} else if (!sequenceId.equals(other.sequenceId)) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (sequenceName == null) {
				if (other.sequenceName != null) {
					return false;
				}
			} else if (!sequenceName.equals(other.sequenceName)) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		try {
			if (startPos != other.startPos) {
				return false;
			}
		} catch (final IllegalArgumentException e) {
			throw e;
		}

		return true;
	}

}

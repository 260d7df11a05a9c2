/*
 * Holds one pattern-search hit: the matched span's start and end, the accuracy of the match, the
 * strand, and the matched residues as text, plus the source sequence's id and name. The
 * constructor copies everything it needs out of the Sequence and keeps no field referring to it.
 * For persistence, writeReplace copies the core fields into a SequenceWrapperValue and
 * restoreState copies them back. Description and name are not carried across, yet equals, hashCode
 * and toString include every field.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.patterns;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.searchforpatterns.SequenceWrapperValue;

import java.io.ObjectStreamException;

public class SequenceWrapper implements Replaceable {
	private int startPos;
	private int endPos;
	/**
	 * Fraction of matching positions; the checking constructor keeps it within 0.0 to 1.0, and
	 * PatternSearchTableModel treats 0 as not yet computed.
	 */
	private double accuracy;
	private boolean isReverse = false;
	private String matchString;
	private String sequenceId;
	private String sequenceName;
	private String description;
	private String name;

	/**
	 * Leaves every field at its default until restoreState fills it in.
	 */
	public SequenceWrapper() {
	}

	public SequenceWrapper(double accuracy, int startPosition, int endPosition, Sequence sequence, boolean isReverse) {
		// Both bounds are inclusive, so 0.0 and 1.0 are accepted, while 1.2 or -0.1 throws before
		// any field is set.
		if (0.0d <= accuracy && accuracy <= 1.0) {
			this.accuracy = accuracy;
		} else {
			throw new IllegalArgumentException("Must have 0.0d <= accuray <= 1.0d");
		}
		this.startPos = startPosition;
		this.endPos = endPosition;
		this.isReverse = isReverse;
		// The residues are copied out here, so later edits to the sequence do not change
		// matchString.
		byte[] symbols = sequence.getSymbols(startPosition, endPosition);
		// For reverse hits the copied residues are reverse-complemented with the sequence's own
		// alphabet before conversion, so matchString reads along the reverse strand.
		if (isReverse) {
			AlphabetTools.reverseComplement(symbols, sequence.getAlphabet());
		}

		matchString = AlphabetTools.convertToString(symbols, sequence.getAlphabet());
		sequenceName = sequence.getName();
		sequenceId = sequence.getId();
	}

	public int getStartPosition() {
		return startPos;
	}

	public int getEndPosition() {
		return endPos;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public String getMatchString() {
		return matchString;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public String getSequenceName() {
		return sequenceName;
	}
	public boolean isReverse() {
		return isReverse;
	}

	/**
	 * Changes only the flag; matchString keeps whatever orientation it was built with.
	 */
	public void setReverse(boolean isReverse) {
		this.isReverse = isReverse;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Serialization hook; description and name are left out, so they come back null after
	 * restoreState.
	 */
	public Object writeReplace() throws ObjectStreamException {
		SequenceWrapperValue vals = new SequenceWrapperValue();
		vals.startPos = startPos;
		vals.endPos = endPos;
		vals.accuracy = accuracy;
		vals.matchString = matchString;
		vals.sequenceId = sequenceId;
		vals.sequenceName = sequenceName;
		vals.isReverse = isReverse;

		return vals;
	}

	/**
	 * The argument must be a SequenceWrapperValue, otherwise the cast throws ClassCastException.
	 */
	public void restoreState(Object arg0) throws ObjectStreamException {
		SequenceWrapperValue vals = (SequenceWrapperValue) arg0;
		isReverse = vals.isReverse;
		accuracy = vals.accuracy;
		startPos = vals.startPos;
		endPos = vals.endPos;
		matchString = vals.matchString;
		sequenceId = vals.sequenceId;
		sequenceName = vals.sequenceName;
	}

	@Override
	public String toString() {
		return "SequenceWrapper [startPos=" + startPos + ", endPos=" + endPos + ", accuracy=" + accuracy
				+ ", isReverse=" + isReverse + ", matchString=" + matchString + ", sequenceId=" + sequenceId
				+ ", sequenceName=" + sequenceName + ", description=" + description + ", name=" + name + "]";
	}

	/**
	 * Uses the same fields as equals so equal wrappers hash alike; 1231 and 1237 are the values
	 * Boolean.hashCode uses for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(accuracy);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + endPos;
		result = prime * result + (isReverse ? 1231 : 1237);
		result = prime * result + ((matchString == null) ? 0 : matchString.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((sequenceId == null) ? 0 : sequenceId.hashCode());
		result = prime * result + ((sequenceName == null) ? 0 : sequenceName.hashCode());
		result = prime * result + startPos;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SequenceWrapper other = (SequenceWrapper) obj;
		// Compares the bit patterns rather than using ==, which keeps equals consistent with
		// hashCode for NaN and for 0.0 versus -0.0.
		if (Double.doubleToLongBits(accuracy) != Double.doubleToLongBits(other.accuracy))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (endPos != other.endPos)
			return false;
		if (isReverse != other.isReverse)
			return false;
		if (matchString == null) {
			if (other.matchString != null)
				return false;
		} else if (!matchString.equals(other.matchString))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (sequenceId == null) {
			if (other.sequenceId != null)
				return false;
		} else if (!sequenceId.equals(other.sequenceId))
			return false;
		if (sequenceName == null) {
			if (other.sequenceName != null)
				return false;
		} else if (!sequenceName.equals(other.sequenceName))
			return false;
		if (startPos != other.startPos)
			return false;
		return true;
	}
}

package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidSequenceAlterationValue;

import java.util.List;

/**
 * A change of a protein sequence, from start (inclusive) to end (exclusive), zero-based, in amino
 * acid positions.
 */
public abstract class AminoAcidSequenceAlteration {

	private int start;
	private int end;

	protected AminoAcidSequenceAlteration(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * For deserialization; restoreStateInner sets the fields.
	 */
	protected AminoAcidSequenceAlteration() {
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * Where the changed amino acids come from in the nucleotide sequence.
	 */
	public abstract List<NucleotideMappingInfo> getMappingInfo();

	public abstract <R> R accept(AminoAcidSequenceAlterationVisitor<R> visitor);

	protected final void writeReplaceInner(AminoAcidSequenceAlterationValue value) {
		value.start = start;
		value.end = end;
	}

	protected final void restoreStateInner(AminoAcidSequenceAlterationValue value) {
		this.start = value.start;
		this.end = value.end;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + start;
		result = prime * result + end;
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
		AminoAcidSequenceAlteration other = (AminoAcidSequenceAlteration) obj;
		return start == other.start && end == other.end;
	}
}

/*
 * Holds one structure search hit: the matched PDB entry, plus the name and residues of the query
 * sequence it was found for. Results sort by the match's accession, and toString shows only that
 * accession, so a table cell holding a result displays the accession. Serialization goes through a
 * separate value object: writeReplace copies the three fields out and restoreState copies them
 * back.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public class FindStructureResult implements Replaceable, Comparable<FindStructureResult>
{
	private static final long serialVersionUID = 1L;

	private PdbMatch pdbMatch;
	private String sequenceName;
	private String sequence;

	public FindStructureResult()
	{
	}

	public FindStructureResult(final PdbMatch pdbMatch, final String sequenceName, final String sequence)
	{
		this.pdbMatch = pdbMatch;
		this.sequenceName = sequenceName;
		this.sequence = sequence;
	}

	public PdbMatch getPdbMatch()
	{
		return pdbMatch;
	}

	public String getSequence()
	{
		return sequence;
	}

	public String getSequenceName()
	{
		return sequenceName;
	}

	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		final FindStructureResultValue value = (FindStructureResultValue)state;
		pdbMatch = (PdbMatch)value.pdbMatch;
		sequenceName = value.sequenceName;
		sequence = value.sequence;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final FindStructureResultValue value = new FindStructureResultValue();
		value.pdbMatch = pdbMatch;
		value.sequenceName = sequenceName;
		value.sequence = sequence;

		return value;
	}

	@Override
	public int compareTo(final FindStructureResult other)
	{
		// Two results with the same accession compare as equal, whatever their chain or sequence.
		return pdbMatch.compareTo(other.getPdbMatch());
	}

	@Override
	public String toString()
	{
		return getPdbMatch().getAccession();
	}

}

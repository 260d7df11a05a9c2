/*
 * One structure-search hit: a PdbMatch plus the name and residues of the query sequence.
 * writeReplace copies the three fields into a FindStructureResultValue for serialization, and
 * restoreState copies them back, casting the match to PdbMatch. Results sort by the accession of
 * their match.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public class FindStructureResult implements Replaceable, Comparable<FindStructureResult> {

  private static final long serialVersionUID = 1L;

  private PdbMatch pdbMatch;
  private String sequenceName;
  private String sequence;

  public FindStructureResult() {
	//Replaceable needs a default constructor.
  }

  public FindStructureResult(PdbMatch pdbMatch, String sequenceName, String sequence) {
	this.pdbMatch = pdbMatch;
	this.sequenceName = sequenceName;
	this.sequence = sequence;
  }

  public PdbMatch getPdbMatch() {
    return pdbMatch;
  }

  public String getSequence() {
	return sequence;
  }

  public String getSequenceName() {
	  return sequenceName;
  }

  @Override
  public void restoreState(Object state) throws ObjectStreamException {
	FindStructureResultValue value = (FindStructureResultValue)state;
	pdbMatch = (PdbMatch)value.pdbMatch;
	sequenceName = value.sequenceName;
	sequence = value.sequence;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
	FindStructureResultValue value = new FindStructureResultValue();
	value.pdbMatch = pdbMatch;
	value.sequenceName = sequenceName;
	value.sequence = sequence;
	return value;
  }

  @Override
  public int compareTo(FindStructureResult other) {
	// Delegates to PdbMatch.compareTo, so the order is plain string order of accessions; for
	// example, "1abc" sorts before "2abc".
	return pdbMatch.compareTo(other.getPdbMatch());

  }

  public String toString() {
	// Shows only the accession, so two results with the same match print identically.
	return getPdbMatch().getAccession();
  }

}

/*
 * Holds one gene's structure match with its variant, sequence and a summary text that callers can
 * extend. The four-argument constructor leaves the match null, so it is set afterwards through
 * setPdbMatch. writeReplace and restoreState move all five fields to and from a GenePdbMatchValue,
 * and the two Object fields are cast back on restore.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public final class GenePdbMatch implements Replaceable {

  private static final long serialVersionUID = 1L;
  private PdbMatch pdbMatch;
  private String summary;
  private String geneName;
  private String sequence;
  private AminoAcidVariant aminoAcidVariant;

  public GenePdbMatch() {
	//Replaceable
  }

  public GenePdbMatch(String geneName, String summary, String sequence, AminoAcidVariant aminoAcidVariant) {
	this.geneName = geneName;
	this.summary = summary;
	this.sequence = sequence;
	this.aminoAcidVariant = aminoAcidVariant;
  }

  public AminoAcidVariant getAminoAcidVariant() {
	return aminoAcidVariant;
  }

  public String getGeneName() {
	return geneName;
  }

  public String getSequence() {
	return sequence;
  }

  public PdbMatch getPdbMatch() {
	return pdbMatch;
  }

  public void setPdbMatch(PdbMatch pdbMatch) {
	// Replaces any earlier match; the one set last is what writeReplace copies.
	this.pdbMatch = pdbMatch;
  }

  public void addToSummary(String toAdd) {
	// Appends by string concatenation; for example, summary "A" plus "; B" gives "A; B".
	summary += toAdd;
  }

  public String getSummary() {
	return summary;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
	GenePdbMatchValue value = new GenePdbMatchValue();
	value.pdbMatch = pdbMatch;
	value.summary = summary;
	value.geneName = geneName;
	value.sequence = sequence;
	value.aminoAcidVariant = aminoAcidVariant;
	return value;
  }

  @Override
  public void restoreState(Object state) throws ObjectStreamException {
	GenePdbMatchValue value = (GenePdbMatchValue)state;
	pdbMatch = (PdbMatch)value.pdbMatch;
	summary = value.summary;
	geneName = value.geneName;
	sequence = value.sequence;
	aminoAcidVariant = (AminoAcidVariant)value.aminoAcidVariant;
  }

}

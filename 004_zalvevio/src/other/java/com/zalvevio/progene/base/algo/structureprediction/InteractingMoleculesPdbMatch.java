/*
 * One template hit for a gene with an interacting molecule. It holds the PdbMatch, the variant,
 * the query gene and sequence, the e-value, descriptive strings for the template, and the molecule
 * name and identifiers. Every field comes from the full constructor and is only read afterwards.
 * writeReplace copies every field except templateQuality into an
 * InteractingMoleculesPdbMatchValue, and restoreState copies them back, so the value class and
 * these two methods must list the same fields.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public final class InteractingMoleculesPdbMatch implements Replaceable {

  private static final long serialVersionUID = 1L;
  private PdbMatch pdbMatch;
  private AminoAcidVariant aminoAcidVariant;
  private String geneName;
  private String sequence;
  private double eValue;
  private String description;
  private String organism;
  private String hetId;
  private String moleculeName;
  private String drugBankIds;

  /**
   * Transient and absent from the value class; an instance rebuilt through restoreState keeps the
   * 0.0 it got from the no-argument constructor.
   */
  private transient double templateQuality;

  public InteractingMoleculesPdbMatch() {
	//Replaceable
  }

  public InteractingMoleculesPdbMatch(String geneName, String sequence, PdbMatch pdbMatch, double eValue,
                                      String description, String organism, String hetId,
                                      AminoAcidVariant aminoAcidVariant,
                                      double templateQuality, String moleculeName, String drugBankIds) {
	this.geneName = geneName;
	this.sequence = sequence;
	this.pdbMatch = pdbMatch;
	this.eValue = eValue;
	this.description = description;
	this.organism = organism;
	this.hetId = hetId;
	this.aminoAcidVariant = aminoAcidVariant;
	this.templateQuality = templateQuality;
	this.moleculeName = moleculeName;
	this.drugBankIds = drugBankIds;
  }

  public String getGeneName() {
	return geneName;
  }

  public String getSequence() {
	return sequence;
  }

  public double getEvalue() {
	return eValue;
  }

  public String getOrganism() {
	return organism;
  }

  public String getDescription() {
	return description;
  }

  public String getHetId() {
	return hetId;
  }

  public AminoAcidVariant getAminoAcidVariant() {
	return aminoAcidVariant;
  }

  public PdbMatch getPdbMatch() {
	return pdbMatch;
  }

  public String getMoleculeName() {
	return moleculeName;
  }

  public String getDrugBankIds() {
	return drugBankIds;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
	InteractingMoleculesPdbMatchValue value = new InteractingMoleculesPdbMatchValue();
	value.pdbMatch = pdbMatch;
	value.geneName = geneName;
	value.sequence = sequence;
	// This class's own eValue is copied into the value, while the eValue inside PdbMatch is
	// transient; this copy is the one that survives serialization.
	value.eValue = eValue;
	value.description = description;
	value.organism = organism;
	value.hetId = hetId;
	value.aminoAcidVariant = aminoAcidVariant;
	value.moleculeName = moleculeName;
	value.drugBankIds = drugBankIds;
	return value;
  }

  @Override
  public void restoreState(Object state) throws ObjectStreamException {
	InteractingMoleculesPdbMatchValue value = (InteractingMoleculesPdbMatchValue)state;
	// The cast fails with ClassCastException unless the packed object was a PdbMatch.
	pdbMatch = (PdbMatch)value.pdbMatch;
	geneName = value.geneName;
	sequence = value.sequence;
	eValue = value.eValue;
	description = value.description;
	organism = value.organism;
	hetId = value.hetId;
	aminoAcidVariant = (AminoAcidVariant)value.aminoAcidVariant;
	moleculeName = value.moleculeName;
	drugBankIds = value.drugBankIds;
  }

  /**
   * Package-private accessor for the transient quality; only the instance built by the full
   * constructor holds the real value.
   */
  double getTemplateQuality() {
	return templateQuality;
  }

}

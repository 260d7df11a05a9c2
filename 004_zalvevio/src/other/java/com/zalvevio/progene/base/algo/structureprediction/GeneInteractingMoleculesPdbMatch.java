/*
 * Groups the interacting-molecule matches found for one gene and amino acid variant, together with
 * a summary text. Matches are added one at a time through addInteractingMoleculePdbMatch. The
 * getter hands out the list field itself rather than a copy. For serialization, writeReplace turns
 * the list into an Object array inside a GeneInteractingMoleculesPdbMatchValue, and restoreState
 * rebuilds the list from that array.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.data.Replaceable;
import com.zalvevio.datatypes.bioinformatics.gis.track.VariantTrackTableModel;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeneInteractingMoleculesPdbMatch implements VariantTrackTableModel.SecondaryDataMarker, Replaceable {

  private static final long serialVersionUID = 1L;
  private List<InteractingMoleculesPdbMatch> pdbMatches;
  private String geneName;
  private AminoAcidVariant aminoAcidVariant;
  private String summary;

  public GeneInteractingMoleculesPdbMatch() {
	// Starts with an empty list, so adds work on an instance built by the no-argument constructor.
	pdbMatches = new ArrayList<>();
  }

  public GeneInteractingMoleculesPdbMatch(String geneName, AminoAcidVariant aminoAcidVariant, String summary) {
	pdbMatches = new ArrayList<>();
	this.geneName = geneName;
	this.aminoAcidVariant = aminoAcidVariant;
	this.summary = summary;
  }

  public void addInteractingMoleculePdbMatch(InteractingMoleculesPdbMatch pdbMatch) {
	pdbMatches.add(pdbMatch);
  }

  public String getGeneName() {
	return geneName;
  }

  public String getSummary() {
	return summary;
  }

  public void setSummary(String newSummary) {
	summary = newSummary;
  }

  public AminoAcidVariant getAminoAcidVariant() {
	return aminoAcidVariant;
  }

  public List<InteractingMoleculesPdbMatch> getInteractingMoleculePdbMatches() {
    return pdbMatches;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
	GeneInteractingMoleculesPdbMatchValue value = new GeneInteractingMoleculesPdbMatchValue();
	// Sizing the array to the list yields exactly its elements; an empty list packs as a
	// zero-length array.
	value.interactingMoleculesPdbMatchesList = pdbMatches.toArray(new Object[pdbMatches.size()]);
	value.geneName = geneName;
	value.aminoAcidVariant = aminoAcidVariant;
	value.summary = summary;
	return value;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void restoreState(Object state) throws ObjectStreamException {
	GeneInteractingMoleculesPdbMatchValue value = (GeneInteractingMoleculesPdbMatchValue)state;
	// A null array restores as a fresh empty list, so the getter does not hand out null after a
	// restore.
	if (value.interactingMoleculesPdbMatchesList != null) {
	  // Arrays.asList wraps the unpacked array as a list view, and the double cast reinterprets
	  // the Object elements as matches without checking each one.
	  pdbMatches = (List<InteractingMoleculesPdbMatch>)(List<?>)Arrays.asList(value.interactingMoleculesPdbMatchesList);
	} else {
	  pdbMatches = new ArrayList<>();
	}
	geneName = value.geneName;
	aminoAcidVariant = (AminoAcidVariant)value.aminoAcidVariant;
	summary = value.summary;
  }

}

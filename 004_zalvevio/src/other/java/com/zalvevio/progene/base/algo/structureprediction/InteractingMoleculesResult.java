/*
 * Collects per-gene interacting-molecule matches for one result and renders them as a single
 * display line. Genes are added with addGenePdbMatch and looked up by name, and toString and
 * getDisplayString join each gene's summary. The list travels through serialization as an Object
 * array in an InteractingMoleculesResultValue.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.Replaceable;
import com.zalvevio.datatypes.bioinformatics.gis.track.VariantTrackTableModel;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InteractingMoleculesResult implements VariantTrackTableModel.SecondaryDataMarker, Replaceable {

  private static final long serialVersionUID = 1L;

  private List<GeneInteractingMoleculesPdbMatch> genePdbMatchesList;

  public InteractingMoleculesResult() {
	// Starts empty, so addGenePdbMatch works on a newly constructed instance.
	genePdbMatchesList = new ArrayList<GeneInteractingMoleculesPdbMatch>();
  }

  public void addGenePdbMatch(GeneInteractingMoleculesPdbMatch geneMatch) {
	genePdbMatchesList.add(geneMatch);
  }

  public String toString() {
	return getDisplayString();
  }

  public GeneInteractingMoleculesPdbMatch getGenePdbMatches(String geneName) {
	// Linear scan that returns the first gene whose name equals the argument, or null when none
	// does; later entries with the same name are never returned.
	for (GeneInteractingMoleculesPdbMatch geneMatches : genePdbMatchesList) {
	  if (geneMatches.getGeneName().equals(geneName)) {
		return geneMatches;
	  }
	}
	return null;
  }

  public String getDisplayString() {
	// An empty list means no gene was attached, and it is shown as the fixed text for positions
	// outside coding regions.
	if (genePdbMatchesList == null || genePdbMatchesList.isEmpty()) {
      return "Outside CDS regions";
	} else {
	  boolean first = true;
	  StringBuilder builder = new StringBuilder();
	  for (GeneInteractingMoleculesPdbMatch geneMatches : genePdbMatchesList) {
		// The bullet separator goes before every summary but the first; for example, summaries "A"
		// and "B" give "A • B".
		if (!first) {
		  builder.append(" \u2022 ");
		}
		first = false;
		builder.append(geneMatches.getSummary());
	  }
	  return builder.toString();
	}
  }

  public List<GeneInteractingMoleculesPdbMatch> getGenePdbMatches() {
	return genePdbMatchesList;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
	InteractingMoleculesResultValue value = new InteractingMoleculesResultValue();
	value.genePdbMatchesList = genePdbMatchesList.toArray(new Object[genePdbMatchesList.size()]);
	return value;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void restoreState(Object state) throws ObjectStreamException {
	InteractingMoleculesResultValue value = (InteractingMoleculesResultValue)state;
	if (value.genePdbMatchesList != null) {
	  // A null array restores as an empty list; otherwise the array is wrapped as a list view and
	  // its elements are cast unchecked to gene matches.
	  genePdbMatchesList = (List<GeneInteractingMoleculesPdbMatch>)(List<?>)Arrays.asList(value.genePdbMatchesList);
	} else {
	  genePdbMatchesList = new ArrayList<GeneInteractingMoleculesPdbMatch>();
	}
  }

}

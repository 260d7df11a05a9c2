package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.datatypes.bioinformatics.gis.track.VariantTrackTableModel;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains a list of PDB matches for a list of genes - each entry represents a gene, and its
 * corresponding PdbMatch.
 * 
 * A replacement value object is used when this object is serialized.
 */
public class StructureBlastResult implements VariantTrackTableModel.SecondaryDataMarker, Replaceable {

	/** Display text used when there are no gene matches */
	public static final String OUTSIDE_CDS_REGIONS = "Outside CDS regions";

	/**
	 * Only the value object from writeReplace is serialized, so this UID does not describe the
	 * stream content.
	 */
	private static final long serialVersionUID = 1L;

	/** List of GenePdbMatch objects */
	private List<GenePdbMatch> genePdbMatchesList = new ArrayList<>();

	/**
	 * Add a single GenePdbMatch to the list
	 * 
	 * @param newGenePdbMatch
	 *            new GenePdbMatch to add
	 */
	public void addGenePdbMatch(final GenePdbMatch newGenePdbMatch) {
		genePdbMatchesList.add(newGenePdbMatch);
	}

	@Override
	public String toString() {
		return getDisplayString();
	}

	/**
	 * Returns GenePdbMatch object for a given gene.
	 */
	public GenePdbMatch getGenePdbMatches(final String geneName) {
		for (GenePdbMatch genePdbMatch : genePdbMatchesList) {
			// Returns the first entry whose gene name equals the argument, so duplicates after it
			// are never returned; null when nothing matches.
			if (genePdbMatch.getGeneName().equals(geneName)) {
				return genePdbMatch;
			}
		}
		return null;
	}

	/** Returns a String suitable for display in the table. */
	public String getDisplayString() {
		StringBuilder sb = new StringBuilder();
		// An empty list shows OUTSIDE_CDS_REGIONS instead of an empty cell.
		if (getGenePdbMatches() == null || getGenePdbMatches().isEmpty()) {
			sb.append(OUTSIDE_CDS_REGIONS);
		} else {
			boolean first = true;
			for (GenePdbMatch match : getGenePdbMatches()) {
				if (!first) {
					// The separator goes before every entry except the first, so there is no
					// leading or trailing bullet.
					sb.append(" \u2022 ");
				}
				first = false;
				if (match.getPdbMatch() != null) {
					/* Display as gene name plus variant label */
					final String aminoAcidVariantString = AminoAcidVariantTools.toUserString(match.getAminoAcidVariant());
					sb.append(String.format("%s %s", match.getGeneName(), aminoAcidVariantString));
				} else {
					/* Display as gene name plus summary in parentheses */
					sb.append(String.format("%s (%s)", match.getGeneName(), match.getSummary()));
				}
			}
		}
		return sb.toString();
	}

	/** Returns list of GenePdbMatch objects. */
	public List<GenePdbMatch> getGenePdbMatches() {
		return genePdbMatchesList;
	}

	/**
	 * Replaces this object by a StructureBlastResultValue for serialization.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		StructureBlastResultValue value = new StructureBlastResultValue();
		// Copied into a plain Object array so the value object can pack it with
		// SerializationTools.
		value.genePdbMatchesList = genePdbMatchesList.toArray(new Object[genePdbMatchesList.size()]);
		return value;
	}

	/**
	 * Restores this object from a given object.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void restoreState(final Object initializationValue) throws ObjectStreamException {
		final StructureBlastResultValue value = (StructureBlastResultValue) initializationValue;
		if (value.genePdbMatchesList != null) {
			// The restored list is a fixed-size view over the array, so adding to it throws
			// UnsupportedOperationException.
			genePdbMatchesList = (List<GenePdbMatch>) (List<?>) Arrays.asList(value.genePdbMatchesList);
		} else {
			// A null array restores as an empty list, which displays as OUTSIDE_CDS_REGIONS.
			genePdbMatchesList = new ArrayList<GenePdbMatch>();
		}
	}
}

package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;

/** Describes a <i>single</i> variant on a protein sequence */
public interface AminoAcidVariant extends Annotatable {

	/**
	 * The change this variant makes to the protein named by getProteinId.
	 */
	AminoAcidSequenceAlteration getSequenceAlteration();

	String getProteinId();

}

package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

/**
 * Builder for an amino acid tracklet made of amino acid sequences.
 */
public interface AminoAcidTrackletBuilder extends Cleanupable {

	/**
	 * Add an amino acid sequence to the tracklet of this builder.
	 *
	 * @param aminoAcidSequence the amino acid sequence to add.
	 */
	void add(AminoAcidSequence aminoAcidSequence);

	/**
	 * Return a newly created amino acid sequence from the supplied parameters.
	 *
	 * @param name name of the new sequence
	 * @param protein amino acid codes of the new sequence.
	 * @param region region of the new sequence
	 * @param variants amino acid variants of the new sequence
	 *
	 * @return the newly created amino acid sequence.
	 */
	AminoAcidSequence createAminoAcidSequence(String name, byte[] protein, Region region, List<AminoAcidVariant> variants);

	/**
	 * Finish building and return the completed tracklet.
	 *
	 * @return the completed tracklet.
	 */
	AminoAcidTracklet finish();
}

/*
 * Builds amino acid tracks for a genome. The builder starts from a new AminoAcidTrackImpl and,
 * when finished, passes the amino acid track type to the base builder.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Implementation of AminoAcidTrackBuilder supporting
 * only {@link AminoAcidTrackImpl} as the track type.
 *
 */
public class AminoAcidTrackBuilderImpl extends AbstractTrackBuilder<AminoAcidSequence, AminoAcidTrack, AminoAcidTracklet> implements AminoAcidTrackBuilder {
	
	protected AminoAcidTrackBuilderImpl(String sourceName, Genome genome) {
		// The constructor is protected, so it can only be called from this package or a subclass.
		super(sourceName, new AminoAcidTrackImpl(genome));
	}

	@Override
	public AminoAcidTrack finish() {
		// The cast to the raw TrackType lets the singleton amino acid type go to the base
		// builder's generic finish method.
		return super.finish((TrackType) AminoAcidTrackType.INSTANCE);
	}
}

/*
 * Builds an amino acid track by passing a new AminoAcidTrackImpl for the genome to the base
 * builder and finishing it with AminoAcidTrackType.INSTANCE.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AminoAcidTracklet;

public class AminoAcidTrackBuilderImpl extends AbstractTrackBuilder<AminoAcidSequence, AminoAcidTrack, AminoAcidTracklet>
        implements AminoAcidTrackBuilder {

    protected AminoAcidTrackBuilderImpl(final String name, final Genome genome) {
        // The track is created at construction, so it is tied to the genome given here.
        super(name, new AminoAcidTrackImpl(genome));
    }

    @Override
    public AminoAcidTrack finish() {
        // The type instance is passed to the base finish step along with the built track.
        return super.finish(AminoAcidTrackType.INSTANCE);
    }
}

/*
 * Track of amino-acid sequences whose tracklets are typed as AminoAcidTracklet.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

import java.util.ArrayList;
import java.util.List;

@InsertionSource(InsertionSource.Inclusion.OPTIONAL)
public interface AminoAcidTrack extends Track<AminoAcidSequence> {
    public static final String FEATURE_TYPE = "Amino acid";

    @Override
    AminoAcidTracklet getTracklet(Chromosome chromosome);

    @Override
    default List<AminoAcidTracklet> getTracklets() {
        List<AminoAcidTracklet> tracklets = new ArrayList<>();
        for (Chromosome chromosome : getGenome()) {
            tracklets.add(getTracklet(chromosome));
        }
        return tracklets;
    }
}

/*
 * Builds a variant track by giving the base builder a new VariantTrackImpl for the genome. Both
 * finish methods pass VariantTrackType.INSTANCE to the base finish and cast the result back to
 * VariantTrack.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public class VariantTrackBuilderImpl
    extends AbstractTrackBuilder<Variant,VariantTrack,VariantTracklet>
    implements VariantTrackBuilder {
    
    /**
     * The one name given is passed to the base builder together with an empty track for the
     * genome.
     */
    VariantTrackBuilderImpl(String nameOfTrackAndTracklet, Genome genome) {
        super(nameOfTrackAndTracklet,new VariantTrackImpl(genome));
    }

    public VariantTrack finish() {
        return (VariantTrack) super.finish((TrackType) VariantTrackType.INSTANCE);
    }

    /**
     * Same as finish(), except that the tracklet name is given separately here.
     */
    public VariantTrack finish(String nameOfTracklet) {
        return (VariantTrack) super.finish((TrackType) VariantTrackType.INSTANCE,nameOfTracklet);
    }

}

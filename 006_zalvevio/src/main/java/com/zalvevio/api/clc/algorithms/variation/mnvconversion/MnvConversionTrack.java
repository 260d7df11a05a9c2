/*
 * Presents a VariantTrack as a track of converted variants, sharing the original's genome and name
 * and building each per-chromosome tracklet by wrapping the original's tracklet in an
 * MnvConversionTracklet together with this track.
 */
package com.zalvevio.api.clc.algorithms.variation.mnvconversion;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

/**
 * A Track of MNVs converted from a VariantTrack
 */
public class MnvConversionTrack extends AbstractTrack<Variant> implements VariantTrack {

    private static final long serialVersionUID = 1L;
    private final VariantTrack originalTrack;

    public MnvConversionTrack(final VariantTrack originalTrack) {
        // The variant track type is passed through a cast to the raw TrackType that the superclass
        // constructor takes.
        super(originalTrack.getGenome(), (TrackType) VariantTrackType.INSTANCE);
        this.originalTrack = originalTrack;
        setName(originalTrack.getName());
    }
    
    @Override
    public String getTypeName() {
        return "MNV Conversion Track";
    }
    
    @Override
    public String getClassKey() {
        return "MnvConversionTrack";
    }

    @Override
    public VariantTracklet getTracklet(Chromosome chromosome) {
        // A new tracklet is built on every call; nothing is cached between calls.
        return new MnvConversionTracklet(originalTrack.getTracklet(chromosome), this);
    }

    @Override
    public VariantTableModel getTableModel() {
        // No table view exists for this track; callers always get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Track<Variant> createObjectInner(Activity activity) throws InterruptedException {
        // The new track wraps the same original track object, not a copy of it.
        return new MnvConversionTrack(originalTrack);
    }
}

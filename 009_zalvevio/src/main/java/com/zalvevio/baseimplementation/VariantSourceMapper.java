/*
 * Maps each chromosome of a variant track to a cursor variant source, fetching the chromosome's
 * tracklet and opening its cursor at mapping time; the source then yields each variant as a list
 * of its own.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;

/**
 * Maps chromosome in a variant track to a chromosome variant source.
 *
 *
 */
final class VariantSourceMapper implements Mapper<Chromosome, ChromosomeVariantSource> {

    final VariantTrack track;

    VariantSourceMapper(VariantTrack track) {
        this.track = track;
    }

    @Override
    public ChromosomeVariantSource getMappingOf(Chromosome chr) {

        final VariantTracklet tracklet = track.getTracklet(chr);
        // One cursor is opened per mapped chromosome, and the returned source reuses it for every
        // iterator it creates.
        final TrackCursor cursor = tracklet.getCursor();

        return new CursorVariantSource(this, cursor, chr, tracklet);

    }

}

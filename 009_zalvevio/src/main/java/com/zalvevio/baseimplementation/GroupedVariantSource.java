/*
 * Turns each chromosome of a variant track into a chromosome variant source whose variant lists
 * come from a GroupedByTypeVariantOverlapIterator over that chromosome's tracklet cursor. The
 * tracklet and cursor are looked up once per mapping and captured by an anonymous source, which
 * also reports the chromosome name and the tracklet length.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.GroupedByTypeVariantOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.List;

/**
 * Maps chromosome to a grouped variant source
 *
 *
 */
final class GroupedVariantSource implements Mapper<Chromosome, ChromosomeVariantSource> {

    final VariantTrack track;

    GroupedVariantSource(VariantTrack track) {
        this.track = track;
    }

    @Override
    public ChromosomeVariantSource getMappingOf(final Chromosome chr) {
        final VariantTracklet tracklet = track.getTracklet(chr);
        // The cursor is created here, once per mapped chromosome, not per iteration, so every
        // iterator the returned source creates wraps the same cursor object.
        final TrackCursor cursor = tracklet.getCursor();

        return new ChromosomeVariantSource() {

            public Iterator<List<Variant>> getVariantLists() {
                return new GroupedByTypeVariantOverlapIterator(cursor);
            }

            public String getName() {
                return chr.getName();
            }

            public Integer getLength() {
                return tracklet.getLength();
            }
        };
    }
}

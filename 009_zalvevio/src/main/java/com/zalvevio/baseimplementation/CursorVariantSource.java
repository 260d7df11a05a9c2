/*
 * Bundles a chromosome, its variant tracklet and a cursor over that tracklet into a chromosome
 * variant source. The name comes from the chromosome, the length from the tracklet, and the
 * variant lists from a cursor iterator that reads this object's cursor field and yields one
 * variant per list.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.List;

/**
 * A chromosome variant source based on a tracklet cursor. Gives each
 * variant of the cursor in a list of its own.
 *
 *
 */
class CursorVariantSource implements ChromosomeVariantSource {

    final Chromosome chr;
    final VariantSourceMapper mapper;
    final TrackCursor cursor;
    final VariantTracklet tracklet;

    CursorVariantSource(VariantSourceMapper mapper, TrackCursor cursor, Chromosome chr, VariantTracklet tracklet) {
        this.mapper = mapper;
        this.cursor = cursor;
        this.chr = chr;
        this.tracklet = tracklet;
    }

    @Override
    public Iterator<List<Variant>> getVariantLists() {
        // Each call builds a new iterator, but all of them share the single cursor given at
        // construction, so a second iterator continues on that same cursor instead of getting one
        // of its own.
        return new CursorVariantIterator(this);
    }

    @Override
    public String getName() {
        return chr.getName();
    }

    @Override
    public Integer getLength() {
        return tracklet.getLength();
    }

}

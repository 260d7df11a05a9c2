/*
 * Adapts a variant track into an iterator of VariantWritable, one for each chromosome in the
 * track's genome order. The mapping for a chromosome fetches that chromosome's tracklet and opens
 * its cursor once, and the writable's variant iterator reads from that cursor. The grouped factory
 * yields lists built by GroupedByTypeVariantOverlapIterator. The plain factory wraps each variant
 * from the cursor in its own list. Both factories report the chromosome's name and take the length
 * from the tracklet.
 */
package com.zalvevio.baseimplementation.formats;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.GroupedByTypeVariantOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;
import java.util.List;

public class VariantWritables {
    public static Iterator<VariantWritable> createFromVariantTrackGroupByTypes(final VariantTrack track) {
        return IteratorTools.getMappedIterator(track.getGenome().iterator(),new Mapper<Chromosome, VariantWritable>() {
            @Override
            public VariantWritable getMappingOf(final Chromosome chromosome) {
                // The cursor is created once for each writable, not for each getVariantIterator
                // call.
                final VariantTracklet tracklet = track.getTracklet(chromosome);
                final TrackCursor<Variant> cursor = tracklet.getCursor();
                return new VariantWritable() {
                    @Override
                    public Iterator<List<Variant>> getVariantIterator() {
                        // Every call builds a new grouping iterator, but all of them share the one
                        // cursor. A second call therefore continues from where the first stopped
                        // instead of starting again.
                        return new GroupedByTypeVariantOverlapIterator(cursor);
                    }

                    @Override
                    public String getChromosomeName() {
                        return chromosome.getName();
                    }

                    @Override
                    public Integer getChromosomeLength() {
                        // The length comes from the tracklet, not from the Chromosome object.
                        return tracklet.getLength();
                    }
                };
            }
        });
    }

    public static Iterator<VariantWritable> createFromVariantTrack(final VariantTrack track) {
        return IteratorTools.getMappedIterator(track.getGenome().iterator(),new Mapper<Chromosome, VariantWritable>() {
            @Override
            public VariantWritable getMappingOf(final Chromosome chromosome) {
                final VariantTracklet tracklet = track.getTracklet(chromosome);
                // As in the grouped factory, this single cursor is shared by every iterator the
                // writable hands out, so the variants can be walked only once.
                final TrackCursor<Variant> cursor = tracklet.getCursor();
                return new VariantWritable() {
                    @Override
                    public Iterator<List<Variant>> getVariantIterator() {
                        // hasNext delegates directly to the cursor, so the iterator ends exactly
                        // when the cursor does.
                        return new Iterator<List<Variant>>() {
                            @Override
                            public boolean hasNext() {
                                return cursor.hasNext();
                            }

                            @Override
                            public List<Variant> next() {
                                // Each cursor step is wrapped with CreateList.of, so both
                                // factories expose the same List<Variant> shape to writers.
                                return CreateList.of(cursor.next().get());
                            }

                            @Override
                            public void remove() {
                                // Removal is not supported, so callers cannot delete variants
                                // through this iterator.
                                throw new UnsupportedOperationException();
                            }
                        };
                    }

                    @Override
                    public String getChromosomeName() {
                        return chromosome.getName();
                    }

                    @Override
                    public Integer getChromosomeLength() {
                        return tracklet.getLength();
                    }
                };
            }
        });
    }
}

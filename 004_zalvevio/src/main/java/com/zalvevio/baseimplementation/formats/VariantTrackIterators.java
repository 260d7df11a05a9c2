/*
 * Turns a variant track into per-chromosome ChromosomeVariantSource objects, of the kind
 * GvfWriter.write consumes. Both methods map the genome's chromosomes through IteratorTools. For
 * each chromosome they fetch its tracklet and one cursor, and build a source that reports the
 * chromosome's name and the tracklet's length. groupedVariants hands the cursor to
 * GroupedByTypeVariantOverlapIterator. singleVariants wraps each cursor item as a one-element
 * list.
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

public class VariantTrackIterators {

  /**
   * The cursor is created once per chromosome, and every getVariantGroups call wraps that same
   * cursor. A second call therefore continues from wherever the first one stopped.
   */
  public static Iterator<ChromosomeVariantSource> groupedVariants(final VariantTrack track) {
    return IteratorTools.getMappedIterator(track.getGenome().iterator(), new Mapper<Chromosome, ChromosomeVariantSource>() {
      @Override
      public ChromosomeVariantSource getMappingOf(final Chromosome chromosome) {
        final VariantTracklet tracklet = track.getTracklet(chromosome);
        final TrackCursor cursor = tracklet.getCursor();
        return new ChromosomeVariantSource() {
          @Override
          public Iterator<List<Variant>> getVariantGroups() {
            return new GroupedByTypeVariantOverlapIterator(cursor);
          }

          @Override
          public String getName() {
            return chromosome.getName();
          }

          @Override
          public Integer getLength() {
            return tracklet.getLength();
          }
        };
      }
    });
  }

  /**
   * As with groupedVariants, the iterators from repeated getVariantGroups calls share one cursor,
   * so they consume it together.
   */
  public static Iterator<ChromosomeVariantSource> singleVariants(final VariantTrack track) {
    return IteratorTools.getMappedIterator(track.getGenome().iterator(), new Mapper<Chromosome, ChromosomeVariantSource>() {
      @Override
      public ChromosomeVariantSource getMappingOf(final Chromosome chromosome) {
        final VariantTracklet tracklet = track.getTracklet(chromosome);
        final TrackCursor cursor = tracklet.getCursor();
        return new ChromosomeVariantSource() {
          @Override
          public Iterator<List<Variant>> getVariantGroups() {
            return new Iterator<List<Variant>>() {
              @Override
              public boolean hasNext() {
                return cursor.hasNext();
              }

              @Override
              public List<Variant> next() {
                // Each item's value is cast to Variant. A value of any other type throws
                // ClassCastException, which GvfWriter.write reports as a malformed variant.
                return CreateList.of((Variant) cursor.next().get());
              }

              @Override
              public void remove() {
                // These iterators are read-only.
                throw new UnsupportedOperationException();
              }
            };
          }

          @Override
          public String getName() {
            return chromosome.getName();
          }

          @Override
          public Integer getLength() {
            return tracklet.getLength();
          }
        };
      }
    });
  }
}

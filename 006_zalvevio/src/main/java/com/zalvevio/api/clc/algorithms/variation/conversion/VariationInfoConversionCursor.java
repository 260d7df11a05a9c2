/*
 * Lazily turns a cursor over VariationInfo features into a cursor over variants ordered by start
 * and then end. Each feature is decoded by a read-mapping annotator and converted into its
 * variants, which wait in a priority queue. Before a variant is handed out, findNext keeps
 * converting features while the next one starts at or before the end of the queue head, so a later
 * feature can still place variants ahead of it. One feature of lookahead is kept between calls,
 * and next is filled one step ahead so hasNext does no work.
 */
package com.zalvevio.api.clc.algorithms.variation.conversion;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.slf4j.Logger;

public class VariationInfoConversionCursor implements TrackCursor<Variant> {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "VariationInfoConversionCursor");
  private final TrackCursor<Feature> variationInfoCursor;
  private final VariationFeatureAnnotator annotator = VariationFeatureAnnotator.forReadMapping();

  /**
   * Orders by start, then by end; a null on either side compares as equal.
   */
  private final PriorityQueue<TrackItem<Variant>> pQueue = new PriorityQueue<TrackItem<Variant>>(11,
          new Comparator<TrackItem<Variant>>() {
            @Override
            public int compare(TrackItem<Variant> first, TrackItem<Variant> second) {
              if (first == null || second == null) {
                return 0;
              }
              final int res = first.getStart() - second.getStart();
              if (res != 0) {
                return res;
              }
              return first.getEnd() - second.getEnd();
            }
          }
  );
  /**
   * A feature already read from the underlying cursor but not yet converted.
   */
  private TrackItem<Feature> nextFeatureItem = null;
  private TrackItem<Variant> next = null;
  private final VariantTracklet variantTracklet;

  public VariationInfoConversionCursor(TrackCursor<Feature> variationInfoCursor, VariantTracklet variantTracklet) {
    this.variationInfoCursor = variationInfoCursor;
    this.variantTracklet = variantTracklet;
    // Primes next so hasNext is correct before the first call to next.
    findNext();
  }

  @Override
  public boolean hasNext() {
    return next != null;
  }

  @Override
  public TrackItem<Variant> next() {
    if (next == null) {
      throw new NoSuchElementException();
    }
    final TrackItem<Variant> res = next;
    findNext();
    return res;
  }

  @Override
  public void close() {
    // Closes only the underlying cursor; queued variants are dropped.
    variationInfoCursor.close();
  }

  private void addToPriorityQueue() {
    if (nextFeatureItem == null && variationInfoCursor.hasNext()) {
      nextFeatureItem = variationInfoCursor.next();
    }
    // Keep converting features while they may produce variants ordered before the queue head
    TrackItem<Variant> peek = pQueue.peek();
    // Example: if the queue head ends at 100, a feature starting at 100 is still converted, while
    // one starting at 101 stops the loop.
    while (nextFeatureItem != null && (peek == null || nextFeatureItem.getStart() <= peek.getEnd())) {
      VariationInfo info = annotator.extract(nextFeatureItem.get());
      List<Variant> variants = VariationInfoConversion.convertVariationInfo(info);
      if (variants != null) {
        for (final Variant variant : variants) {
          pQueue.add(new TrackItem<Variant>() {
            @Override
            public Variant get() {
              return variant;
            }

            @Override
            public int getStart() {
              return variant.getSequenceAlteration().getStart();
            }

            @Override
            public int getEnd() {
              return variant.getSequenceAlteration().getEnd();
            }

            @Override
            public Tracklet<Variant> getTracklet() {
              return variantTracklet;
            }
          });
        }
        nextFeatureItem = null;
        if (variationInfoCursor.hasNext()) {
          nextFeatureItem = variationInfoCursor.next();
        }
      } else {
        // A null list means the annotator gave no VariationInfo; the feature is skipped and
        // reading continues.
        LOGGER.error("Feature not a valid VariationInfo");
        nextFeatureItem = null;
        if (variationInfoCursor.hasNext()) {
          nextFeatureItem = variationInfoCursor.next();
        }
      }
      // New variants may start before the old head, so the bound is taken again.
      peek = pQueue.peek();
    }
  }

  private void findNext() {
    next = null;
    addToPriorityQueue();
    // Null once the queue is empty and no features remain, which ends iteration.
    next = pQueue.poll();
  }
}

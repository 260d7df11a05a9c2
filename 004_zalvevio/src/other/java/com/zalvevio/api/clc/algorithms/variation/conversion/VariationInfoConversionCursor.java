/*
 * Turns a cursor of feature items into a cursor of variant items ordered by start, then end. Each
 * feature is passed through the read-mapping annotator and VariationInfoConversion. Every variant
 * it yields is wrapped as a track item tied to the given tracklet and held in a priority queue
 * until polled. The constructor primes the one-item lookahead, so the feature cursor is already
 * read before the first hasNext.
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
     * Orders by start, then by end; a null item compares equal to anything, and items equal in
     * both keep no fixed order.
     */
    private final PriorityQueue<TrackItem<Variant>> pQueue = new PriorityQueue<TrackItem<Variant>>(11, new Comparator<TrackItem<Variant>>() {
        @Override
        public int compare(TrackItem<Variant> trackItem, TrackItem<Variant> trackItem1) {
            if(trackItem==null||trackItem1==null){
                return 0;
            }
            int startdiff = trackItem.getStart() - trackItem1.getStart();
            return startdiff != 0 ? startdiff : trackItem.getEnd() - trackItem1.getEnd();
        }
    });
    /**
     * A feature already read but not yet converted; it is kept between calls so a feature held
     * back when reading stops is not lost.
     */
    private TrackItem<Feature> nextFeatureItem = null;
    /**
     * The item the next call to next returns; null means the cursor is exhausted.
     */
    private TrackItem<Variant> next = null;
    private final VariantTracklet variantTracklet;

    public VariationInfoConversionCursor(TrackCursor<Feature> variationInfoCursor, VariantTracklet variantTracklet) {
        this.variationInfoCursor = variationInfoCursor;
        this.variantTracklet = variantTracklet;
        findNext();
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public TrackItem<Variant> next() {
        if (this.next == null) {
            throw new NoSuchElementException();
        }
        // Taken before findNext, which overwrites the field.
        TrackItem<Variant> old = this.next;
        findNext();
        return old;
    }

    @Override
    public void close() {
        variationInfoCursor.close();
    }

    // adds items to the queue until the next feature starts after the end of
    // the item at the head of the queue
    private void addToPriorityQueue() {
        // The lookahead is refilled only when empty, so a feature held back by an earlier call is
        // converted first.
        if (nextFeatureItem == null && variationInfoCursor.hasNext()) nextFeatureItem = variationInfoCursor.next();
        TrackItem<Variant> v = pQueue.peek();
        while (nextFeatureItem != null) {
            // Example: with the head ending at 101, a feature starting at 105 is held back and the
            // head can be polled, while one starting at 100 is converted first. With an empty
            // queue v is null and features keep being read until one yields a variant or the
            // source runs out.
            if (v != null && nextFeatureItem.getStart() > v.getEnd()) {
                return;
            }
            List<Variant> variationInfos = VariationInfoConversion.convertVariationInfo(annotator.extract(nextFeatureItem.get()));
            // A null list means the feature could not be read as variation info; it is logged and
            // skipped without adding anything.
            if(variationInfos != null){
                // Add new Variants to pQueue  here
                for (final Variant variant : variationInfos) {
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
            }else{
                LOGGER.error("Feature not a valid VariationInfo");
            }
            // setting nextFeatureItem
            nextFeatureItem = null;
            if (variationInfoCursor.hasNext()) {
                nextFeatureItem = variationInfoCursor.next();
            }
            // Peeked again because the new variants may sort ahead of the previous head and change
            // the end the next feature is tested against.
            v = pQueue.peek();
        }
    }

    private void findNext() {
        next = null;
        addToPriorityQueue();
        // poll returns null on an empty queue, which is how the end of the data reaches hasNext.
        next = pQueue.poll();
    }
}

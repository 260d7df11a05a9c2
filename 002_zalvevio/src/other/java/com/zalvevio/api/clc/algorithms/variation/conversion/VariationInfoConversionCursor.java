/*
 * Streams variants in start order by converting VariationInfo features read from a feature cursor.
 * Each feature is decoded by the read-mapping annotator and converted to zero or more variants.
 * These are wrapped as track items and held in a priority queue. One feature is read ahead, and
 * one variant is prefetched into next, so hasNext only checks that field. The constructor does the
 * first prefetch.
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

public class VariationInfoConversionCursor implements TrackCursor<Variant>
{
	private static final org.slf4j.Logger LOGGER = ClcLogger.getLogger(ClcLogger.Datatype, "VariationInfoConversionCursor");
	
	private final TrackCursor<Feature> variationInfoCursor;
	private final VariationFeatureAnnotator annotator = VariationFeatureAnnotator.forReadMapping();
	
	/**
	 * Orders items by start, then by end, so items spanning 10–12 and 10–15 come out with the
	 * shorter one first.
	 */
	private final PriorityQueue<TrackItem<Variant>> pQueue = new PriorityQueue<TrackItem<Variant>>(11, new Comparator<TrackItem<Variant>>()
	{
		public int compare(TrackItem<Variant> o1, TrackItem<Variant> o2) {
			if (o1 == null || o2 == null)
				return 0;
			int c = o1.getStart()-o2.getStart();
			if (c != 0)
				return c;
			return o1.getEnd()-o2.getEnd();
		}
	});

	/**
	 * Holds a feature already taken from the source cursor but not yet converted, or null when
	 * none is pending.
	 */
	private TrackItem<Feature> nextFeatureItem = null;
	private TrackItem<Variant> next = null;
	private final VariantTracklet variantTracklet;

	public VariationInfoConversionCursor(final TrackCursor<Feature> variationInfoCursor, VariantTracklet variantTracklet)
	{
		this.variationInfoCursor = variationInfoCursor;
		
		this.variantTracklet = variantTracklet;
		
		findNext();
	}

	public boolean hasNext() {
		return next != null;
	}

	/**
	 * Move cursor to next item
	 * 
	 * @return Current item in track
	 */
	public TrackItem<Variant> next() {
		if (next == null) {
			throw new NoSuchElementException();
		}
		TrackItem<Variant> n = next;
		findNext();
		return n;
	}

	public void close() {
		variationInfoCursor.close();
	}

	private void addToPriorityQueue() {
		if (nextFeatureItem == null && variationInfoCursor.hasNext()) {
			nextFeatureItem = variationInfoCursor.next();
		}
		
		TrackItem<Variant> top = pQueue.peek();
		// Keeps converting while the queue is empty or the pending feature starts at or before the
		// end of the current head. With a head spanning 100–105, a feature at 103 is converted,
		// while one at 110 waits for a later call.
		while (nextFeatureItem != null && (top == null || nextFeatureItem.getStart() <= top.getEnd())) {
			Feature variationInfoFeature = nextFeatureItem.get();
			final VariationInfo vi = annotator.extract(variationInfoFeature);
			List<Variant> list = VariationInfoConversion.convertVariationInfo(vi);

			if (list != null) {
				//add variants to pQueue
				for (final Variant variant: list) {
					pQueue.add(new TrackItem<Variant>(){
						public Variant get() {
							return variant;
						}
						public int getStart() {
							return variant.getSequenceAlteration().getStart();
						}
						public int getEnd() {
							return variant.getSequenceAlteration().getEnd();
						}
						public Tracklet<Variant> getTracklet() {
							return variantTracklet;
						}
					});
				}
			} else {
				// Reached when the annotator yields null, since convertVariationInfo returns null
				// only for a null input.
				LOGGER.error("Feature not a valid VariationInfo");
			}
			nextFeatureItem = null;
			if (variationInfoCursor.hasNext()) {
				nextFeatureItem = variationInfoCursor.next();
			}
			top = pQueue.peek();
		}
	}

	private void findNext() {
		next = null;
		addToPriorityQueue();
		
		// This is null once both the queue and the source cursor are exhausted, which ends
		// iteration.
		next = pQueue.poll();
	}
}

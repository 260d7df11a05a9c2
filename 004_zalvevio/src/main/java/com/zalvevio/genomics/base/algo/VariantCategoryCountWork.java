package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Count occurences of variant attributes.
 * Note that this class keeps state between calls to doWork()
 *
 */
class VariantCategoryCountWork extends WorkItem {

	// Input
	private VariantTracklet tracklet;
	private List<VariantCategory> categories;

	// Intermediate workspace
	private Map<String, Long> counts;	// Counts kept local during thread work

	// Output
	private Map<String, Long> totals;
	private Activity activity;

	VariantCategoryCountWork(VariantTracklet tracklet, List<VariantCategory> categories, Map<String, Long> totals, Activity activity) {

		this.totals = totals;
		this.tracklet = tracklet;
		this.categories = categories;
		this.activity = activity;

		// Set up map for local  counting
		this.counts = categories.stream()
				.flatMap(c -> c.getAnnotationNames().stream())
				.collect(Collectors.toMap(s -> s, s -> (long) 0));
	}

	@Override
	protected void doWork() throws AlgoException, InterruptedException {

		double total = tracklet.getVariantCount().intValue();

		int count = 0;
		double progress = 0;
		TrackCursor cursor = tracklet.getCursor();
		while ( cursor.hasNext() ) {
			Variant next = (Variant) cursor.next().get();
			for (VariantCategory category : this.categories) {
				String value = category.classify(next);
				// classify must return one of the annotation names. Any other value makes get
				// return null, and unboxing it throws NullPointerException.
				this.counts.put(value, this.counts.get(value) + 1);
			}
			// Every 10000 variants, progress advances by 10000/total and a stop request is
			// checked.
			if (++count == 10000) {
				progress += (double) count / total;
				activity.setProgress(progress);
				activity.checkStop();
				count = 0;
			}
		}

		activity.setProgress(1);
	}

	/**
	 * Add this worker's local count result (from doWork) into total counts for all categories
	 */
	@Override
	protected void flushResults() throws AlgoException, InterruptedException {
		for (String name : this.counts.keySet()) {
			// The shared totals must already hold every annotation name, since a missing key would
			// unbox null.
			this.totals.put(name, this.totals.get(name) + this.counts.get(name));
		}
	}
}

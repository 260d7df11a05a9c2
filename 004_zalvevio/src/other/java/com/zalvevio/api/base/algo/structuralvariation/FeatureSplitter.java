/*
 * Breaks features whose bounding interval is longer than maxSize into smaller features tagged with
 * a shared group number. split walks each interval of the feature's region: short intervals are
 * copied whole, and long ones are replaced by two 100-position pieces at their start and end. The
 * index counter is instance state that advances once per feature actually split, so one splitter
 * numbers groups across calls.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;
import java.util.List;

public class FeatureSplitter {

	private static final String NAME = "Split group";//NOI18N
	private final int maxSize;
	/**
	 * Starts at 1. A feature returned unsplit gets no group annotation and does not advance the
	 * counter.
	 */
	private int index = 1;

	public FeatureSplitter(int maxSize) {
		this.maxSize = maxSize;
	}

	public boolean shouldSplit(Feature feature) {
		return shouldSplit(feature.getRegion().getBoundingInterval());
	}

	/**
	 * The test is strictly greater, so an interval exactly maxSize long is kept.
	 */
	private boolean shouldSplit(Interval boundingInterval) {
		return boundingInterval.getMaxLength() > maxSize;
	}

	public List<Feature> split(Feature feature) {
		if (!shouldSplit(feature)) return CreateList.of(feature);
		List<Feature> res = CreateList.of();
		Iterator<Interval> it = feature.getRegion().iterator();
		while (it.hasNext()) {
			Interval next = it.next();
			split(feature, next, res);
		}
		++index;
		return res;
	}

	private void split(Feature feature, Interval next, List<Feature> res) {
		if (shouldSplit(next)) {
			// Example: an interval from 1000 to 5000 becomes the pieces 1000..1100 and 4900..5000,
			// with the inner ends built as OpenPosition.
			Feature newFeature = feature.createObject();

			int min = next.getFirstPos().getMin();
			newFeature.setRegion(new Region(SimplePosition.valueOf(min), OpenPosition.valueOf(min + 100)));
			newFeature.setAnnotation(NAME, index);
			res.add(newFeature);

			newFeature = feature.createObject();

			int max = next.getLastPos().getMax();
			newFeature.setRegion(new Region(OpenPosition.valueOf(max - 100), SimplePosition.valueOf(max)));
			newFeature.setAnnotation(NAME, index);
			res.add(newFeature);
		} else {
			Feature newFeature = feature.createObject();
			newFeature.setRegion(new Region(next));
			newFeature.setAnnotation(NAME, index);
			res.add(newFeature);
		}
	}

}

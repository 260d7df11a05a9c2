/*
 * Breaks features whose bounding interval is longer than a maximum into short end pieces, and tags
 * every piece from one feature with a shared group number. split first checks the whole feature,
 * then handles each interval of its region separately. The group counter lives on the instance, so
 * one splitter used across many features numbers their groups 1, 2, 3 in call order.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.List;

public class FeatureSplitter {
	private final int maxSize;
	/**
	 * Group number for the next feature that gets split; it advances only when split actually
	 * splits.
	 */
	private int index = 1;
	private static final String NAME = "Split group";

	public FeatureSplitter(int maxSize) {
		this.maxSize = maxSize;
	}

	public boolean shouldSplit(Feature f) {
		return shouldSplit(f.getRegion().getBoundingInterval());
	}

	private boolean shouldSplit(Interval i) {
		return i.getMaxLength() > maxSize;
	}

	public List<Feature> split(Feature f) {
		if (!shouldSplit(f)) {
			// A short feature comes back as itself, uncloned and without a group annotation.
			return CreateList.of(f);
		}
		List<Feature> parts = CreateList.of();
		for (Interval i : f.getRegion()) {
			split(f, i, parts);
		}
		index++;
		return parts;
	}

	private void split(Feature f, Interval i, List<Feature> parts) {
		// A long interval keeps only its two ends, each a fixed 100 positions wide whatever
		// maxSize is, with the cut side marked open; interval 1000..5000 gives 1000..1100 and
		// 4900..5000.
		if (shouldSplit(i)) {
			Feature clone = f.createObject();
			int startPos = i.getFirstPos().getMin();
			int endPos = startPos + 100;
			clone.setRegion(new Region(SimplePosition.valueOf(startPos),
					OpenPosition.valueOf(endPos)));
			clone.setAnnotation(NAME, index);
			parts.add(clone);

			clone = f.createObject();
			endPos = i.getLastPos().getMax();
			startPos = endPos - 100;
			clone.setRegion(new Region(OpenPosition.valueOf(startPos),
					SimplePosition.valueOf(endPos)));
			clone.setAnnotation(NAME, index);
			parts.add(clone);
		} else {
			Feature clone = f.createObject();
			clone.setRegion(new Region(i));
			clone.setAnnotation(NAME, index);
			parts.add(clone);
		}
	}
}

package com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Tools for trimming.
 *
 * <p>
 * Simplifies the connection between a tool saying "positions 10-20 should be
 * ignored" and a specific implementation of the information.
 * </p>
 *
 *
 */
public final class TrimTools {

	public static final String TRIM_FEATURE_NAME = "Trim";

	/**
	 * Type of features used by this class.
	 */
	public static final String TRIM_FEATURE_TYPE = FeatureTypes.TRIMMED_REGION;

	/**
	 * Annotation key for note on a features of type {@link #TRIM_FEATURE_TYPE}.
	 */
	public static final String TRIM_FEATURE_NOTE_ANNOTATION = "note";

	/**
	 * Default note on trimmed regions.
	 */
	public static final String DEFAULT_NOTE = "Ignored in assembly";

	/**
	 * This class should not be instantiated.
	 */
	private TrimTools() {}

	/**
	 *
	 * Gets an iterator of the trimmed-region features.
	 *
	 * @param basicSequence Sequence.
	 * @return Iterator for trimmed region.
	 */
	public static Iterator<Feature> getTrimmedRegionFeatureIterator(BasicSequence basicSequence) {
		return basicSequence.getFeatureIterator(TRIM_FEATURE_TYPE);
	}

	/**
	 * Checks whether a sequence has any trimmed-region features.
	 *
	 * @param basicSequence Sequence.
	 * @return True if the sequence has at least one trimmed region.
	 */
	public static boolean isTrimmed(BasicSequence basicSequence) {
		return basicSequence.getFeatureCount(FeatureTypes.TRIMMED_REGION) > 0;
	}

	public static boolean isTrimmed(BasicSequence basicSequence, int from, int to) {
		return basicSequence.getFeatureCount(FeatureTypes.TRIMMED_REGION, from, to) > 0;
	}


	public static boolean isTrimmed(final SequenceList obj) {
		// This relies on the list's statistics naming the trimmed-region feature type, not on
		// inspecting each sequence.
		if (obj.getStatistics().getFeatureTypes().contains(FeatureTypes.TRIMMED_REGION)) {
			return true;
		}
		return false;
	}

	/**
	 * Trims sequence down to this region.
	 * Internal trimming regions will be treated as "good" region.
	 *
	 * @param basicSequence Sequence.
	 * @param goodFrom First good position (0-based).
	 * @param goodTo End of good region (exclusive), or -1 for the sequence end.
	 */
	public static void setGoodRegion(BasicSequence basicSequence, int goodFrom, int goodTo) {
		// Existing trim features are removed first, so the call replaces any earlier trimming
		// instead of adding to it.
		removeAllTrimInfo(basicSequence);
		if (goodFrom > 0) {
			addTrimFeature(basicSequence, 0, goodFrom);
		}
		// -1 stands for the sequence end. In that case, and when goodTo already reaches the end,
		// no trailing trim is added.
		if (goodTo < basicSequence.getLength() && goodTo != -1) {
			addTrimFeature(basicSequence, goodTo, basicSequence.getLength());
		}
	}

	/**
	 * Gets the longest region not covered by any trimmed region.
	 * In case of many regions with the same length, returns the first region
	 * of that size.
	 *
	 * @param basicSequence Sequence.
	 * @return Region used for assembly.
	 */
	public static Region getGoodRegion(BasicSequence basicSequence) {
		List<Region> regions = new ArrayList<Region>();
		Iterator<Feature> fi = basicSequence.getFeatureIterator(FeatureTypes.TRIMMED_REGION);
		while (fi.hasNext()) {
			Feature f = fi.next();
			regions.add(f.getRegion());
		}

		// Sorting by start and then by end lets a single left-to-right pass measure the gaps
		// between trims.
		Collections.sort(regions, new Comparator<Region>() {
			public int compare(Region r1, Region r2) {
				int diff = r1.getFirstPos().getMin() - r2.getFirstPos().getMin();
				if (diff != 0) {
					return diff;
				} else {
					return r1.getLastPos().getMax() - r2.getLastPos().getMax();
				}
			}
		});

		// Starting below zero lets even a zero-length gap be chosen. With no trim features the
		// whole sequence, 0 to length, is returned.
		int maxLength = -1;
		int maxFrom = 0;
		int maxTo = basicSequence.getLength();
		int lastUsed = 0;

		// consider pseudo region at the end
		for (int i = 0; i <= regions.size(); i++) {
			Region r = null;
			int from = 0;
			int to = 0;
			if (i == regions.size()) {
				from = basicSequence.getLength();
			} else {
				r = regions.get(i);
				from = r.getFirstPos().getMin();
			}
			// Strict comparison keeps the first of several equally long gaps.
			if (from - lastUsed > maxLength) {
				maxFrom = lastUsed;
				maxTo = from;
				maxLength = from - lastUsed;
			}
			if (r != null) {
				to = r.getLastPos().getMax();
				// lastUsed only moves forward, so a trim nested inside an earlier one cannot
				// shorten the covered span.
				if (to > lastUsed) {
					lastUsed = to;
				}
			}
		}

		return new Region(maxFrom, maxTo);
	}

	/**
	 * Mark a region of the sequence as trimmed.
	 *
	 * @param basicSequence Sequence to mark as trimmed.
	 * @param from First position in trimmed region (0-based).
	 * @param to Last position in trimmed region (/-based).
	 * @return type of feature with trim info.
	 */
	public static String addTrimFeature(BasicSequence basicSequence, int from, int to) {
		return addTrimFeature(basicSequence, from, to, null /*Default note*/);

	}

	/**
	 * Mark a region of the sequence as trimmed.
	 *
	 * @param basicSequence Sequence to mark as trimmed.
	 * @param from First position in trimmed region (0-based).
	 * @param to Last position in trimmed region (/-based).
	 * @return type of feature with trim info.
	 */
	public static String addTrimFeature(BasicSequence basicSequence, int from, int to, String note) {
		Feature f = getTrimFeature(from, to, note);
		basicSequence.addFeature(f);
		// A null note leaves the default note that getTrimFeature already set.
		if (note != null) {
			f.addAnnotation(TRIM_FEATURE_NOTE_ANNOTATION, note);
		}
		return f.getType();
	}

	/**
	 * Gets a trim feature of the standard form.
	 * Feature is with type FeatureTypes.TRIMMED_REGION
	 *
	 * @param from First position in trimmed region (0-based).
	 * @param to Last position in trimmed region (/-based).
	 * @return feature with trim info.
	 */
	public static Feature getTrimFeature(int from, int to) {
		return getTrimFeature(from, to, DEFAULT_NOTE);
	}

	/**
	 * Gets a trim feature of the standard form.
	 * Feature is with type FeatureTypes.TRIMMED_REGION
	 *
	 * @param from First position in trimmed region (0-based).
	 * @param to Last position in trimmed region (/-based).
	 * @return feature with trim info.
	 */
	public static Feature getTrimFeature(int from, int to, String note) {
		Region region = new Region(from, to);
		Feature feature = new Feature(TRIM_FEATURE_NAME, region);
		feature.setType(FeatureTypes.TRIMMED_REGION);
		feature.addAnnotation(TRIM_FEATURE_NOTE_ANNOTATION, DEFAULT_NOTE);
		return feature;
	}

	/**
	 * Removes all trimming information.
	 *
	 * @param basicSequence Sequence to remove trimming information for.
	 */
	public static void removeAllTrimInfo(BasicSequence basicSequence) {
		basicSequence.removeFeatureType(FeatureTypes.TRIMMED_REGION);
	}

	/**
	 * True if the sequence is entirely (Fully - from start to to end) trimmed away.
	 */
	public static boolean isCompletelyTrimmedAway(BasicSequence basicSequence) {
		// At least one trim feature is required, so an untrimmed sequence never counts as trimmed
		// away, even when empty.
		return isTrimmed(basicSequence) && getGoodRegion(basicSequence).getSize() == 0;
	}

}

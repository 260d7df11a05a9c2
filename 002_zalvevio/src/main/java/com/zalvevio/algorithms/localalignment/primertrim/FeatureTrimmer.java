/*
 * Computes primer trim points for one read at a time and turns them into a realigned alignment.
 * onMatch runs computeTrim, which pairs each primer found at the read's position with its mate and
 * maps it to trim points, keeping the first non-null result in trimResult. onChildMatch then turns
 * that result into a trimmer for the child alignment, and realign passes the trimmers to a
 * Realigner. Only child index 0 is accepted, so the trimmer array has one slot.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmer;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.BasicLocalAlignmentTrimmerWithAnnotations;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realigner;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

/**
 * This class is responsible for computing the trim points given a
 * {@link LocalAlignmentInfo} object, using the primers found at the read's
 * position. Spliced matches are not supported.
 */
class FeatureTrimmer extends AbstractTrimmer {
	private PrimerTrimPoints trimResult;
	/**
	 * Sized for a single child because computeTrim rejects any child index other than 0.
	 */
	private final BasicLocalAlignmentTrimmerWithAnnotations[] trimmers=new BasicLocalAlignmentTrimmerWithAnnotations[1];


	FeatureTrimmer(FeatureTracklet primersTracklet, PrimerTrimReporter handler,FeatureFactory ff,boolean dropUnaligned, AlignmentUtils alignmentUtils) {
		super(primersTracklet,handler,ff,dropUnaligned,alignmentUtils);
	}


	@Override
	protected ScatteredLocalAlignment realign() {
		// Null when the last computeTrim found no usable primer; createRealignment then falls back
		// to the original alignment or drops the read.
		return hasNoTrimResult() ? null : new Realigner(getAlignment(), trimmers, getFeatureFactory()).getScatteredLocalAlignment();
	}

	/**
	 * Check if trim result is empty
	 */
	private boolean hasNoTrimResult() {
		return trimResult == null;
	}

	@Override
	protected void recordChildTrim(LocalAlignmentInfo alignmentInfo) {
		// Relies on computeTrim having run first for the same read; without a result the slot is
		// left unchanged.
		if (hasNoTrimResult()) { return; }

		int childIndex = alignmentInfo.getChildIndex();
		LocalCursor cursor = alignmentInfo.getLocalCursor();
		BasicLocalAlignmentTrimmer trimmer = new BasicLocalAlignmentTrimmer(
				cursor, trimResult.getTrimPoints(), getAlignment()
				.getChildLocalAlignment(childIndex));
		trimmers[childIndex] = BasicLocalAlignmentTrimmerWithAnnotations.of(trimmer,
				trimResult.getAnnotations());
	}

	@Override
	protected void computeTrim(LocalAlignmentInfo alignmentInfo) {
		checkNotSpliced(alignmentInfo);

		LocalCursor cursor = alignmentInfo.getLocalCursor();
		List<PrimerTrimPoints> trimPoints = IterableTools.getMappedAndNullFilteredList(featureLookup.getPrimers(
						cursor), new TrimMapper(this, alignmentInfo));

		// Empty when no primer was found or every candidate was rejected as out of range or too
		// short.
		if (trimPoints.isEmpty()) {
			logMisprimed(alignmentInfo);
			// Clearing the result keeps a previous read's trim from being applied to this read.
			trimResult=null;
		} else {
			trimResult = trimPoints.get(0);
		}
	}

	/**
     * Spliced primer trimming not supported.
     * */
    private void checkNotSpliced(LocalAlignmentInfo alignmentInfo) {
		int childIndex = alignmentInfo.getChildIndex();
		if (childIndex != 0) {
			throw new UnsupportedOperationException("Spliced matches not supported");
		}
	}

    @Override
    protected void log(String msg) {
	handler.recordMissedSingle(msg);

    }
}

package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realignment;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Abstract class with common code for primer trimmers. This class maintains an
 * instance of a {@link PrimerTrimReporter} to report mis-primed reads and
 * short alignments.
 */
public abstract class AbstractTrimmer {

	protected final PrimerTrimReporter handler;
	protected final AlignmentUtils featureLookup;

	private boolean dropUnaligned;
	private Chromosome chromosome;
	private ScatteredLocalAlignment alignment;
	private final FeatureFactory featureFactory;

	AbstractTrimmer(FeatureTracklet primersTracklet,
			PrimerTrimReporter handler,FeatureFactory ff,boolean dropUnaligned,AlignmentUtils alignmentUtils) {
		this.featureFactory = ff;
		this.featureLookup = alignmentUtils;
		this.handler=handler;
		this.dropUnaligned=dropUnaligned;
	}

	/**
	 * Clears first, so subclass state tied to the previous alignment is dropped too.
	 */
	public void setAlignment(ScatteredLocalAlignment alignment) {
		clearAlignment();
		this.alignment = alignment;
	}

	public void setChromosome(Chromosome c) {
		this.chromosome=c;
	}

	/**
	 * Create a {@link Realignment} object from previously calculated trim
	 * points. Without a realignment, the original alignment is used unless
	 * unaligned reads are dropped, in which case null is returned.
	 */
	public final Realignment createRealignment(ReadGroup group) {
		ScatteredLocalAlignment realignment = realign();
		// There are three outcomes. A realignment is wrapped; with no realignment, null is
		// returned if unaligned reads are dropped; otherwise the original alignment is kept
		// unchanged.
		return realignment == null ? dropUnaligned ? null : new Realignment(alignment, group) : new Realignment(realignment, group);
	}

	/**
	 * Get the original alignment. Will return null after
	 * {@link #clearAlignment()} has been called.
	 */
	protected ScatteredLocalAlignment getAlignment() {
		return alignment;
	}

	/**
	 * Perform realignment
	 */
	protected abstract ScatteredLocalAlignment realign();

	/**
	 * Called for every matched read to compute its trim points.
	 */
	public final void onMatch(LocalAlignmentInfo alignmentInfo) {
		computeTrim(alignmentInfo);
	}

	/**
	 * Called for child alignments to record their trim.
	 */
	public final void onChildMatch(LocalAlignmentInfo alignmentInfo) {
		recordChildTrim(alignmentInfo);
	}

	/**
	 * Compute trim for being later recorded with
	 * {@link #recordChildTrim(LocalAlignmentInfo)}.
	 */
	protected abstract void computeTrim(LocalAlignmentInfo alignmentInfo);

	/**
	 * Store trim for child alignment. See {@link #computeTrim(LocalAlignmentInfo)}.
	 */
	protected abstract void recordChildTrim(LocalAlignmentInfo alignmentInfo);

	/**
	 * Clear the reference to the {@link ScatteredLocalAlignment} which is needed
	 * during trim point calculation.
	 */
	protected void clearAlignment() {
		this.alignment = null;
	}

	/**
	 * Log info when reads do not match the primers
	 */
	protected final PrimerTrimPoints logMisprimed(LocalAlignmentInfo alignmentInfo) {

		if (alignmentInfo.isPaired()) {
			// The paired message uses the whole alignment's main span, so the alignment must be
			// set and not cleared.
			handler.recordMissedPaired("Mis-primed pair at (" + alignment.getMainStartPosition()+", "+ alignment.getMainEndPosition()+")");
		} else {
			LocalCursor c = alignmentInfo.getLocalCursor();
			handler.recordMissedSingle("Mis-primed read at  (" + TrimPositions.getTrimStart(c)+", "+ TrimPositions.getTrimEnd(c)+")");
		}
		// Always null, so callers can return it directly as "no trim points".
		return null;
	}

	/**
	 * Log an alignment that would be trimmed away entirely.
	 */
	private TrimPoints rejectShortAlignment(LocalCursor c) {
		// Callers treat this null the same as a primer that does not fit.
		log(describeShortAlignment(c));
		return null;
	}

	/**
	 * Log a message.
	 */
	protected abstract void log(String msg);

	/**
	 * Create a message to be logged for short alignments.
	 */
	protected String describeShortAlignment(LocalCursor c) {
		// For reversed matches start and stop are swapped, so the message follows the read's
		// orientation.
		int start = c.matchIsReversed() ? c.mainEnd() : c.mainStart();
		int stop = c.matchIsReversed() ? c.mainStart() : c.mainEnd();
		return "Alignment shorter than primer on " + chromosome + " ("+start+", "+stop+")";
	}

	/**
	 * Given a primer pair, return the trim points.
	 */
	protected PrimerTrimPoints trimByFeatures(LocalAlignmentInfo ali, Feature primer5, Feature primer3) {
		// On reverse matches the primers swap roles: the 3' primer bounds the low main coordinate.
		// The result is still tagged with primer5 as given.
		boolean fw = !ali.getLocalCursor().matchIsReversed();
		TrimPoints trimPoints = computeTrimPoints(ali, fw ? primer5 : primer3,
				fw ? primer3 : primer5);
		return trimPoints == null ? null : PrimerTrimPoints.of(trimPoints, primer5);
	}

	/**
	 * Compute the {@link TrimPoints} for the given {@link LocalAlignmentInfo}
	 * for the given 5' and 3' primers.
	 */
	protected TrimPoints computeTrimPoints(LocalAlignmentInfo ali,
			Feature primer5, Feature primer3) {
		LocalCursor c = ali.getLocalCursor();

	
		int trimStart;
		int trimEnd;

		// A null primer leaves this end untrimmed.
		if (primer5 == null) {
			trimStart = c.mainStart();
		} else {
			// The read, extended by its prefix, must not start before the 5' primer. If it does,
			// this primer does not fit the read and null is returned without logging.
			if ((c.mainStart() - ali.getPrefixLength()) < TrimPositions.getFeatureStart(primer5)) {
				return null;
			}
			// Trim begins at the later of match start and primer end. For example, mainStart 100
			// and primer end 120 give trimStart 120.
			trimStart = Math.max(c.mainStart(), TrimPositions.getFeatureEnd(primer5));
		
			// Nothing of the match remains past the primer, so it is logged as short and rejected.
			if (c.mainEnd() <= trimStart) {
				return rejectShortAlignment(c);
			}
		}

		if (primer3 == null) {
			trimEnd = c.mainEnd();
		} else {
			// The read, extended by its suffix, must not run past the 3' primer's end. If it does,
			// this primer does not fit.
			if (TrimPositions.getFeatureEnd(primer3) < (c.mainEnd() + ali.getSuffixLength())) {
				return null;
			}
			// For example, mainEnd 300 and primer start 280 give trimEnd 280.
			trimEnd = Math.min(c.mainEnd(), TrimPositions.getFeatureStart(primer3));
			if (trimEnd <= c.mainStart()) {
				return rejectShortAlignment(c);
			}
		}
		return TrimPoints.fromMainPos(c, trimStart, trimEnd);
	}

	protected FeatureFactory getFeatureFactory() {
		return this.featureFactory;
	}

}

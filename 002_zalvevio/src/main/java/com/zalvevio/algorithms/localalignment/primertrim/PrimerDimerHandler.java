/*
 * Trims primer-dimer sequence from the ends of each read, queues the realigned result, and counts
 * which primers were trimmed. startChromosome flushes the previous chromosome's counts into the
 * used-primer track and indexes the current chromosome's primer-dimer features. For each
 * alignment, start resets the RealignmentBuilder, each child gets trim points from computeTrim,
 * and end realigns and offers the result to the queue; finishTrack flushes the last chromosome and
 * builds the track.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realignment;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.RealignmentQueue;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Primer-dimer trimming algorithm lifecycle:
 *
 * <table>
 * <tr><th>Method</th><th>Description</th></tr>
 * <tr><td>{@link #getRoundCount()}</td><td>Get the number of rounds</td></tr>
 * <tr><td>{@link #startChromosome(Chromosome)}</td><td>Signal start of a new
 * chromosome to process.</td></tr>
 * <tr><td>{@link #startScatteredLocalAlignment(ScatteredLocalAlignment, ReadGroup, int)}</td><td>
 * Start collecting trims for an alignment.
 * </td></tr>
 * <tr><td>{@link #handleChildAlignment(LocalAlignmentInfo, int)}</td><td>Compute and record
 * the trim.
 * </td></tr>
 * <tr><td>{@link #endScatteredLocalAlignment(ScatteredLocalAlignment, ReadGroup, int)}</td><td>
 * Realign the read and produce a new {@link Realignment}.
 * </td></tr>
 * <tr><td>{@link #finishTrack()}</td><td>Get the track of used primer dimers.</td></tr>
 * </table>
 */
final class PrimerDimerHandler implements LocalAlignmentHandler {

	private static final FactoryManager factoryManager = FactoryManager.getInstance();
	private static final TrackFactory trackFactory = factoryManager.getTrackFactory();

	private FeatureTrackBuilder usedTrackBuilder;
	private FeatureTrackletBuilder trackletBuilder;
	/**
	 * Number of reads each primer was matched and trimmed from within the current chromosome;
	 * written out as the "Reads unaligned" annotation when flushed.
	 */
	private MapOfCounts<Feature> unalignedCounts=MapOfCounts.createEmpty();
	private FeatureTrack primerDimerTrack;
	private PrimerFeatureIndex trimRegionLookup;
	private RealignmentQueue queue;
	private RealignmentBuilder realignmentBuilder;
	/**
	 * Bases cut from a read end that sits next to a primer-dimer region when no primer sequence
	 * matches that end.
	 */
	private int overflowTrim;

	public PrimerDimerHandler(
			FeatureTrack primerDimerTrack,int overflowTrim,FeatureFactory featureFactory) {
		this.primerDimerTrack=primerDimerTrack;
		this.overflowTrim=overflowTrim;
		// The used track is named after the source track with " (used)" appended and shares its
		// genome.
		usedTrackBuilder = trackFactory.createFeatureTrackBuilder(primerDimerTrack
				.getName()
				+ " (used)", primerDimerTrack.getGenome());

		this.realignmentBuilder=new RealignmentBuilder(featureFactory);
	}

	public void startChromosome(Chromosome chr) {
		// Flush first so counts collected for the previous chromosome go into that chromosome's
		// tracklet, not the new one.
		flushTracklet();
		trackletBuilder = trackFactory.createFeatureTrackletBuilder(chr);
		FeatureTracklet tracklet = primerDimerTrack.getTracklet(chr);
		this.trimRegionLookup = new PrimerFeatureIndex(tracklet);
	}

	private void flushTracklet() {
		// Null before the first chromosome, so the first call adds nothing.
		if (trackletBuilder != null) {
			for (Iterator iter = unalignedCounts.iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Feature copy = new Feature((Feature) entry.getKey());
				copy.addAnnotation("Reads unaligned", entry.getValue());
				trackletBuilder.add(copy);
			}
			usedTrackBuilder.add(trackletBuilder.finish());
			 // Cleared so the next chromosome starts counting from zero.
			 unalignedCounts.clear();
		}
	}


	/**
	 * Compute trim points from the trimmed primer regions adjacent to the read
	 * ends. For each end, a primer whose sequence matches the read end is
	 * trimmed; if none matches, the overflow trim is used instead. Returns null
	 * if nothing of the read remains.
	 */
	private TrimPointsWithAnnotations computeTrim(LocalCursor cursor) {
		BasicSequence seq = cursor.matchSequence();
		final Feature fiveEndFeature = findAdjacentPrimer(cursor,
				SequenceEnd.FIVE_PRIME);
		final int readStart = cursor.matchStart();
		final int readEnd = cursor.matchEnd();
		int trimStart=readStart;
		int trimEnd =readEnd;

		// Compute five end trim
		if (fiveEndFeature != null) {

			// Sequence 5' end
			for (final Feature primer : trimRegionLookup.getPrimerFeatures(
					fiveEndFeature)) {
				Object[] primerSeqAnns = primer.getAnnotation("Sequence");
				// Primers without exactly one Sequence annotation value cannot be compared and are
				// skipped.
				if (primerSeqAnns.length != 1){
					continue;
				}
				String primerSequence = (String) primerSeqAnns[0];
				// End of the compared read stretch, capped at the match end: readStart 10, readEnd
				// 60 and a 20-base primer give 30, comparing read symbols 10 to 30 with the
				// primer's first 20 characters; a 70-base primer gives 60 and compares its first
				// 50.
				int miss = Math.min(readEnd, readStart + primerSequence
						.length());
				byte[] endSequence = seq.getSymbols(readStart, miss);

				byte[] primerBytes = AlphabetTools.convertToBytes(primerSequence.
						substring(0, miss - readStart), AlphabetTools.getDnaAlphabet());
				if (Arrays.equals(endSequence, primerBytes)) {
					// A match moves the trim start past the matched bases, e.g. from 10 to 30.
					trimStart = readStart + primerBytes.length;

					countUnaligned(primer);
					break;
				}
			}

			// Still not matched
			if (trimStart == readStart) {
				// Fall back to best effort.
				trimStart = readStart + overflowTrim;
			}
		}

		// Compute three end trim
		final Feature threeEndFeature = findAdjacentPrimer(cursor,
				SequenceEnd.THREE_PRIME);
		if (threeEndFeature != null) {
			for (final Feature primer : trimRegionLookup.getPrimerFeatures(
					threeEndFeature)) {
				Object[] primerSeqAnns = primer.getAnnotation("Sequence");
				if (primerSeqAnns.length != 1){
					continue;
				}
				String primerSequence = (String) primerSeqAnns[0];
				// Start of the compared stretch at the read's 3' end, floored at the match start:
				// readEnd 60 and a 20-base primer give 40, comparing symbols 40 to 60 with the
				// primer's last 20 characters; a match sets trimEnd to 40.
				int match = Math.max(readStart,readEnd - primerSequence.length());
				byte[] startSequence = seq.getSymbols(match, readEnd);
				byte[] primerBytes = AlphabetTools.convertToBytes(primerSequence.
						substring(primerSequence.length() - (readEnd - match)),
						AlphabetTools.getDnaAlphabet());
				if (Arrays.equals(startSequence, primerBytes)) {
					trimEnd = match;
					countUnaligned(primer);
					break;
				}
			}

			// Still not matched
			if (trimEnd ==readEnd) {
				// Fall back to best effort.
				trimEnd = readEnd - overflowTrim;
			}
		}

		// Trims from both ends can meet or cross, e.g. trimStart 30 and trimEnd 25; null then
		// tells RealignmentBuilder the whole alignment is unaligned.
		if (trimEnd <= trimStart) {
			// Read disappeared
			return null;
		}

		return TrimPointsWithAnnotations.of(TrimPoints.fromMatchPos(cursor, trimStart,
				trimEnd));
	}

	private void countUnaligned(final Feature primer) {
		unalignedCounts.add(primer, 1);
	}

	/**
	 * Finds the trimmed-region feature covering the base just outside the match at the given end,
	 * so only primers directly adjacent to the read are considered.
	 */
	private static Feature findAdjacentPrimer(LocalCursor c, SequenceEnd end) {
		BasicSequence sequence = c.matchSequence();
		Interval i;
		if (end == SequenceEnd.FIVE_PRIME) {
			int start=c.matchStart();
			// A match starting at position 0 has no base before it and so no adjacent primer; the
			// 3' branch does the same at the sequence end.
			if (start == 0) {
				return null;
			}
			i = Interval.createSimple(start - 1,start);
		} else {
			int end3=c.matchEnd();
			if (end3 == sequence.getLength()){
				return null;
			}
			i = Interval.createSimple(end3,end3 + 1);
		}
		Region region = new Region(i);
		Feature r = null;
		for (final Iterator<Feature> fi = sequence.getFeatureIterator(
				FeatureTypes.TRIMMED_REGION); fi.hasNext();) {
			Feature f = fi.next();
			Region r2 = f.getRegion();
			// The feature must lie on the strand for this end and cover the one-base interval next
			// to the match.
			if (!(isPrimerEnd(end, r2) && r2.isIntersecting(region))){
				continue;
			}
			int count = f.getAnnotation("PrimerId").length;
			// Only regions attributed to exactly one primer id are used; the first such feature
			// wins.
			if (count == 1) {
				r = f;
				break;
			}
		}
		return r;
	}

	private static boolean isPrimerEnd(SequenceEnd end, Region r2) {
		Region.Strand s = r2.getStrand();
		// Plus-strand regions count as 5' primers, minus-strand regions as 3' primers.
		return (end == SequenceEnd.FIVE_PRIME
				&& s == Region.Strand.PLUS)
				|| (end == SequenceEnd.THREE_PRIME
						&& s == Region.Strand.MINUS);
	}

	/**
	 * Finish track of used primer-dimers.
	 */
	FeatureTrack finishTrack() {
		// Flushes the last chromosome, which no later startChromosome call would flush.
		flushTracklet();
		return usedTrackBuilder.finish(primerDimerTrack.getFeatureTypes());
	}

	@Override
	public int getRoundCount() {
		return 1;
	}

	@Override
	public void startScatteredLocalAlignment(
			ScatteredLocalAlignment scatteredLocalAlignment, ReadGroup rg,
			int round) {
		realignmentBuilder.setAlignment(scatteredLocalAlignment);
	}

	@Override
	public void handleChildAlignment(LocalAlignmentInfo alignmentInfo,
			int round) {
		LocalCursor cursor = alignmentInfo.getLocalCursor();
		// A null trim from computeTrim marks the whole alignment as unaligned in the builder.
		realignmentBuilder.addTrimmer(alignmentInfo.getChildIndex(),
				cursor,computeTrim(cursor));


	}

	@Override
	public void endScatteredLocalAlignment(
			ScatteredLocalAlignment scatteredLocalAlignment, ReadGroup rg,
			int round) {
		ScatteredLocalAlignment realignment = realignmentBuilder.realign();
		// Alignments with any child trimmed away produce no realignment and are not queued.
		if (realignment != null){
			Realignment r = new Realignment(realignment, rg);
			queue.offer(r);
		}
	}

	/**
	 * Set the queue that receives the realignments.
	 */
	public void setQueue(RealignmentQueue queue) {
		// Must be set before the first endScatteredLocalAlignment, which offers to this queue.
		this.queue = queue;
	}

}

/*
 * Collects matches only for segment types whose shouldHaveMotifPos is true, and only when the
 * alignment carries a motif position in the read. Each accepted match is wrapped in a match that
 * stores that position. The read index and match type are recorded in a shared tracker. Other
 * segment types are rejected with IllegalArgumentException, while matches without a position are
 * refused by returning false.
 */
package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;
import com.zalvevio.genomics.base.immune.clonotype.alignment.PairwiseAlignmentWithMotifPos;

import java.io.IOException;
import java.util.OptionalInt;

public class ClonotypeEntryBuildersWithMotifPos extends AbstractClonotypeEntryBuilders<ClonotypeEntryBuildersWithMotifPos.MatchWithMotifPos> {

	/**
	 * Records which reads produced an accepted match and with which match type. Both add paths
	 * update it.
	 */
	private final Match.MutableMatchedReadsIdx matchedReadIdx = new Match.MutableMatchedReadsIdx();

	private static void checkSegmentType(SegmentType segmentType) {
		if (!segmentType.shouldHaveMotifPos()) {
			throw new IllegalArgumentException("Do not use this class for segments that do not have motif pos");
		}
	}

	@Override
	public boolean shouldAddMatch(long readIdx, OptionalInt segmentMotifPos, SegmentType segmentType, int referenceIdentifier,
			PairwiseAlignmentWithMotifPos alignment) {
		checkSegmentType(segmentType);
		// Only the alignment's motif position decides the answer; the read index, the reference
		// and segmentMotifPos do not affect it.
		if (alignment.getMotifPos().isEmpty()) {
			// We only accept matches with a motif position
			return false;
		}
		return true;
	}

	@Override
	protected void recordMatch(long readIdx, SegmentType segmentType, int referenceIdentifier,
			PairwiseAlignmentWithMotifPos alignment) {
		matchedReadIdx.add(readIdx, alignment.getMatchType());
		addMatch(new MatchWithMotifPos(readIdx, segmentType, referenceIdentifier, alignment));
	}

	@Override
	public boolean addMatch(ProcessedRead processedRead, SegmentType segmentType) {
		checkSegmentType(segmentType);
		if (processedRead.getAlignment().getMotifPos().isEmpty()) {
			// We only accept matches with a motif position
			return false;
		}
		// The match is built before the read index is recorded. MatchWithMotifPos throws on an
		// empty position, which the check above rules out.
		addMatch(new MatchWithMotifPos(processedRead, segmentType));
		matchedReadIdx.add(processedRead.getReadIdx(), processedRead.getAlignment().getMatchType());
		return true;
	}

	public Match.MatchedReadsIdx getMatchedReadsIdx() {
		return matchedReadIdx.toImmutable();
	}

	static class MatchWithMotifPos extends Match {

		/**
		 * Motif position within the read, held as a plain int so it packs as one int. It is 0
		 * after the no-argument constructor until unpackInner sets it.
		 */
		private int readMotifPosition;

		/**
		 * Size estimate for the single packed int written by packInner.
		 */
		private static final int BASE_SIZE = SizeEstimateable.SizeUnit.INTS.toBytes(1);

		public MatchWithMotifPos() {
			super();
		}

		public MatchWithMotifPos(ProcessedRead processedRead, SegmentType segmentType) {
			super(processedRead, segmentType);
			setReadMotifPosition(processedRead.getAlignment().getMotifPos());
		}

		public MatchWithMotifPos(long readIdx, SegmentType segmentType, int referenceIdentifier, PairwiseAlignmentWithMotifPos alignment) {
			super(readIdx, segmentType, referenceIdentifier, alignment);
			setReadMotifPosition(alignment.getMotifPos());
		}

		private void setReadMotifPosition(OptionalInt readMotifPosition) {
			if (readMotifPosition.isEmpty()) {
				throw new IllegalArgumentException("Read motif position cannot be empty");
			}
			this.readMotifPosition = readMotifPosition.getAsInt();
		}

		@Override
		protected OptionalInt getReadMotif() {
			return OptionalInt.of(readMotifPosition);
		}

		@Override
		protected int getEstimatedSizeInBytesInner() {
			return BASE_SIZE;
		}

		@Override
		protected void packInner(BytePackingOutputStream stream) throws IOException {
			// Must stay in step with unpackInner and BASE_SIZE, which read and count exactly this
			// one int.
			stream.packInt(readMotifPosition);
		}

		@Override
		protected void unpackInner(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
			this.readMotifPosition = stream.unpackInt();
		}

	}

}

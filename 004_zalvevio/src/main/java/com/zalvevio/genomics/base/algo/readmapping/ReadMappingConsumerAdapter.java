/*
 * Wraps a match consumer index so that matches reported against the entries of a MaskedReferences
 * layout reach the delegate under the chromosome each entry comes from. Each entry index maps to a
 * source chromosome index and a start offset. Positions are moved by that offset and wrapped by
 * the chromosome length when they fall past its end, or before its start on a circular chromosome.
 * Single matches of paired reads are held in instance fields until the mate arrives; both mates
 * then get rewritten paired-end annotations and are forwarded.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchDescriptor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;

final class ReadMappingConsumerAdapter extends DelegatingMatchConsumerIndex {

	/**
	 * Gives, per entry index, the start offset, the source chromosome index and the genome used in
	 * every translation.
	 */
	private final MaskedReferences layout;

	/**
	 * Pending first mate: these five fields are written together, and a non-null annotation marks
	 * a mate as waiting. They belong to the adapter, not to one consumer, so mates reported
	 * through consumers of different indexes are still joined.
	 */
	private BasicSequence sequence;
	private MatchDescriptor descriptor;
	private PairedEndAnnotation annotation;
	private int referenceIndex;
	private MatchCasBuilder.ReadSource readSource;



	public ReadMappingConsumerAdapter( MaskedReferences layout, CasMatchResult.MatchConsumerIndex mcIndex ) {
		super(mcIndex);
		this.layout = layout;
	}

/**
 * Wraps both mates of a pair with one offset and length, then makes them agree. If only one mate
 * is past the end, shifting past the end is turned off for both. If only one is before the start,
 * both are marked wrapped and both add the length.
 */
private static class PairedDescriptors {
	final ShiftedMatchDescriptor forward;
	final ShiftedMatchDescriptor reverse;

	public PairedDescriptors( int offset, int genomeLength, boolean circular, MatchDescriptor fw, MatchDescriptor rev ) {
		forward = new ShiftedMatchDescriptor(offset, genomeLength, circular, fw);
		reverse = new ShiftedMatchDescriptor(offset, genomeLength, circular, rev);
		// both mates must be shifted the same way
		if (forward.isPastEnd() != reverse.isPastEnd()) {
			forward.setShiftEnabled(false);
			reverse.setShiftEnabled(false);
		}
		// Example: circular length 1000, offset -50, forward at 30 and reverse at 200, match start
		// 0: only forward gives -20, so both add 1000, giving 980 and 1150.
		if (forward.isBeforeStart() != reverse.isBeforeStart()) {
			forward.setWrapped( true );
			reverse.setWrapped( true );
		}
	}

	public ShiftedMatchDescriptor forward() {
		return forward;
	}

	public ShiftedMatchDescriptor reverse() {
		return reverse;
	}

}
	// Moves a match by the reference offset, wrapping it around the chromosome length when it falls outside
	private static class ShiftedMatchDescriptor implements MatchDescriptor {

		private final int offset;
		private final int genomeLength;
		private final MatchDescriptor delegate;
		private boolean shiftEnabled = true;
		private boolean wrapped = false;
		private final boolean circular;

		public ShiftedMatchDescriptor( int offset, int genomeLength, boolean circular, MatchDescriptor delegate ) {
			this.offset = offset;
			this.genomeLength = genomeLength;
			this.circular = circular;
			this.delegate = delegate;
		}

		public void setShiftEnabled( boolean shiftEnabled ) {
			this.shiftEnabled = shiftEnabled;
		}

		public void setWrapped( boolean wrapped ) {
			this.wrapped = wrapped;
		}

		@Override
		public int getMultiMatchCount() {
			return delegate.getMultiMatchCount();
		}

		public boolean isPastEnd() {
			// Tests the reference position less the start position CasTools reads from the match
			// data, plus the offset. Example: length 1000, offset 900, position 150, match start 0
			// gives 1050, past the end.
			return shiftEnabled && delegate.getReferencePosition() - CasTools.getMatchStartPosition(delegate.getMatchData(),0) + offset >= genomeLength;
		}

		public boolean isBeforeStart() {
			// Only circular chromosomes wrap below zero; on linear ones a negative result is left
			// as is.
			return circular && delegate.getReferencePosition() - CasTools.getMatchStartPosition(delegate.getMatchData(),0) + offset < 0;
		}

		@Override
		public int getReferencePosition() {
			// The example above returns 1050 - 1000 = 50. The past-end test comes first, so a
			// wrapped descriptor that is also past the end moves down, not up.
			int p = delegate.getReferencePosition() + offset;
			if (isPastEnd()) {
				return p - genomeLength;
			} else if (wrapped || isBeforeStart()) {
				return p + genomeLength;
			} else {
				return p;
			}
		}

		/**
		 * Match data, gaps and multi-match count pass through unchanged; only the reference
		 * position is translated.
		 */
		@Override
		public byte[] getMatchData() {
			return delegate.getMatchData();
		}

		@Override
		public int[] getGapPositions() {
			return delegate.getGapPositions();
		}

		@Override
		public int[] getGapSizes() {
			return delegate.getGapSizes();
		}

	}

	@Override
	public MatchConsumer getMatchConsumer( final int index, final MatchCasBuilder.ReadSource source ) {
		return new MatchConsumer() {

			@Override
			public void cleanup() {
			}
			@Override
			public ScatteredLocalAlignment addMatch( final BasicSequence seq, final MatchDescriptor match ) {
				// This annotation decides the path: reads without it are forwarded at once, reads
				// with it are joined with the pending mate.
				final PairedEndAnnotation pe = (PairedEndAnnotation) seq.getAnnotation("assembly_paired_end_info");
				if (pe != null) {
					if (annotation == null) {
						// first mate of a pair: keep it until its mate arrives
						ReadMappingConsumerAdapter.this.sequence = seq;
						ReadMappingConsumerAdapter.this.descriptor = match;
						ReadMappingConsumerAdapter.this.annotation = pe;
						ReadMappingConsumerAdapter.this.referenceIndex = index;
						ReadMappingConsumerAdapter.this.readSource = source;
					} else {
						// Second mate: the pending mate's annotation is rebuilt from this mate's
						// match, and it is forwarded with its own index and source, so the first
						// mate reaches the delegate first.
						updateMateAnnotation(ReadMappingConsumerAdapter.this.sequence, ReadMappingConsumerAdapter.this.annotation, match, ReadMappingConsumerAdapter.this.referenceIndex, index);
						addShiftedMatch(ReadMappingConsumerAdapter.this.referenceIndex, ReadMappingConsumerAdapter.this.readSource, ReadMappingConsumerAdapter.this.sequence, ReadMappingConsumerAdapter.this.descriptor);
						// Clearing the marker lets the next paired read start a new pair; the
						// descriptor field, read on the next line, keeps its value until then.
						ReadMappingConsumerAdapter.this.annotation = null;
						updateMateAnnotation(seq, pe, ReadMappingConsumerAdapter.this.descriptor, index, ReadMappingConsumerAdapter.this.referenceIndex);
						addShiftedMatch(index, source, seq, match);
					}
				} else {
					addShiftedMatch(index, source, seq, match);
				}
				// Returns null whether the match was forwarded or only held.
				return null;
			}

			private void addShiftedMatch( final int startIndex, final MatchCasBuilder.ReadSource startSource, final BasicSequence startSeq, final MatchDescriptor startMatch ) {
				// The match goes to the delegate consumer of the source chromosome index, not of
				// the entry index.
				int start = layout.getStartOffset(startIndex);
				int genomeIndex = layout.getSourceIndex(startIndex);
				Chromosome c = layout.getGenome().chromosome(genomeIndex);
				MatchDescriptor forwardMatch = new ShiftedMatchDescriptor(start, c.getLength(), c.isCircular(), startMatch);
				ReadMappingConsumerAdapter.super.getMatchConsumer(genomeIndex, startSource).addMatch(startSeq, forwardMatch);
			}

			// Rebuilds a mate's annotation from the other mate's match start. Same-chromosome
			// mates move by fwIndex's offset with mate index -1. Other mates move by revIndex's
			// offset, with mate index -1 when both indexes share a source chromosome, else
			// revIndex's source index.
			private void updateMateAnnotation( BasicSequence seq, PairedEndAnnotation pe, MatchDescriptor match, int fwIndex, int revIndex ) {
				int start1 = layout.getStartOffset(revIndex);
				int sourceIndex = layout.getSourceIndex(revIndex);
				Chromosome c1 = layout.getGenome().chromosome(sourceIndex);
				int start2 = layout.getStartOffset(fwIndex);
				int previousSourceIndex = layout.getSourceIndex(fwIndex);
				Chromosome c2 = layout.getGenome().chromosome(previousSourceIndex);
				final int position = CasTools.getMatchStartPosition(match.getMatchData(), 0);
				PairedEndAnnotation pea;
				if (pe.isMateOnSameChromosome()) {
					pea = moveAnnotation(pe, start2, -1, position, c1.isCircular(), c2.getLength() );
				} else {
					pea = moveAnnotation(pe, start1, (sourceIndex == previousSourceIndex) ? -1 : sourceIndex, position, c1.isCircular(), c2.getLength() );
				}
				if (seq instanceof ClcObject) {
					((ClcObject) seq).startNoUndoBlock();
				}
				seq.addAnnotation("assembly_paired_end_info", pea);
				if (seq instanceof ClcObject) {
					((ClcObject) seq).endNoUndoBlock();
				}
			}

			private PairedEndAnnotation moveAnnotation( PairedEndAnnotation pe, final int start, final int mateIndex, final int position, boolean circular, int c2Length ) {
				// Mate index -1 uses the passed length; any other uses the annotation's own
				// reference length.
				int c1Length = mateIndex == -1 ? c2Length : pe.getReferenceLength();
				int start1, start2;
				// Same wrap rule as ShiftedMatchDescriptor, on main start and end. Example: start
				// 500, length 1000, main start 600, end 700, position 0: 1100 ≥ 1000 gives 100 and
				// 200.
				if (pe.getMainStart() - position + start >= c1Length) {
					start1 = pe.getMainStart() + start - c1Length;
					start2 = pe.getMainEnd() + start - c1Length;
				} else if (circular && pe.getMainStart() - position + start < 0) {
					start1 = pe.getMainStart() + start + c1Length;
					start2 = pe.getMainEnd() + start + c1Length;
				} else {
					start1 = pe.getMainStart() + start;
					start2 = pe.getMainEnd() + start;
				}
				// Reference name and length are only set for a real mate index; otherwise null and
				// 0 are passed.
				pe = pe.getMovedPairedEndAnnotation( start1, start2,
						pe.getMatchCount(), pe.isLeft(), pe.getReversed(),
						mateIndex,
						mateIndex != -1 ? pe.getReferenceName() : null,
						mateIndex != -1 ? c1Length : 0 );
				return pe;
			}

			@Override
			public PairedEndLocalAlignment addPairedMatch( final BasicSequence seq1, final MatchDescriptor match1,
					final BasicSequence seq2, final MatchDescriptor match2 ) {
				// Both mates use this consumer's one index, so they share one offset and
				// chromosome.
				int start1 = layout.getStartOffset(index);
				int sourceIndex = layout.getSourceIndex(index);
				Chromosome c1 = layout.getGenome().chromosome(sourceIndex);
				PairedDescriptors pd = new PairedDescriptors(start1, c1.getLength(), c1.isCircular(), match1, match2);
				return ReadMappingConsumerAdapter.super.getMatchConsumer(sourceIndex, source).addPairedMatch(seq1, pd.forward(), seq2, pd.reverse());
			}

			// Only the two descriptor-based methods above are supported; each other add, count or
			// indexer call throws UnsupportedOperationException.
			public LocalAlignment addMatch( final BasicSequence seq, final int refStart, final int refEnd, final boolean[] used, final int gapsUsed, final boolean[] sequenceMap ) {
				throw new UnsupportedOperationException();
			}

			@Override
			public LocalAlignment addMatch( final BasicSequence seq, final int segment, final BasicLocalAlignment match ) {
				throw new UnsupportedOperationException();
			}

			public PairedEndLocalAlignment addPairedMatch( final int refStart1, final BasicSequence seq1, final int refEnd1, final boolean[] used1, final int gapsUsed1, final boolean[] sequenceMap1, final BasicSequence seq2, final int refStart2, final boolean[] used2, final int gapsUsed2, final boolean[] sequenceMap2 ) {
				throw new UnsupportedOperationException();
			}
			public int getReadCount() {
				throw new UnsupportedOperationException();
			}
			public int getMatchCount() {
				throw new UnsupportedOperationException();
			}
			public LocalAlignment addSplicedMatch( final BasicSequence seq, final int refStart, final int refEnd, final boolean[] sequenceUsed, final int gapsUsed, final boolean[] sequenceMap, final int[] insertionPositions, final int[] insertionSizes ) {
				throw new UnsupportedOperationException();
			}
			public PairedEndLocalAlignment addPairedSpliceMatch( final int refStart1,
					final BasicSequence seq1, final int refEnd1, final boolean[] used1, final int gapsUsed1, final boolean[] sequenceMap1, final int[] insertionPositions1, final int[] insertionSizes1,
					final BasicSequence seq2, final int refStart2, final boolean[] used2, final int gapsUsed2, final boolean[] sequenceMap2, final int[] insertionPositions2, final int[] insertionSizes2
					) {
				throw new UnsupportedOperationException();
			}
			@Override
			public ScatteredLocalAlignment addCloneOf( final ScatteredLocalAlignment clone, final ReadGroup readGroup ) {
				throw new UnsupportedOperationException();
			}
			public ScatteredLocalAlignment addCloneOf( final ScatteredLocalAlignment clone, final int forwardRefStart, final ReadGroup readGroup ) {
				throw new UnsupportedOperationException();
			}
			@Override
			public ScatteredLocalAlignment addCloneOf( final ScatteredLocalAlignment clone, final BasicLocalAlignment[] forwardBuf, final ReadGroup readGroup ) {
				throw new UnsupportedOperationException();
			}
			@Override
			public ReadGroupIndexer getReadGroupIndexer() {
				throw new UnsupportedOperationException();
			}

		};
	}

	@Override
	public String getReferenceName( int index ) {
		// Name and length come from the source chromosome, matching the coordinates the shifted
		// descriptors produce.
		return layout.getGenome().chromosome(layout.getSourceIndex(index)).getName();
	}

	@Override
	public int getReferenceLength( int index ) {
		return layout.getGenome().chromosome(layout.getSourceIndex(index)).getLength();
	}

}

/*
 * Cuts a set number of alignment columns off each end of a BasicLocalAlignment, as given by
 * TrimPoints, and records the match-sequence regions that were cut away. The constructor does all
 * the work: it moves a LocalCursor to find the new main and match starts and the slice of columns
 * to keep, then builds a new alignment from that slice of residues. moveAlignmentMatchStart shifts
 * the match side and the recorded regions together, and the getters expose the result.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

public final class BasicLocalAlignmentTrimmer {
	
	private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
	private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FACTORY_MANAGER.getSequenceClusterFactory();
	
	private BasicLocalAlignment alignment;
	private Region fivePrimeRegion;
	private Region threePrimeRegion;
	
	public BasicLocalAlignmentTrimmer(LocalCursor cursor, TrimPoints trimPoints, BasicLocalAlignment alignment) {	
		int fivePrimeTrim = trimPoints.getFivePrimeTrim();
		int threePrimeTrim = trimPoints.getThreePrimeTrim();
		// At least one column must remain after trimming; for example, length 10 with trims 4 and
		// 6 throws.
		if (cursor.length() <= fivePrimeTrim + threePrimeTrim) {
			throw new IllegalArgumentException(String.format("Cannot use '%s' to trim alignment '%s'", trimPoints, alignment));
		}
		
		// With no trim, the given alignment is kept as is and both regions stay null.
		if (trimPoints.nothingToTrim()) {
			this.alignment = alignment;
		} else {
			int mainStart = cursor.mainStart();
			int matchStart = cursor.matchStart();
			
			// Column fivePrimeTrim is the first kept column; the cursor stays there for the 5'
			// values read below.
			cursor.moveTo(fivePrimeTrim);
			
			int startCut;
			if (fivePrimeTrim == 0) {
				startCut = 0;
			} else {
				// position() turns a negative cursor position into its bitwise complement, for
				// example -1 into 0 and -5 into 4, and leaves other positions unchanged.
				mainStart = position(cursor.mainPosition());
				matchStart = position(cursor.matchPosition());
				// The match padding is added to the cursor column to get the slice start passed to
				// getMainResidues and getMatchResidues.
				startCut = cursor.localAlignmentPosition() + cursor.matchPadding();			
			}
			
			int endCut;
			if (threePrimeTrim == 0) {
				// With no 3' trim, the slice runs to the full length plus the padding.
				endCut = cursor.length() + cursor.matchPadding();
			} else {			
				// Column length minus threePrimeTrim is the first dropped column; for example,
				// length 20 with a trim of 3 gives column 17.
				cursor.moveTo(cursor.length() - threePrimeTrim);
				endCut = cursor.localAlignmentPosition() + cursor.matchPadding();
			}
			
			boolean[] mainResidues = alignment.getMainResidues(startCut,endCut);
			boolean[] matchResidues = alignment.getMatchResidues(startCut,endCut);
			
			this.alignment = SEQUENCE_CLUSTER_FACTORY.createBasicLocalAlignment(mainStart,mainResidues,matchStart,matchResidues);
			int newMatchEnd = this.alignment.getMatchEndPosition();
			
			if (fivePrimeTrim > 0) {
				// The 5' region ends at the new match start; for example, matchStart 100 with a
				// trim of 5 gives 95 to 100, on the plus strand.
				fivePrimeRegion = new Region(matchStart - fivePrimeTrim, matchStart, Region.Strand.PLUS);
			}
			if (threePrimeTrim > 0) {
				// The 3' region starts at the trimmed alignment's match end, on the minus strand.
				threePrimeRegion = new Region(newMatchEnd, newMatchEnd + threePrimeTrim, Region.Strand.MINUS);
			}
		}
	}
	
	/**
	 * Moves the start of the match sequence relative to the main sequence,
	 * shifting the trimmed regions by the same amount.
	 */
	public void moveAlignmentMatchStart(int moveIndexes) {
		// The main start is kept and only the match start moves; the trimmed regions get the same
		// shift.
		alignment = SEQUENCE_CLUSTER_FACTORY.createMovedBasicLocalAlignment(alignment, alignment.getMainStartPosition(), alignment.getMatchStartPosition() + moveIndexes);
		
		if (fivePrimeRegion != null) {
			fivePrimeRegion = moveRegion(fivePrimeRegion, moveIndexes);
		}
		if (threePrimeRegion != null) {
			threePrimeRegion = moveRegion(threePrimeRegion, moveIndexes);
		}
	}
	
	private Region moveRegion(Region region, int moveIndexes) {
		// The region is rebuilt from its outer bounds shifted by moveIndexes, and its strand is
		// kept.
		return new Region(region.getFirstPos().getMin() + moveIndexes, region.getLastPos().getMax() + moveIndexes, region.getStrand());
	}

	private static int position(int pos) {
		return pos < 0 ? ~pos : pos;
	}

	/**
	 * This is true when neither end was cut, since a region is only set for a positive trim.
	 */
	public boolean nothingToTrim() {
		return fivePrimeRegion == null && threePrimeRegion == null;
	}
	
	public Region getFivePrimeTrimmedRegion() {		
		return fivePrimeRegion;
	}
	
	public Region getThreePrimeTrimmedRegion() {
		return threePrimeRegion;
	}
	
	public BasicLocalAlignment getTrimmedBasicLocalAlignment() {
		return alignment;
	}
}

/*
 * Maps a motif position given in reference segment coordinates onto read coordinates, and cuts out
 * the CDR3 between the V and J motifs. findMotifPosition picks the sub-alignment to use: for
 * paired-end matches it takes the mate chosen by the match type, and otherwise the first child
 * alignment. convertMotifInMainToMatch then walks that alignment column by column to translate the
 * position, returning empty unless the three-base motif is aligned on both sides. extractCdr3
 * slices the read symbols, and the quality scores when present, between the two read positions.
 */
package com.zalvevio.genomics.base.immune;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.genomics.base.immune.clonotype.Match;

import java.util.Arrays;
import java.util.Optional;
import java.util.OptionalInt;

public class Cdr3ExtractionTools {

	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private Cdr3ExtractionTools() {
		throw new AssertionError();
	}

	/**
	 * Get the position of a motif in segments in terms of the given alignment, see index convention in {@link
	 * Match#getVMotifPosition()} and {@link Match#getJMotifPosition()}, return {@link OptionalInt#empty()} if the motif
	 * is excluded by the given alignment
	 */
	public static OptionalInt convertMotifInMainToMatch( BasicLocalAlignment alignment, int mainPos ) {
		// Two counters start at the main and match start positions and advance per column only
		// where that side has a residue, so a gap on one side moves just the other counter.
		int matchLength = alignment.getMatchLength();
		boolean[] mainResidues = alignment.getMainResidues( 0, matchLength );
		boolean[] matchResidues = alignment.getMatchResidues( 0, matchLength );
		int matchIndex = alignment.getMatchStartPosition();
		int mainIndex = alignment.getMainStartPosition();
		// A motif that begins before the aligned part of the main sequence cannot be mapped.
		if ( mainIndex > mainPos ) {
			return OptionalInt.empty();
		}
		for ( int i = 0; i < matchLength; i++ ) {
			if ( mainResidues[ i ] ) {
				mainIndex++;
			}
			if ( matchResidues[ i ] ) {
				matchIndex++;
			}
			// Counters are advanced before this test; e.g. main start 10, match start 0, mainPos
			// 12 and no gaps give mainIndex 12 at i = 1, and if columns 1..3 align on both sides
			// the result is match position 2.
			if ( mainIndex == mainPos ) {
				boolean motifIsFullyCovered = true;
				// The motif needs columns i, i+1 and i+2 to hold residues on both sides, and the
				// test also requires i + 3 < matchLength; otherwise the result is empty.
				if ( i + 3 < matchLength ) {
					for ( int j = 0; j < 3; j++ ) {
						if ( !mainResidues[ i + j ] || !matchResidues[ i + j ] ) {
							motifIsFullyCovered = false;
							break;
						}
					}
				}
				else {
					motifIsFullyCovered = false;
				}
				if ( motifIsFullyCovered ) {
					return OptionalInt.of( matchIndex );
				}
				else {
					return OptionalInt.empty();
				}
			}
		}
		// mainPos lies beyond the last aligned main residue.
		return OptionalInt.empty();
	}

	/**
	 * INVALID is turned into an empty result here instead of reaching the overload, which would
	 * throw for it.
	 */
	static OptionalInt findMotifPosition( final ScatteredLocalAlignment match, final int segmentMotifPos ) {
		final Match.MatchType matchType = Match.MatchType.get( match );
		if ( matchType == Match.MatchType.INVALID ) {
			return OptionalInt.empty();
		}
		return findMotifPosition( match, matchType, segmentMotifPos );
	}

	public static OptionalInt findMotifPosition(
		final ScatteredLocalAlignment match,
		final Match.MatchType matchType,
		final int segmentMotifPos
	) {
		// R1_FWD_R2_REV reads the motif from R2 and R1_REV_R2_FWD from R1; any single-read type is
		// rejected for a paired alignment, while a non-paired alignment always uses its first
		// child.
		if ( match instanceof PairedEndLocalAlignment ) {
			final PairedEndLocalAlignment seedAlignment = (PairedEndLocalAlignment) match;
			return (OptionalInt) switch ( matchType ) {
				case R1_FWD_R2_REV -> getMotifPositionFromR2( segmentMotifPos, seedAlignment );
				case R1_REV_R2_FWD -> getMotifPositionFromR1( segmentMotifPos, seedAlignment );
				case R1_FWD, R1_REV, R2_FWD, R2_REV, INVALID ->
					throw new IllegalArgumentException( "Unexpected match type " + matchType );
				default -> throw new IllegalArgumentException( "Unknown match type " + matchType );
			};
		}
		else {
			return convertMotifInMainToMatch( match.getChildLocalAlignment( 0 ), segmentMotifPos );
		}
	}

	private static OptionalInt getMotifPositionFromR1( final int segmentMotifPos, final PairedEndLocalAlignment seedAlignment ) {
		// isLeftR1 decides whether R1 is the left or the right side of the pair.
		final boolean leftIsR1 = Match.MatchType.isLeftR1( seedAlignment );
		return getMotifPosition( seedAlignment, leftIsR1, segmentMotifPos );
	}

	private static OptionalInt getMotifPositionFromR2( final int segmentMotifPos, final PairedEndLocalAlignment seedAlignment ) {
		final boolean leftIsR2 = !Match.MatchType.isLeftR1( seedAlignment );
		return getMotifPosition( seedAlignment, leftIsR2, segmentMotifPos );
	}

	private static OptionalInt getMotifPosition( final PairedEndLocalAlignment pairedAlignment, final boolean useLeft, final int segmentMotifPos ) {
		final CompoundLocalAlignment alignment = useLeft ? pairedAlignment.getLeftLocalAlignment() : pairedAlignment.getRightLocalAlignment();
		// Only the first child is used, so this side is expected to hold exactly one.
		assert alignment.getChildLocalAlignmentCount() == 1;
		OptionalInt motifPosition = convertMotifInMainToMatch( alignment.getChildLocalAlignment( 0 ), segmentMotifPos );
		if ( motifPosition.isEmpty() ) return OptionalInt.empty();
		if ( !useLeft ) {
			// Right-side positions are shifted down by the left sequence length, e.g. 170 with a
			// left length of 150 becomes 20.
			motifPosition = OptionalInt.of( motifPosition.getAsInt() - pairedAlignment.getLeftSequenceLength() );
		}
		return motifPosition;
	}

	public static Optional<Cdr3WithQualityScores> extractCdr3(
		final BasicSequence readSequence,
		final int vMotifPos,
		final int jMotifPos
	) {
		// Requires 0 <= vMotifPos < jMotifPos < length; e.g. a length of 100 with positions 10 and
		// 40 passes, while jMotifPos 100 is rejected.
		if ( vMotifPos < 0 || vMotifPos >= jMotifPos || jMotifPos >= readSequence.getLength() ) {
			return Optional.empty();
		}
		final byte[] cdr3 = readSequence.getSymbols( vMotifPos, jMotifPos );
		// Stays null when the read has no quality scores; otherwise copyOfRange takes indexes
		// vMotifPos up to jMotifPos - 1, e.g. 30 scores for 10..40.
		byte[] qs = null;
		if ( TraceDataTools.hasQualityScores( readSequence ) ) {
			qs = Arrays.copyOfRange( TraceDataTools.getAllQualityScores( readSequence ), vMotifPos, jMotifPos );
		}
		return Optional.of( new Cdr3WithQualityScores( cdr3, qs ) );
	}

	/**
	 * Holds the arrays exactly as passed in; getQs returns null for reads without quality scores.
	 */
	public static class Cdr3WithQualityScores {
		private final byte[] cdr3;
		private final byte[] qs;

		public Cdr3WithQualityScores( final byte[] cdr3, final byte[] qs ) {
			this.cdr3 = cdr3;
			this.qs = qs;
		}

		public byte[] getCdr3() {
			return cdr3;
		}

		public byte[] getQs() {
			return qs;
		}
	}
}

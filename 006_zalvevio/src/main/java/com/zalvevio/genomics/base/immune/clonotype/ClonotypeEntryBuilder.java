/*
 * Gathers the V, J and other segment matches found for one read pair and turns them into a single
 * clonotype. Each match call appends the motif position, alignment, match type and reference
 * segment to the shared GeneSegmentHolders. It then tries to cut a CDR3 from every compatible V–J
 * pairing and keeps the best one. finishClonotype must run next: it fixes the common chain and
 * match type, filters optional segments and keeps only good matches. Accessors that need a result
 * throw IllegalStateException unless the clonotype is valid.
 */
package com.zalvevio.genomics.base.immune.clonotype;

import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.immune.AminoAcidTranslationTools;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentRegion;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentWithScore;
import com.zalvevio.api.genomics.base.immune.alignment.ClonotypeRead;
import com.zalvevio.api.genomics.base.immune.alignment.DefaultClonotypeRead;
import com.zalvevio.api.genomics.base.immune.clonotype.ProductiveStatus;
import com.zalvevio.api.genomics.base.immune.references.Chain;
import com.zalvevio.api.genomics.base.immune.references.SegmentType;
import com.zalvevio.api.genomics.base.immune.references.SimpleSegmentId;
import com.zalvevio.genomics.base.immune.Cdr3ExtractionTools;
import com.zalvevio.genomics.base.immune.references.ImmuneReferencesImpl;
import com.zalvevio.genomics.base.immune.references.ReferenceSegmentImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

public class ClonotypeEntryBuilder {

	/**
	 * Parallel per-segment-type lists of motif positions, alignments, match types and segments.
	 * List positions line up across them, which checkSameSize enforces.
	 */
	private final GeneSegmentHolders holders;

	private BasicSequence r1;
	private BasicSequence r2;
	/**
	 * Holds the read the CDR3 was cut from, oriented as it was used for extraction. It stays null
	 * until extractCdr3 gets past its checks.
	 */
	private ClonotypeRead read;

	private ProductiveStatus status;
	/**
	 * Holds the best CDR3 so far, with its quality scores and productive status. cdr3 stays null
	 * until the first successful extraction, and while it is null isValid is false.
	 */
	private byte[] cdr3;
	private byte[] cdr3QualityScores;

	private boolean clonotypeIsFinished;

	// Set in finishClonotype
	private Chain chain;
	private Match.MatchType matchType;

	public ClonotypeEntryBuilder() {
		this.holders = new GeneSegmentHolders();
		this.chain = null;
		this.matchType = null;

		this.clonotypeIsFinished = false;

		this.cdr3 = null;
		this.cdr3QualityScores = null;
		this.status = null;

		this.r1 = null;
		this.r2 = null;
		this.read = null;
	}

	/**
	 * Add match.
	 *
	 * @param r1
	 * @param r2
	 * @param match
	 * @param references
	 * @param dnaToProteinTranslator
	 * @return this builder
	 */
	public ClonotypeEntryBuilder match(BasicSequence r1, BasicSequence r2, Match match, ImmuneReferencesImpl references,
			Translator dnaToProteinTranslator) {
		// The read pair is recorded first so that extractCdr3 can pick r1 or r2. The motif,
		// alignment, match type and segment additions all come before extractCdr3, which checks
		// that the list sizes agree.
		read(r1, r2);
		SegmentType segmentType = match.getSegmentType();
		motifPos(match.getReadMotif(), segmentType);
		alignment(match.getAlignmentResult(), segmentType);
		matchType(match.getMatchType(), segmentType);
		int referenceIdentifier = match.getReferenceIdentifier();
		ReferenceSegmentImpl referenceSegment = references.getReferenceSegment(referenceIdentifier);
		// A reference whose segment type differs from the match's is rejected with
		// IllegalArgumentException before its segment is added.
		if (referenceSegment.getSegmentType() != segmentType) {
			throw new IllegalArgumentException(
					"Match and reference do not agree on segment type, got " + segmentType + " and " + referenceSegment.getSegmentType());
		}
		segment(referenceSegment);
		extractCdr3(segmentType, dnaToProteinTranslator);
		return this;
	}

	/**
	 * The first call stores each read. Later calls must pass reads with identical sequence
	 * strings, so every match in one builder comes from the same read pair.
	 */
	public ClonotypeEntryBuilder read(BasicSequence r1, BasicSequence r2) {
		if (this.r1 == null) {
			this.r1 = r1;
		} else {
			validate(this.r1, r1);
		}
		if (this.r2 == null) {
			this.r2 = r2;
		} else {
			validate(this.r2, r2);
		}
		return this;
	}

	private static void validate(BasicSequence bs1, BasicSequence bs2) {
		if (!bs1.getString().equals(bs2.getString())) {
			throw new IllegalArgumentException(
					"Have read " + bs1.getString() + " but trying to add read " + bs2.getString() + " to the same clonotype");
		}
	}

	public ClonotypeEntryBuilder segment(ReferenceSegmentImpl segment) {
		holders.addSegment(segment);
		return this;
	}

	/**
	 *
	 * @param motifPos
	 * @param segmentType
	 * @return this builder
	 */
	public ClonotypeEntryBuilder motifPos(int motifPos, SegmentType segmentType) {
		return motifPos(OptionalInt.of(motifPos), segmentType);
	}

	public ClonotypeEntryBuilder motifPos(OptionalInt motifPos, SegmentType segmentType) {
		holders.addMotifPos(motifPos, segmentType);
		return this;
	}

	public ClonotypeEntryBuilder alignment(AlignmentWithScore alignment, SegmentType segmentType) {
		holders.addAlignment(alignment, segmentType);
		return this;
	}

	public ClonotypeEntryBuilder matchType(Match.MatchType matchType, SegmentType segmentType) {
		holders.addMatchType(matchType, segmentType);
		return this;
	}

	/**
	 * Extracts cdr3s for one specific set of gene segments
	 *
	 * indices hold order in creation
	 *
	 * @param dnaToProteinTranslator
	 * @param segmentType
	 * @return this builder
	 *
	 */
	public ClonotypeEntryBuilder extractCdr3(SegmentType segmentType, Translator dnaToProteinTranslator) {
		if (segmentType != SegmentType.J && segmentType != SegmentType.V) {
			return this;
		}

		holders.checkSameSize(segmentType);

		if (!holders.hasMotifPosSet()) {
			return this;
		}

		Match.MatchType vMatchType = holders.getLastMatchType(SegmentType.V);
		Match.MatchType jMatchType = holders.getLastMatchType(SegmentType.J);

		// The most recent V and J must lie on the same read in the same direction; otherwise this
		// match cannot yield a CDR3.
		if (!vMatchType.isSameReadAndDirection(jMatchType)) {
			return this;
		}

		if (jMatchType.hasBothR1AndR2()) {
			// Should not get this case
			throw new IllegalStateException("Did not expect a match for J to contain both R1 and R2");
		}

		BasicSequence bs = jMatchType.getRead(r1, r2);
		boolean shouldReverseRead = jMatchType.isReversed();
		// The shared read object is reverse-complemented in place for extraction and flipped back
		// below, so later matches and callers see it in its original orientation.
		if (shouldReverseRead) {
			bs.reverseComplement();
		}
		if (read == null) {
			// We expect all other reads encountered to be the same, this is
			// asserted in 1, below
			read = new DefaultClonotypeRead(bs);
		} else {
			// 1.
			if (!bs.getName().equals(read.getName())) {
				// A repeat extraction must come from a read with the same name as the first one.
				throw new IllegalStateException("Trying to extract multiple ambiguous CDR3 matches from different reads");
			}
		}
		read = new DefaultClonotypeRead(bs);
		extractCdr3IfPossible(segmentType, bs, dnaToProteinTranslator);

		// Reverse again
		if (shouldReverseRead) {
			bs.reverseComplement();
		}
		return this;
	}

	private void extractCdr3IfPossible(SegmentType segmentType, BasicSequence bs, Translator dnaToProteinTranslator) {
		if (segmentType != SegmentType.V && segmentType != SegmentType.J) {
			return;
		}

		if (holders.hasMotifPosSet()) {
			holders.checkSameSize();
			int vMotifPosSize = holders.getMotifPosSize(SegmentType.V);
			int jMotifPosSize = holders.getMotifPosSize(SegmentType.J);
			// Pairs the newly added entry, the last index of its type, with every entry of the
			// other type, so each V–J pair is tried when the later of its two matches arrives.
			// With two V entries and a first J, the pairs are (V0,J0) and (V1,J0).
			if (segmentType == SegmentType.J) {
				int jIndex = jMotifPosSize - 1;
				for (int vIndex = 0; vIndex < vMotifPosSize; ++vIndex) {
					extractCdr3IfPossible(vIndex, jIndex, bs, dnaToProteinTranslator);
				}
			} else if (segmentType == SegmentType.V) {
				int vIndex = vMotifPosSize - 1;
				for (int jIndex = 0; jIndex < jMotifPosSize; ++jIndex) {
					extractCdr3IfPossible(vIndex, jIndex, bs, dnaToProteinTranslator);
				}
			}
		}
	}

	private void extractCdr3IfPossible(int vIndex, int jIndex, BasicSequence bs, Translator dnaToProteinTranslator) {
		Map<SegmentType, Integer> index = Map.of(SegmentType.J, jIndex, SegmentType.V, vIndex);
		if (!holders.sameReadAndDirection(index)) {
			return;
		}

		if (!holders.sameChain(index)) {
			return;
		}

		AlignmentWithScore vAlignment = holders.getAlignment(SegmentType.V, index);
		int vMotifPos = holders.getMotifPos(SegmentType.V, index);

		AlignmentWithScore jAlignment = holders.getAlignment(SegmentType.J, index);
		int jMotifPos = holders.getMotifPos(SegmentType.J, index);
		// The V alignment must end before the J motif, and the J alignment must start after the V
		// motif. For example, V motif 30, V end 40, J start 60 and J motif 70 pass both tests, and
		// the CDR3 is cut using positions 30 and 70.
		if (vAlignment.getEnd() >= jMotifPos) {
			// Overlapping
			return;
		}
		if (jAlignment.getStart() <= vMotifPos) {
			return;
		}
		// The read has an entire CDR3, but the CDR3 reported may not be unique
		Optional<Cdr3ExtractionTools.Cdr3WithQualityScores> optionalCdr3 = Cdr3ExtractionTools.extractCdr3(bs, vMotifPos, jMotifPos);
		if (!optionalCdr3.isPresent()) {
			return;
		}
		byte[] cdr3 = optionalCdr3.get().getCdr3();
		byte[] cdr3QualityScores = optionalCdr3.get().getQs();

		ProductiveStatus status = AminoAcidTranslationTools.getProductiveStatus(cdr3, dnaToProteinTranslator);

		if (this.cdr3 == null) {
			// first attempt, we have something
			setCdr3(index, cdr3, cdr3QualityScores, status);
			return;
		}
		// If we get exactly the same CDR3, we add the index as a good match instead
		if (Arrays.equals(this.cdr3, cdr3)) {
			// An identical CDR3 keeps the current sequence. Quality scores are adopted if none are
			// held yet; otherwise they are merged position by position to the higher value, so 20
			// and 35 give 35.
			if (this.cdr3QualityScores == null) {
				// We might not have the quality scores yet
				this.cdr3QualityScores = cdr3QualityScores;
			} else if (!Arrays.equals(this.cdr3QualityScores, cdr3QualityScores)) {
				// Keep the highest quality score at each position
				for (int i = 0; i < cdr3QualityScores.length; ++i) {
					this.cdr3QualityScores[i] = (byte) Math.max(this.cdr3QualityScores[i], cdr3QualityScores[i]);
				}
			}
			// If some position is already flagged good in both the V and J lists, the method
			// returns; otherwise this pair is also flagged good.
			List<Boolean> alreadyHasThisV = holders.getGoodMatches(SegmentType.V, index);
			List<Boolean> alreadyHasThisJ = holders.getGoodMatches(SegmentType.J, index);
			for (int i = 0; i < alreadyHasThisV.size(); ++i) {
				if (alreadyHasThisV.get(i) && alreadyHasThisJ.get(i)) {
					return;
				}
			}
			holders.addGoodMatch(SegmentType.V, index);
			holders.addGoodMatch(SegmentType.J, index);
			return;
		}
		// A productive candidate replaces a best that is not productive. A candidate of equal
		// status, or any candidate while the best is not productive, replaces it only when
		// strictly shorter. A candidate that is not productive never displaces a productive best,
		// and a tie in length keeps the earlier one.
		if ((status == ProductiveStatus.PRODUCTIVE) && (this.status != ProductiveStatus.PRODUCTIVE)) {
			// It is productive, prefer it
			setCdr3(index, cdr3, cdr3QualityScores, status);
		} else {
			if ((this.status != ProductiveStatus.PRODUCTIVE) || (this.status == status)) {
				// Only update if we're better
				if (cdr3.length < this.cdr3.length) {
					// prefer shorter if status is equal
					setCdr3(index, cdr3, cdr3QualityScores, status);
				}
			}
		}
	}

	/**
	 * Replaces the CDR3, its scores and its status together, and flags this V–J pair through
	 * setGoodMatch rather than the addGoodMatch used for an equal CDR3.
	 */
	private void setCdr3(Map<SegmentType, Integer> index, byte[] cdr3, byte[] cdr3QualityScores, ProductiveStatus status) {
		this.cdr3 = cdr3;
		this.cdr3QualityScores = cdr3QualityScores;
		this.status = status;
		holders.setGoodMatch(SegmentType.J, index);
		holders.setGoodMatch(SegmentType.V, index);
	}

	/**
	 *
	 * Only returns the segment types that are contained in the set that was passed in
	 *
	 * @param segmentTypes
	 * @return the identified segment types
	 *
	 */
	public Set<SegmentType> getIdentifiedSegmentTypes(Set<SegmentType> segmentTypes) {
		return holders.getIdentifiedSegmentTypes(segmentTypes);
	}

	/**
	 * @return the segment ids for each segment type
	 */
	public Map<SegmentType, List<List<SimpleSegmentId>>> getSegmentIds() {
		// Keeps one inner list per match, limited to the chain and match type fixed by
		// finishClonotype.
		Map<SegmentType, List<List<SimpleSegmentId>>> segmentIds = getBySegmentType(segmentType -> getSegmentIds(segmentType));
		return segmentIds;
	}

	private List<List<SimpleSegmentId>> getSegmentIds(SegmentType segmentType) {
		List<List<String>> segmentIds = holders.getSegmentIds(segmentType, chain, matchType);
		return segmentIds.stream().map(ids -> SimpleSegmentId.ofAll(ids)).toList();
	}

	private <T> Map<SegmentType, T> getBySegmentType(Function<SegmentType, T> f) {
		checkValidClonotype();
		Map<SegmentType, T> result = SegmentType.toMap(segmentType -> f.apply(segmentType));
		return result;
	}

	/**
	 * @return the alignments for each segment type
	 */
	public Map<SegmentType, List<AlignmentWithScore>> getAlignments() {
		checkValidClonotype();
		Map<SegmentType, List<AlignmentWithScore>> alignments = SegmentType.toMap(
				segmentType -> holders.getAlignments(segmentType, chain, this.matchType)
		);
		return alignments;
	}

	/**
	 * Make the assumption that we have all segments after this point
	 */
	public ClonotypeEntryBuilder finishClonotype() {
		// The finished flag is set first, so isValid can be called even when an early return
		// leaves the chain or match type null and the clonotype invalid.
		this.clonotypeIsFinished = true;
		this.chain = holders.getCommonChainForRequiredSegments();
		if (chain == null) {
			return this;
		}
		this.matchType = holders.getCommonMatchTypeForRequiredSegments();
		if (matchType == null) {
			return this;
		}
		// getVAndJLocation checks validity, so this step relies on extractCdr3 having already set
		// the read and a CDR3.
		VAndJLocation vEndAndJStart = getVAndJLocation();
		// If the optional segments cannot be placed against the V and J positions, clearing the
		// chain makes isValid return false.
		if (!holders.setGoodMatchesForOptionalSegments(chain, matchType, vEndAndJStart)) {
			this.chain = null;
			return this;
		}
		holders.keepOnlyGoodMatches();
		return this;
	}

	private void checkFinished() {
		if (!this.clonotypeIsFinished) {
			throw new IllegalStateException("Clonotype needs to be finished first");
		}
	}

	public boolean isValid() {
		checkFinished();
		return (read != null) && (chain != null) && (this.matchType != null) && (cdr3 != null);
	}

	private void checkValidClonotype() {
		if (!this.isValid()) {
			throw new IllegalStateException("Clonotype is not valid");
		}
	}

	public VAndJLocation getVAndJLocation() {
		checkValidClonotype();

		List<AlignmentWithScore> vAligments = holders.getAlignments(SegmentType.V, chain, this.matchType);
		// Takes the earliest V end and the latest J start and end. For example, V ends 100 and 104
		// with J starts 150 and 156 give vEnd 100 and jStart 156. getAsInt throws
		// NoSuchElementException if either list is empty.
		int vEnd = vAligments.stream().mapToInt(alignmentResult -> alignmentResult.getEnd()).min().getAsInt();

		List<AlignmentWithScore> jAligments = holders.getAlignments(SegmentType.J, chain, this.matchType);
		int jStart = jAligments.stream().mapToInt(alignmentResult -> alignmentResult.getStart()).max().getAsInt();
		int jEnd = jAligments.stream().mapToInt(alignmentResult -> alignmentResult.getEnd()).max().getAsInt();

		return new VAndJLocation(vEnd, jStart, jEnd);
	}

	public AlignmentRegion getRegionBetweenVAndJ() {
		return getVAndJLocation().getRegionBetweenVAndJ();
	}

	public Match.MatchType getMatchType() {
		return this.matchType;
	}

	public Chain getChain() {
		return this.chain;
	}

	public ClonotypeEntry getClonotypeEntry() {
		// Flattens each type's per-match id lists into one list. The entry shares this builder's
		// CDR3 and quality arrays.
		Map<SegmentType, List<SimpleSegmentId>> segmentIds = getBySegmentType(segmentType -> getFlatSegmentIds(segmentType));
		return new ClonotypeEntry(segmentIds, this.cdr3, this.cdr3QualityScores, this.chain);
	}

	private List<SimpleSegmentId> getFlatSegmentIds(SegmentType segmentType) {
		List<String> segmentIds = holders.getSegmentIds(segmentType, chain, this.matchType).stream()
				.flatMap(ids -> ids.stream()).toList();
		return SimpleSegmentId.ofAll(segmentIds);
	}

	public ClonotypeRead getRead() {
		checkValidClonotype();
		return this.read;
	}

	public static class VAndJLocation {
		private final int vEnd;
		private final int jStart;
		private final int jEnd;

		private VAndJLocation(int vEnd, int jStart, int jEnd) {
			this.jStart = jStart;
			// A V end past the J start is clamped to it, so the region never runs backwards. V end
			// 120 with J start 110 gives the empty region from 110 to 110.
			if (vEnd > jStart) {
				this.vEnd = jStart;
			} else {
				this.vEnd = vEnd;
			}
			this.jEnd = jEnd;
		}

		public AlignmentRegion getRegionBetweenVAndJ() {
			return new AlignmentRegionImpl(vEnd, jStart);
		}

		public AlignmentRegion getJRegion() {
			return new AlignmentRegionImpl(jStart, jEnd);
		}
	}

	private static class AlignmentRegionImpl extends AlignmentRegion {

		private final int start;
		private final int end;

		private AlignmentRegionImpl(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public int getStart() {
			return this.start;
		}

		@Override
		public int getEnd() {
			return this.end;
		}

	}

}

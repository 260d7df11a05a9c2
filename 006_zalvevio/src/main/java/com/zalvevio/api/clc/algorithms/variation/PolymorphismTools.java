package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.base.bioinformatics.coding.CodingTranscriptRegion;
import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.translation.Translator;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariantTools;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.NucleotideMappingInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceImplTool;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class PolymorphismTools {

	private PolymorphismTools() {
	}

	/**
	 * Alphabet to use for everything
	 */
	private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

	/**
	 * Message used whenever a variant has start after end or spans both ends of a wrapped region.
	 */
	static final String WRAPPED_VARIANTS_UNSUPPORTED = "Wrapped variants are not supported ";

	/**
	 * Something which maps a feature to a transcript id
	 */
	public static final Mapper<Feature, String> TRANSCRIPT_ID_MAPPER = new ValueForFirstIdInListMapper(
			"ID", "ensembl transcript id", "ensembl_transcript_id", "transcript id", "transcript_id", "protein id", "protein_id");

	/**
	 * Something which maps a feature to a transcript name
	 */
	public static final Mapper<Feature, String> TRANSCRIPT_NAME_MAPPER = new ValueForFirstIdInListMapper(
			"ensembl transcript id", "ensembl_transcript_id", "transcript id", "transcript_id", "protein id", "protein_id");

	/**
	 * Something which returns the gene name or gene ID
	 */
	public static final Mapper<Feature, String> GENE_ID_MAPPER = new ValueForFirstIdInListMapper(
			"gene_name", "gene");

	/**
	 * Something which maps a feature to its parent transcript id
	 */
	public static final Mapper<Feature, String> PARENT_TRANSCRIPT_ID_MAPPER = new ValueForFirstIdInListMapper(
			"Parent", "ensembl transcript id", "ensembl_transcript_id", "transcript id", "transcript_id", "protein id", "protein_id");

	/**
	 * Something which maps a feature to a protein id
	 */
	public static final Mapper<Feature, String> PROTEIN_ID_MAPPER = new ValueForFirstIdInListMapper(
			"ensembl protein id", "ensembl_protein_id", "protein id", "protein_id");

	/**
	 * Features of type gene
	 */
	public static final Set<String> GENE_TYPES = Collections
			.unmodifiableSet(CreateSet.of(FeatureTypes.GENE));

	/**
	 * Features of type coding types
	 */
	public static final Set<String> CODING_TYPES = Collections
			.unmodifiableSet(CreateSet.of(FeatureTypes.CDS, FeatureTypes.ORF));

	/**
	 * Find the DNA change corresponding to a DNA variation.
	 *
	 * @param seq   to use to determine correct codon
	 * @param start position
	 * @param end   position
	 * @param cds   feature (must have same strand as transcript)
	 * @param transcript   feature (can be same as CDS)
	 * @param variant   replacement bases
	 * @param flankedGeneRegion The region of the gene which flanks exon and intron splice sites
	 * @return a {@link DnaChange} or null, if the variant if sufficiently far away from the cds.
	 */
	public static DnaChange getDnaChange(final SymbolSource seq, final int start, final int end, final Feature cds, final Feature transcript,
			final byte[] variant, Region flankedGeneRegion) {

		CodingTranscriptRegion codingTranscriptRegion = CodingTranscriptRegion.valueOf(cds, transcript);
		return getDnaChange(seq, start, end, cds, transcript, codingTranscriptRegion, variant, flankedGeneRegion);

	}

	/**
	 * Find the DNA change corresponding to a DNA variation.
	 *
	 * @param seq   to use to determine correct codon
	 * @param start position
	 * @param end   position
	 * @param cds   feature (must have same strand as transcript)
	 * @param transcript   feature (can be same as CDS)
	 * @param codingTranscriptRegion Coding and transcript region linked together
	 * @param variant   replacement bases
	 * @param flankedGeneRegion The region of the gene which flanks exon and intron splice sites
	 * @return a {@link DnaChange} or null, if the variant if sufficiently far away from the cds.
	 */
	public static DnaChange getDnaChange(final SymbolSource seq, final int start, final int end, final Feature cds, final Feature transcript,
			CodingTranscriptRegion codingTranscriptRegion, final byte[] variant, Region flankedGeneRegion) {

		// A variant with start after end is treated as wrapped and rejected with
		// IllegalArgumentException before any region lookup.
		throwExceptionIfVariantIsInvalid(start, end);

		if (!isTranscriptValid(start, end, codingTranscriptRegion, flankedGeneRegion)) {
			return null;
		}

		byte[] trimmedVariantMaster = getTrimmedVariant(variant);
		// Handed on as its own array because the insertion path reverse-complements it in place.
		byte[] trimmedVariant = trimmedVariantMaster.clone();

		// start == end is tested first, so an empty variant at a single point is treated as an
		// insertion, not a deletion. Every other non-empty replacement, including one of a
		// different length, is a substitution.
		if (start == end)//INSERTION OR DUPLICATION
			return getDnaChangeInsertionOrDuplication(seq, start, cds, transcript, codingTranscriptRegion, trimmedVariant, flankedGeneRegion);
		if (trimmedVariant.length == 0)//DELETION
			return getDnaChangeDeletion(seq, start, end, cds, transcript, codingTranscriptRegion, flankedGeneRegion);

		return getDnaChangeSubstitution(seq, start, end, cds, transcript, codingTranscriptRegion, trimmedVariant);

	}

	private static DnaChange getDnaChangeInsertionOrDuplication(SymbolSource seq, int startAndEnd, Feature cds, Feature transcript,
			CodingTranscriptRegion codingTranscriptRegion, byte[] trimmedVariant, Region flankedGeneRegion) {
		// Turns the variant to coding-strand orientation in place; the duplication check and both
		// builders get it that way.
		boolean isOnMinusStrand = cds.getRegion().getStrand() == Region.Strand.MINUS;
		if (isOnMinusStrand) {
			AlphabetTools.reverseComplement(trimmedVariant, DNA);
		}
		DnaChangeDuplicationCheck dupcheck = DnaChangeDuplicationChecker
				.checkDuplication(seq, trimmedVariant, startAndEnd, isOnMinusStrand);
		if (dupcheck != null) {
			return getDnaChangeDuplication(seq, startAndEnd, cds, transcript, codingTranscriptRegion, trimmedVariant, dupcheck, flankedGeneRegion);
		} else {
			return getDnaChangeInsertion(seq, startAndEnd, cds, transcript, codingTranscriptRegion, trimmedVariant, flankedGeneRegion);
		}
	}

	private static DnaChange getDnaChangeDuplication(SymbolSource seq, int startAndEnd, Feature cds, Feature transcript,
			CodingTranscriptRegion codingTranscriptRegion, byte[] trimmedVariant, DnaChangeDuplicationCheck dupcheck, Region flankedGeneRegion) {
		// get the variant positions on transcript level
		int startOfDuplicatedRef;
		int relativeShiftedStartOfReference = dupcheck.getRelativeShiftedStartOfReference();
		if (relativeShiftedStartOfReference != 0) {
			startOfDuplicatedRef = startAndEnd + relativeShiftedStartOfReference;
			if (!isTranscriptValid(startOfDuplicatedRef, startOfDuplicatedRef, codingTranscriptRegion, flankedGeneRegion)) {
				// the shifted variant does not affect the transcript
				return null;
			}
		} else {
			startOfDuplicatedRef = startAndEnd;
		}
		int repeatCount = dupcheck.getRepeatCount();
		// The length of one repeated unit; for example 6 inserted bases with repeatCount 2 make a
		// 3-base unit, so the duplicated reference is [s, s + 3).
		int duplicatedReferenceLength = trimmedVariant.length / repeatCount;
		int endOfDuplicatedRef = startOfDuplicatedRef + duplicatedReferenceLength;
		// calculate duplication
		Feature expandedTranscript = expandTranscriptToIncludeAllOfVariant(startOfDuplicatedRef, endOfDuplicatedRef, transcript);
		// Reuses the given region when the transcript needed no expansion.
		CodingTranscriptRegion expandedCodingTranscriptRegion = (expandedTranscript == transcript)
				? codingTranscriptRegion
				: CodingTranscriptRegion.valueOf(cds, expandedTranscript);
		Region cdsRegion = expandedCodingTranscriptRegion.codingRegion().asRegion();
		Region transcriptRegion = expandedCodingTranscriptRegion.asRegion();
		Region changedRegion = getChangedRegion(startOfDuplicatedRef, endOfDuplicatedRef, transcriptRegion);
		int adjustedStart = changedRegion.getFirstPos().getMin();
		int adjustedEnd = changedRegion.getLastPos().getMax();
		boolean isOnMinusStrand = cds.getRegion().getStrand() == Region.Strand.MINUS;
		DoubleInt firstDuplicatedExonIntronPos;
		DoubleInt lastDuplicatedExonIntronPos;
		int shiftedStartOfVariant;
		// Minus-strand transcripts read from high to low positions, so the first duplicated base
		// is the highest one, adjustedEnd - 1 because the end is exclusive.
		if (isOnMinusStrand) {
			firstDuplicatedExonIntronPos = getExonIntronPosition(adjustedEnd - 1, cdsRegion, transcriptRegion);
			lastDuplicatedExonIntronPos = getExonIntronPosition(adjustedStart, cdsRegion, transcriptRegion);
			shiftedStartOfVariant = startOfDuplicatedRef;
		} else {
			firstDuplicatedExonIntronPos = getExonIntronPosition(adjustedStart, cdsRegion, transcriptRegion);
			lastDuplicatedExonIntronPos = getExonIntronPosition(adjustedEnd - 1, cdsRegion, transcriptRegion);
			shiftedStartOfVariant = endOfDuplicatedRef;
		}
		byte[] cycledVariant = dupcheck.getCycledVariant();
		byte[] variant;
		if (cycledVariant != null) {
			variant = reverseIfMinus(cycledVariant, isOnMinusStrand);
		} else {
			variant = trimmedVariant;
		}
		String transcriptName = (String) TRANSCRIPT_NAME_MAPPER.getMappingOf(transcript);
		int cdsLength = cdsRegion.getSize();
		return DnaChange.createDuplication(transcriptName, cdsLength, firstDuplicatedExonIntronPos.n1,
				firstDuplicatedExonIntronPos.n2, lastDuplicatedExonIntronPos.n1, lastDuplicatedExonIntronPos.n2,
				variant, repeatCount, shiftedStartOfVariant);
	}

	private static DnaChange getDnaChangeInsertion(SymbolSource seq, int startAndEndBeforeShift, Feature cds, Feature transcript,
			CodingTranscriptRegion codingTranscriptRegion, byte[] trimmedVariant, Region flankedGeneRegion) {
		boolean isOnMinusStrand = cds.getRegion().getStrand() == Region.Strand.MINUS;
		// INSERTION
		DnaChangeInsertionShift insertionShift = DnaChangeInsertionShifter
				.shiftInsertion(seq, trimmedVariant, startAndEndBeforeShift, isOnMinusStrand);
		int startAndEnd;
		int relativeShiftedStartOfReference = insertionShift.getRelativeShiftedStartOfReference();
		if (relativeShiftedStartOfReference != 0) {
			startAndEnd = startAndEndBeforeShift + relativeShiftedStartOfReference;
			if (!isTranscriptValid(startAndEnd, startAndEnd, codingTranscriptRegion, flankedGeneRegion)) {
				// the shifted variant does not affect the transcript
				return null;
			}
		} else {
			startAndEnd = startAndEndBeforeShift;
		}
		Feature expandedTranscript = expandTranscriptToIncludeAllOfVariant(startAndEnd, startAndEnd,
				transcript);
		CodingTranscriptRegion expandedCodingTranscriptRegion = (expandedTranscript == transcript)
				? codingTranscriptRegion
				: CodingTranscriptRegion.valueOf(cds, expandedTranscript);
		Region cdsRegion = expandedCodingTranscriptRegion.codingRegion().asRegion();
		Region transcriptRegion = expandedCodingTranscriptRegion.asRegion();
		Region changedRegion = getChangedRegion(startAndEnd, startAndEnd, transcriptRegion);
		int adjustedStart = changedRegion.getFirstPos().getMin();
		DoubleInt beforeExonIntronPos;
		DoubleInt afterExonIntronPos;
		// On minus strand the base before the insertion point in reading order is at
		// adjustedStart, and the one after is at adjustedStart - 1.
		if (isOnMinusStrand) {
			beforeExonIntronPos = getExonIntronPosition(adjustedStart, cdsRegion, transcriptRegion);
			afterExonIntronPos = getExonIntronPosition(adjustedStart - 1, cdsRegion, transcriptRegion);
		} else {
			beforeExonIntronPos = getExonIntronPosition(adjustedStart - 1, cdsRegion, transcriptRegion);
			afterExonIntronPos = getExonIntronPosition(adjustedStart, cdsRegion, transcriptRegion);
		}
		String transcriptName = (String) TRANSCRIPT_NAME_MAPPER.getMappingOf(transcript);
		int cdsLength = cdsRegion.getSize();
		byte[] cycledVariant = insertionShift.getCycledVariant();
		byte[] variant;
		if (cycledVariant != null) {
			variant = reverseIfMinus(cycledVariant, isOnMinusStrand);
		} else {
			variant = trimmedVariant;
		}
		return DnaChange.createIntronInsertion(transcriptName, cdsLength, beforeExonIntronPos.n1, beforeExonIntronPos.n2,
				afterExonIntronPos.n1, afterExonIntronPos.n2, variant, startAndEnd);
	}

	private static DnaChange getDnaChangeDeletion(SymbolSource seq, int start, int end, Feature cds, Feature transcript,
			CodingTranscriptRegion codingTranscriptRegion, Region flankedGeneRegion) {
		// DELETION
		boolean isOnMinusStrand = cds.getRegion().getStrand() == Region.Strand.MINUS;

		// this code does deletion shifting
		Feature expandedTranscriptBeforeShifting = expandTranscriptToIncludeAllOfVariant(
				start, end, transcript);
		CodingTranscriptRegion ctrBeforeShifting = expandedTranscriptBeforeShifting == transcript
				? codingTranscriptRegion
				: CodingTranscriptRegion.valueOf(cds, expandedTranscriptBeforeShifting);

		Region transcriptRegionBeforeShifting = ctrBeforeShifting.asRegion();
		Region changedRegionBeforeShifting = getChangedRegion(start, end, transcriptRegionBeforeShifting);
		// Reference bases come from the unshifted, clipped region and are turned to the coding
		// strand before shifting. They are reported as they are when the shifter returns no cycled
		// bases.
		byte[] oldResidues = BasicSequenceImplTool.getSymbols(seq, changedRegionBeforeShifting);
		DNA.resolveSynonyms(oldResidues);

		if (isOnMinusStrand) {
			AlphabetTools.reverseComplement(oldResidues, DNA);
		}
		DnaChangeDeletionShift deletionShift = DnaChangeDeletionShifter
				.shiftDeletion(seq, oldResidues, start, end, isOnMinusStrand);
		int startOfDeletion;
		int endOfDeletion;

		// A shift moves start and end together, so the deleted length stays end - start.
		int relativeShiftedStartOfReference = deletionShift.getRelativeShiftedStartOfReference();
		if (relativeShiftedStartOfReference != 0) {
			startOfDeletion = start + relativeShiftedStartOfReference;
			endOfDeletion = end + relativeShiftedStartOfReference;
			if (!isTranscriptValid(startOfDeletion, endOfDeletion, codingTranscriptRegion, flankedGeneRegion)) {
				// the shifted variant does not affect the transcript
				return null;
			}
		} else {
			startOfDeletion = start;
			endOfDeletion = end;
		}
		// TODO: Test the following line
		Feature expandedTranscript = (startOfDeletion == start && endOfDeletion == end)
				? expandedTranscriptBeforeShifting
				: expandTranscriptToIncludeAllOfVariant(startOfDeletion, endOfDeletion, transcript);
		CodingTranscriptRegion expandedCodingTranscriptRegion = (expandedTranscript == transcript)
				? codingTranscriptRegion
				: CodingTranscriptRegion.valueOf(cds, expandedTranscript);
		Region cdsRegion = expandedCodingTranscriptRegion.codingRegion().asRegion();
		Region transcriptRegion = expandedCodingTranscriptRegion.asRegion();
		Region changedRegion = getChangedRegion(startOfDeletion, endOfDeletion, transcriptRegion);
		int adjustedStart = changedRegion.getFirstPos().getMin();
		int adjustedEnd = changedRegion.getLastPos().getMax();
		DoubleInt firstDeletedExonIntronPos;
		DoubleInt lastDeletedExonIntronPos;
		if (isOnMinusStrand) {
			firstDeletedExonIntronPos = getExonIntronPosition(adjustedEnd - 1, cdsRegion, transcriptRegion);
			lastDeletedExonIntronPos = getExonIntronPosition(adjustedStart, cdsRegion, transcriptRegion);
		} else {
			firstDeletedExonIntronPos = getExonIntronPosition(adjustedStart, cdsRegion, transcriptRegion);
			lastDeletedExonIntronPos = getExonIntronPosition(adjustedEnd - 1, cdsRegion, transcriptRegion);
		}
		String transcriptName = (String) TRANSCRIPT_NAME_MAPPER.getMappingOf(transcript);
		int cdsLength = cdsRegion.getSize();

		byte[] cycledRefVariant = deletionShift.getCycledRefVariant();
		byte[] refVariant;
		if (cycledRefVariant != null) {
			refVariant = reverseIfMinus(cycledRefVariant, isOnMinusStrand);
		} else {
			refVariant = oldResidues;
		}
		return DnaChange.createIntronDeletion(transcriptName, cdsLength, firstDeletedExonIntronPos.n1,
				firstDeletedExonIntronPos.n2, lastDeletedExonIntronPos.n1, lastDeletedExonIntronPos.n2,
				refVariant, startOfDeletion);
	}

	private static DnaChange getDnaChangeSubstitution(SymbolSource seq, int start, int end, Feature cds, Feature transcript,
			CodingTranscriptRegion codingTranscriptRegion, byte[] trimmedVariant) {
		// SUBSTITUTION
		Feature expandedTranscript = expandTranscriptToIncludeAllOfVariant(start, end,
				transcript);
		CodingTranscriptRegion expandedCodingTranscriptRegion = (expandedTranscript == transcript)
				? codingTranscriptRegion
				: CodingTranscriptRegion.valueOf(cds, expandedTranscript);
		Region cdsRegion = expandedCodingTranscriptRegion.codingRegion().asRegion();
		Region transcriptRegion = expandedCodingTranscriptRegion.asRegion();
		Region changedRegion = getChangedRegion(start, end, transcriptRegion);
		int adjustedStart = changedRegion.getFirstPos().getMin();
		int adjustedEnd = changedRegion.getLastPos().getMax();
		boolean isOnMinusStrand = cds.getRegion().getStrand() == Region.Strand.MINUS;
		byte[] oldResidues = BasicSequenceImplTool.getSymbols(seq, changedRegion);
		DNA.resolveSynonyms(oldResidues);
		DoubleInt firstDeletedExonIntronPos;
		DoubleInt lastDeletedExonIntronPos;
		if (isOnMinusStrand) {
			firstDeletedExonIntronPos = getExonIntronPosition(adjustedEnd - 1, cdsRegion, transcriptRegion);
			lastDeletedExonIntronPos = getExonIntronPosition(adjustedStart, cdsRegion, transcriptRegion);
			AlphabetTools.reverseComplement(oldResidues, DNA);
		} else {
			firstDeletedExonIntronPos = getExonIntronPosition(adjustedStart, cdsRegion, transcriptRegion);
			lastDeletedExonIntronPos = getExonIntronPosition(adjustedEnd - 1, cdsRegion, transcriptRegion);
		}
		String transcriptName = (String) TRANSCRIPT_NAME_MAPPER.getMappingOf(transcript);
		int cdsLength = cdsRegion.getSize();

		// Builds the new bases along the clipped region. The base at seqPos is variant[seqPos -
		// start], and variant bases past end - start are appended after the last replaced
		// position. Example: start 10, end 12, variant ACGT gives A, C, G, T; variant A gives only
		// A. Positions clipped off by the transcript take no bases, and if the clipping drops end
		// - 1 the extra bases are not appended.
		int[] map = RegionTools.mapRegion(changedRegion);
		ByteList newResidues = ByteCollections.mutableListOf();
		for (int deletionIndex = 0; deletionIndex < map.length; deletionIndex++) {
			int seqPos = map[deletionIndex];
			// seqPos is the sequence position of the changed region at deletionIndex
			if (seqPos < end && seqPos - start < trimmedVariant.length) {
				// the variant might be shorter than the changed region
				newResidues.add(trimmedVariant[seqPos - start]);
				if (seqPos + 1 == end) {
					for (int i = end - start; i < trimmedVariant.length; i++) {
						newResidues.add(trimmedVariant[i]); // TODO: Test this. Is it exactly right?
					}
				}
			}
		}

		byte[] newRes = (byte[])newResidues.toArray();
		// New bases are gathered in sequence order and turned to the coding strand only
		// afterwards, the same as oldResidues.
		if (isOnMinusStrand) {
			AlphabetTools.reverseComplement(newRes, DNA);
		}

		return DnaChange.createIntronIndel(transcriptName, cdsLength, firstDeletedExonIntronPos.n1, firstDeletedExonIntronPos.n2, lastDeletedExonIntronPos.n1, lastDeletedExonIntronPos.n2, oldResidues, newRes);
	}

	private static void throwExceptionIfVariantIsInvalid(int start, int end) {
		if (start > end) {
			throw new IllegalArgumentException(WRAPPED_VARIANTS_UNSUPPORTED);
		}
	}

	/**
	 * A null coding or transcript region means no change. When flankedGeneRegion is given it
	 * replaces the transcript region in the overlap test, so variants in the flanks around splice
	 * sites still count.
	 */
	private static boolean isTranscriptValid(int start, int end, CodingTranscriptRegion codingTranscriptRegion, Region flankedGeneRegion) {
		Region cdsRegion = codingTranscriptRegion.codingRegion().asRegion();
		Region transcriptRegion = codingTranscriptRegion.asRegion();
		if (cdsRegion == null || transcriptRegion == null) {
			return false;
		}

		if (flankedGeneRegion != null) {
			if (!isIntersecting(start, end, flankedGeneRegion)) {
				return false;
			}
		} else {
			if (!isIntersecting(start, end, transcriptRegion)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Expands the Feature, if it's region does not contain the variant boundaries (start and end)
	 * Does not expand into non-existing direction, if the transcript Feature is circular.
	 */
	private static Feature expandTranscriptToIncludeAllOfVariant(int start, int end, Feature transcript) {
		// Expansion is measured against the transcript region without external intervals. upstream
		// and downstream are how far the variant reaches past the first and last interval.
		// Example: transcript [100,200) and variant [95,102) give upstream 5 and downstream 0.
		Region oldRegion = RegionTools.getRegionWithoutExternalIntervals(transcript.getRegion());
		int firstIntervalMin = oldRegion.getIntervalAt(0).getFirstPos().getMax();
		int lastIntervalMax = oldRegion.getIntervalAt(oldRegion.numIntervals() - 1).getLastPos().getMax();
		int upstream = 0;
		int downstream = 0;
		if (!isWrapped(oldRegion)) {
			upstream = Math.max(firstIntervalMin - start, 0);
			downstream = Math.max(end - lastIntervalMax, 0);
		} else {
			boolean variantAtEndOfWrappedFeature = start <= lastIntervalMax;
			boolean variantAtStartOfWrappedFeature = end >= firstIntervalMin;
			// A variant reaching both ends of a wrapped transcript would need expansion on both
			// sides of the wrap, so it is rejected.
			if (variantAtEndOfWrappedFeature && variantAtStartOfWrappedFeature) {
				throw new IllegalArgumentException(WRAPPED_VARIANTS_UNSUPPORTED);
			}
			if (variantAtEndOfWrappedFeature) {
				downstream = Math.max(end - lastIntervalMax, 0);
			}
			if (variantAtStartOfWrappedFeature) {
				upstream = Math.max(firstIntervalMin - start, 0);
			}
		}

		Region newRegion = expandRegion(oldRegion, upstream, downstream);
		// Returning the same instance lets callers test with == and reuse the
		// CodingTranscriptRegion they already have. A new Feature is made only when the region
		// changed, and the region is set on that new object, not on the given transcript.
		if (newRegion.equals(transcript.getRegion())) {
			// transcript expansion was not required since the region of the transcript Feature also covers the complete variant
			return transcript;
		}

		Feature newTranscript = transcript.createObject();
		newTranscript.setRegion(newRegion);
		return newTranscript;
	}

	/**
	 * Expands the region by adding upstream bases to the first interval
	 * and downstream bases to the last interval.
	 */
	private static Region expandRegion(Region oldRegion, int upstream, int downstream) {
		int n = oldRegion.numIntervals();
		List<Interval> result = new ArrayList<>(n);
		for (Interval interval : oldRegion) {
			result.add(interval);
		}

		// With a single interval, first and last are the same element; the second get reads the
		// already moved element, so both moves apply to it.
		Interval first = result.get(0);
		Position newFirstPosition = first.getFirstPos().getMovedPosition(-upstream);
		result.set(0, first.getInterval(newFirstPosition, first.getLastPos(), first.getStrand()));

		Interval last = result.get(n - 1);
		Position newLastPosition = last.getLastPos().getMovedPosition(downstream);
		result.set(result.size() - 1, last.getInterval(last.getFirstPos(), newLastPosition, last.getStrand()));

		return new Region(result);
	}

	static boolean isWrapped(Region region) {
		// check if wrapped
		Interval firstInterval = region.getIntervalAt(0);
		Interval lastInterval = region.getIntervalAt(region.numIntervals() - 1);
		// A region counts as wrapped when its first interval starts after its last one, as for a
		// feature crossing the origin of a circular sequence.
		return firstInterval.getFirstPos().getMin() > lastInterval.getFirstPos().getMin();
	}

	/**
	 * return a region intersecting the transcript region where the variant occurs
	 */
	private static Region getChangedRegion(int start, int end, Region transcriptRegion) {
		Interval firstInterval = transcriptRegion.getIntervalAt(0);
		int firstIntervalMin = firstInterval.getFirstPos().getMin();
		Interval lastInterval = transcriptRegion.getIntervalAt(transcriptRegion.numIntervals() - 1);

		int lastIntervalMax = lastInterval.getLastPos().getMax();
		int firstPos = Math.max(firstIntervalMin, start);
		int lastPos = Math.min(lastIntervalMax, end);
		// check if wrapped
		if (!isWrapped(transcriptRegion)) {
			return new Region(firstPos, lastPos);
		}
		boolean variantAtEndOfWrappedFeature = start <= lastIntervalMax;
		boolean variantAtStartOfWrappedFeature = end >= firstIntervalMin;

		if (variantAtEndOfWrappedFeature && variantAtStartOfWrappedFeature) {
			throw new IllegalArgumentException(WRAPPED_VARIANTS_UNSUPPORTED);
		}
		if (variantAtEndOfWrappedFeature) {
			return new Region(start, lastPos);
		}
		if (variantAtStartOfWrappedFeature) {
			return new Region(firstPos, end);
		}

		throw new IllegalArgumentException("Failed to get changed region of for variant " + start + "-" + end + " in " + transcriptRegion);
	}

	/**
	 * Makes n1 relative to the first coding base, so it is 0 there and negative for transcript
	 * positions before it; n2 is kept as is. On minus strand the first coding base is the highest
	 * CDS position, hence getMax() - 1.
	 */
	static DoubleInt getExonIntronPosition(int seqPos, Region cds, Region transcript) {
		DoubleInt exonIntronPosInTranscript = getExonIntronPosition(seqPos, transcript);
		DoubleInt cdsOffset;
		if (transcript.getStrand() == Region.Strand.MINUS) {
			cdsOffset = getExonIntronPosition(
					cds.getIntervalAt(cds.numIntervals() - 1).getLastPos().getMax() - 1, transcript);
		} else {
			cdsOffset = getExonIntronPosition(
					cds.getIntervalAt(0).getFirstPos().getMin(), transcript);
		}
		return new DoubleInt(exonIntronPosInTranscript.n1 - cdsOffset.n1, exonIntronPosInTranscript.n2);
	}

	/**
	 * Each interval yields a candidate, and intervalOffset adds up the lengths of the intervals
	 * before it in reading order. The candidate with the smallest |n2| wins, so a position inside
	 * any interval wins with n2 = 0. On a tie Collections.min keeps the first one met, which is
	 * the earlier interval in transcript order (reversed index order on minus strand).
	 */
	private static DoubleInt getExonIntronPosition(int seqPos, Region region) {// TODO: use OrderedCollection binarySearch
		List<DoubleInt> candidates = new ArrayList<>();
		int intervalOffset = 0;
		if (region.getStrand() == Region.Strand.MINUS) {
			for (int i = region.numIntervals() - 1; 0 <= i; i--) {
				Interval interval = region.getIntervalAt(i);
				candidates.add(getExonIntronPosition(seqPos, interval, intervalOffset));
				intervalOffset += interval.getMaxLength();
			}
		} else {
			for (Interval interval : region) {
				candidates.add(getExonIntronPosition(seqPos, interval, intervalOffset));
				intervalOffset += interval.getMaxLength();
			}
		}
		// the minimum element will be the best on, since getExon... returns exon
		// and or secondary intron pos
		return Collections.min(candidates, new Comparator<DoubleInt>() {
			@Override
			public int compare(DoubleInt d1, DoubleInt d2) {
				return Math.abs(d1.n2) - Math.abs(d2.n2);
			}
		});
	}

	/*
	 * get the global (transcript) exon intron position of the given the seqPos
	 * param seqPos the chromosomal position for which to return the exon position
	 * param interval the interval we want to use for finding exon/intron positions
	 * param intervalOffset the number of all bases in previous intervals
	 */
	private static DoubleInt getExonIntronPosition(int seqPos, Interval interval, int intervalOffset) {
		if (interval.getStrand() == Region.Strand.MINUS) {
			int first = interval.getFirstPos().getMin();
			int last = interval.getLastPos().getMax() - 1;
			if (seqPos < first) {
				// before exon after intron, so 3p deep
				return new DoubleInt(last - first + intervalOffset, first - seqPos);
			} else if (last < seqPos) {
				// after exon before intron, so 3p secondary
				return new DoubleInt(intervalOffset, last - seqPos);
			} else {
				// inside exon
				return new DoubleInt(last - seqPos + intervalOffset, 0);
			}
		} else {
			int first = interval.getFirstPos().getMin();
			int last = interval.getLastPos().getMax() - 1;
			if (seqPos < first) {
				// before exon
				return new DoubleInt(intervalOffset, seqPos - first);
			} else if (last < seqPos) {
				// after exon
				return new DoubleInt(last - first + intervalOffset, seqPos - last);
			} else {
				// inside exon
				return new DoubleInt(seqPos - first + intervalOffset, 0);
			}
		}
	}

	/**
	 * Get the Translation of a DNA Variation.
	 *
	 * @param seq   to use to determine correct codon
	 * @param start position
	 * @param end   position
	 * @param cds   feature
	 * @param variant   replacement bases
	 * @param translator used to translate the codons
	 * @return an {@link AminoAcidVariant} or null, if the variant if not intersecting the cds
	 */
	public static AminoAcidVariant getAminoAcidChange(final SymbolSource seq, final int start, final int end, final Feature cds,
			byte[] variant, Translator translator) {
		return getAminoAcidChange(seq, start, end, variant, cds, cds, translator);
	}

	/**
	 * Get the Translation of a DNA Variation.
	 *
	 * @param seq   to use to determine correct codon
	 * @param start position
	 * @param end   position
	 * @param variant   replacement bases
	 * @param cds   feature
	 * @param transcript   feature
	 * @param translator used to translate the codons
	 * @return an {@link AminoAcidVariant} or null, if the variant if not intersecting the cds
	 */
	public static AminoAcidVariant getAminoAcidChange(final SymbolSource seq, final int start, final int end, byte[] variant,
			final Feature cds, final Feature transcript, final Translator translator) {
		CodingTranscriptRegion codingTranscriptRegion = CodingTranscriptRegion.valueOf(cds, transcript);
		return getAminoAcidChange(seq, start, end, variant, cds, transcript, codingTranscriptRegion, translator);
	}

	/**
	 * Get the Translation of a DNA Variation.
	 *
	 * @param seq   to use to determine correct codon
	 * @param start position
	 * @param end   position
	 * @param variant   replacement bases
	 * @param cds   feature
	 * @param transcript   feature
	 * @param codingTranscriptRegion Coding and transcript region linked together
	 * @param translator used to translate the codons
	 * @return an {@link AminoAcidVariant} or null, if the variant if not intersecting the cds
	 */
	public static AminoAcidVariant getAminoAcidChange(final SymbolSource seq, final int start, final int end, byte[] variant,
			final Feature cds, final Feature transcript, CodingTranscriptRegion codingTranscriptRegion, final Translator translator) {

		byte[] trimmedVariant = getTrimmedVariant(variant);
		String proteinId = (String) PROTEIN_ID_MAPPER.getMappingOf(cds);
		Region cdsRegion = codingTranscriptRegion.codingRegion().asRegion();
		List<NucleotideMappingInfo> mappingInfo = new LinkedList<>();
		if (start - end != variant.length) {
			NucleotideMappingInfo info = new NucleotideMappingInfo(start, end, variant.length);
			mappingInfo.add(info);
		}
		// Only variants overlapping the CDS are translated; others return null, as does a missing
		// transcript region.
		if (cdsRegion != null && cdsRegion.isIntersecting(start, end)) {
			Region transcriptRegion = codingTranscriptRegion.asRegion();
			if (transcriptRegion == null) {
				return null;
			}
			TranslationChangeAnalyzer analyzer = new TranslationChangeAnalyzer(
					seq, start, end, trimmedVariant, cdsRegion, transcriptRegion, translator);
			if (!analyzer.findChange()) {
				// no amino acid change
				return AminoAcidVariantTools.createSynonymous(proteinId);
			}

			int aaPosAtChange = analyzer.aaPosAtChange();
			byte refAminoAcidAtChange = analyzer.refAminoAcidAtChange();
			// Frame shift is tested before deletion and insertion, so a frame-shifting indel is
			// never reported as either.
			if (analyzer.isFrameShift()) {
				byte cmpAminoAcidAtChange = analyzer.cmpAminoAcidAtChange();
				byte[] cmpDnaAtChange = analyzer.cmpDnaAtChange();
				return AminoAcidVariantTools.createFrameshift(proteinId,
						aaPosAtChange, refAminoAcidAtChange, cmpAminoAcidAtChange, cmpDnaAtChange, mappingInfo);
			}
			byte[] refAminoAcids = analyzer.refAminoAcids();
			if (analyzer.isDeletion()) {
				return AminoAcidVariantTools.createDeletion(proteinId, aaPosAtChange, refAminoAcids, mappingInfo);
			}
			try {
				byte[] cmpAminoAcids = analyzer.cmpAminoAcids();
				byte[] dnaSymbols = getDnaAlternativeSymbols(analyzer);
				if (analyzer.isInsertion()) {
					// check for a duplication
					TranslationChangeDuplicationCheck dupCheck = analyzer.checkDuplication();
					if (dupCheck != null) {
						int aaPosAtStart = analyzer.aaPosAtStartOfVariant();
						int firstRefPosition = aaPosAtStart + dupCheck.getRelativeShiftedAaStartOfReference();
						int repeatCount = dupCheck.getRepeatCount();
						return AminoAcidVariantTools.createDuplication(proteinId, firstRefPosition, cmpAminoAcids, dnaSymbols, repeatCount, mappingInfo);
					}
					if (analyzer.changeIsBeyondCds()) {
						// TODO: the problem is that the first aa position is outside the first cds codon
						return AminoAcidVariantTools.createSynonymous(proteinId);
					}
					// An insertion is named by the amino acid before it, one position before the
					// change.
					int insertionPosition = aaPosAtChange - 1;
					byte aminoAcidBeforeChange = analyzer.aminoAcidBeforeChange();
					return AminoAcidVariantTools.createInsertion(proteinId,
							insertionPosition, aminoAcidBeforeChange, refAminoAcidAtChange, cmpAminoAcids, dnaSymbols, mappingInfo);

				}
				return AminoAcidVariantTools.createReplacement(proteinId, aaPosAtChange, refAminoAcids, cmpAminoAcids, dnaSymbols, mappingInfo);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new IllegalCodonStateException(seq.getName(), cds.getName(), start, e);
			}
		}
		return null;// not in CDS region

	}

	/**
	 * Every codon adds exactly 3 bytes, in the order the analyzer gives them.
	 */
	private static byte[] getDnaAlternativeSymbols(TranslationChangeAnalyzer analyzer) {
		List<TranslationCursor.Codon> cmpAaCodons = analyzer.getCmpAaCodons();
		byte[] dnaSymbols = new byte[cmpAaCodons.size() * 3];
		int index = 0;
		for (TranslationCursor.Codon c : cmpAaCodons) {
			byte[] dnaCodon = c.dnaCodon();
			System.arraycopy(dnaCodon, 0, dnaSymbols, index * 3, 3);
			index++;
		}
		return dnaSymbols;
	}

	/*
	 * Remove gaps and replace synonyms
	 */
	private static byte[] getTrimmedVariant(byte[] variant) {
		byte[] trimmedVariant;
		int gapCount = ArrayTools.countOccurrences(variant, (byte) -1);
		if (gapCount == 0) {
			trimmedVariant = variant.clone();
		} else {
			trimmedVariant = new byte[variant.length - gapCount];
			int j = 0;
			for (byte b : variant) {
				if (0 <= b) {
					trimmedVariant[j++] = b;
				}
			}
		}
		DNA.resolveSynonyms(trimmedVariant);
		return trimmedVariant;
	}

	/**
	 * Get the codon region containing codingRegionPos in codingRegion.
	 * Along with the codon region, return the number of aminoacids before the codon region.
	 *
	 * @param codingRegion - coding region of the exon
	 * @param position     - coding variation position
	 * @return A pair where the first element is the codons region containing codingRegionPos,
	 * and the second element is the number of aminoacids before the codon region.
	 */
	public static Pair<Region, Integer> getCodonAndAminoOffset(Region codingRegion, int position) {
		if (codingRegion.getStrand() == Region.STRAND_MINUS) {
			// Aligns the frame with the high end of the region, where minus-strand reading starts.
			// When the size is a multiple of 3 this adds 3, which raises the amino count by one;
			// the subtraction below needs that extra one.
			int adjustment = 3 - codingRegion.getSize() % 3;
			Pair<Region, Integer> result = getCodonAndAminoOffset(codingRegion, position, adjustment);
			if (result != null) {
				Region regionOnStrand = result.left().getRegionOnStrand(Region.STRAND_MINUS);
				// Turns the plus-direction amino count into one counted from the minus-strand
				// start. Example: region [100,130), size 30, position 107 gives adjustment 3, 10
				// bases before, codon [106,109) and count 3, so the offset is 10 - 3 = 7, the same
				// as (129 - 108) / 3.
				int offset = codingRegion.getSize() / 3 - result.right();
				return Pair.of(regionOnStrand, offset);
			} else {
				return null;
			}
		} else {
			return getCodonAndAminoOffset(codingRegion, position, 0);
		}
	}

	/**
	 * Get the next codon AFTER the last internal interval in codon on the plus strand
	 * or BEFORE the first internal interval in codon on the minus strand
	 */
	public static Region getNextCodon(Region codingRegion, Region codon) {
		// On minus strand the probe is the base just below the codon; if that falls between
		// intervals, it moves to the last base of the previous interval. On plus strand the probe
		// is the codon's exclusive end, or the first base of the next interval. Returns null when
		// the probe lies in no codon.
		int probe;
		if (codingRegion.getStrand() == Region.Strand.MINUS) {
			int codonStart = codon.getIntervalAt(0).getFirstPos().getMin();
			probe = codonStart - 1;
			if (!codingRegion.isInRegion(probe, false)) {
				// Stops at i = 1 so that i - 1 is a valid index.
				for (int i = codingRegion.numIntervals() - 1; 0 < i; i--) {
					Interval interval = codingRegion.getIntervalAt(i);
					if (interval.getFirstPos().getMin() == codonStart) {
						probe = codingRegion.getIntervalAt(i - 1).getLastPos().getMax() - 1;
						break;
					}
				}
			}
		} else {
			int codonEnd = codon.getIntervalAt(codon.numIntervals() - 1).getLastPos().getMax();
			probe = codonEnd;
			if (!codingRegion.isInRegion(probe, false)) {
				int n = codingRegion.numIntervals() - 1;
				for (int i = 0; i < n; i++) {
					Interval interval = codingRegion.getIntervalAt(i);
					if (interval.getLastPos().getMax() == codonEnd) {
						probe = codingRegion.getIntervalAt(i + 1).getFirstPos().getMin();
						break;
					}
				}
			}
		}

		Pair<Region, Integer> pair = getCodonAndAminoOffset(codingRegion, probe);
		return pair == null ? null : pair.left();
	}

	/**
	 * Walks the intervals in region order and counts the bases before mainPos into beforeMainPos,
	 * so beforeMainPos % 3 is mainPos's offset inside its codon. Example: one interval [100,130),
	 * adjustment 0, mainPos 107 gives 7 bases before, offset 1, codon [106,109) and 2 amino acids
	 * before it. A codon split over an interval boundary takes its missing bases only from the
	 * neighbouring interval. Returns null when mainPos is in no interval or the neighbour is too
	 * short.
	 */
	private static Pair<Region, Integer> getCodonAndAminoOffset(Region r, int mainPos, int adjustment) {
		int beforeMainPos = adjustment;
		int n = r.numIntervals();
		for (int i = 0; i < n; i++) {
			Interval interval = r.getIntervalAt(i);
			int start = interval.getFirstPos().getMin();
			int end = interval.getLastPos().getMax();
			if (mainPos >= start && end > mainPos) {
				beforeMainPos += mainPos - start;
				int mod = beforeMainPos % 3;
				// check if position + 2 is within bounds
				if (start <= mainPos - mod && mainPos - mod + 3 <= end) {
					return Pair.of(new Region(mainPos - mod, mainPos - mod + 3), beforeMainPos / 3);
				}
				if (start <= mainPos - mod && i < r.numIntervals() - 1) { //overlaps next interval
					Interval first = new SimpleInterval(mainPos - mod, end);
					int missing = 3 - (end - (mainPos - mod));
					Interval secondSource = r.getIntervalAt(i + 1);
					if (missing <= secondSource.getMaxLength()) {
						int secondStart = secondSource.getFirstPos().getMin();
						Interval second = new SimpleInterval(secondStart, secondStart + missing);
						return Pair.of(new Region(CreateList.of(first, second)), beforeMainPos / 3);
					}

				} else if (mainPos - mod + 3 <= end && 0 < i) { //overlaps previous interval
					Interval second = new SimpleInterval(start, mainPos - mod + 3);
					int missing = 3 - (mainPos - mod + 3 - start);
					Interval firstSource = r.getIntervalAt(i - 1);
					if (missing <= firstSource.getMaxLength()) {
						int firstEnd = firstSource.getLastPos().getMax();
						Interval first = new SimpleInterval(firstEnd - missing, firstEnd);
						return Pair.of(new Region(CreateList.of(first, second)), beforeMainPos / 3);
					}
				}
			} else {
				beforeMainPos += end - start;
			}
		}
		return null;// no such codon
	}

	/**
	 * Get an map from region positions to sequence position in order given by the Region
	 */
	public static int[] mapRegion(Region r) {
		return RegionTools.mapRegion(r);
	}

	public static final Iterator<Feature> getOverlappingAnnotations(Sequence sequence, int startPos, int endPos) {
		int n = sequence.getLength();
		final CircularRange range = CircularRange.fromInterval(startPos, endPos, n);
		Iterator<Feature> it = sequence.getFeatureIterator(startPos, endPos, 0);
		return IteratorTools.getFilteredIterator(it, new Filter<Feature>() {
			@Override
			public boolean doesInclude(Feature feature) {
				// filter features with type SOURCE and VARIATION
				if (FeatureTypes.SOURCE.equals(feature.getType())) {
					return false;
				}
				if (FeatureTypes.VARIATION.equals(feature.getType())) {
					return false;
				}
				// A feature is kept when any of its non-external intervals meets the range.
				Region region = feature.getRegion();
				for (Interval current : region) {
					if (!(current instanceof ExternalInterval)
							&& range.intersects(current.getFirstPos().getMin(), current.getLastPos().getMax())) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Check if an item (cds or similar) overlap with the region of a transcript
	 * <p/>
	 *
	 * @param itemStart The start of the item
	 * @param itemEnd   The end of the item
	 * @param region    The region of the transcript
	 */
	public static boolean isIntersecting(int itemStart, int itemEnd, Region region) {

		Interval firstInterval = region.getIntervalAt(0);
		Interval lastInterval = region.getIntervalAt(region.numIntervals() - 1);

		int transcriptStart = firstInterval.getFirstPos().getMin();
		int transcriptEnd = lastInterval.getLastPos().getMax();
		if (!isWrapped(region)) {
			// Ends are exclusive, so touching spans do not intersect; for example [100,200) and an
			// item [200,210) give false. A wrapped region covers everything from transcriptStart
			// on plus everything before transcriptEnd, hence the OR.
			return itemStart < transcriptEnd && itemEnd > transcriptStart;
		} else {
			return itemStart < transcriptEnd || itemEnd > transcriptStart;
		}
	}

	/**
	 * Returns a reverse complemented copy of the array if minusStrand is true,
	 * otherwise the array itself.
	 */
	public static byte[] reverseIfMinus(byte[] variant, boolean minusStrand) {
		// On minus strand a copy is reverse-complemented, so the given array stays unchanged. On
		// plus strand the caller gets the same array back.
		if (minusStrand) {
			byte[] reversed = new byte[variant.length];
			for (int i = 0; i < variant.length; i++) {
				reversed[i] = variant[i];
			}
			AlphabetTools.reverseComplement(reversed,
					AlphabetTools.getDnaAlphabet());
			return reversed;
		}
		return variant;
	}

	/**
	 * Maps a feature to the value of the first of the given annotation ids it has,
	 * or to its name if it has none of them.
	 */
	private static class ValueForFirstIdInListMapper implements Mapper<Feature, String> {

		private final List<String> ids;

		/**
		 * Instance to get value for given ids list
		 */
		public ValueForFirstIdInListMapper(String... ids) {
			this.ids = Arrays.asList(ids);
		}

		@Override
		public String getMappingOf(Feature source) {
			// Ids are tried in list order, so an earlier id wins when a feature has several.
			for (String id : ids) {
				String value = StringTools.removeQuotes((String) source.getFirstAnnotation(id));
				if (value != null) {
					return value;
				}
			}
			// none of the ids found, use the name instead
			return source.getName();
		}
	}
}

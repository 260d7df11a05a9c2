/*
 * Works out how a DNA variant changes annotated genes. getDnaChange describes the change in
 * transcript coordinates, counted from the coding start and with intron offsets.
 * getAminoAcidChange sorts its effect on the protein using a TranslationChangeAnalyzer. Both drop
 * gap bytes (-1) from a copy of the variant, resolve DNA synonyms on it, and build the coding and
 * transcript regions from the gene and transcript features. The codon lookup walks a CDS's
 * intervals in order and joins codons that are split across interval boundaries; getNextCodon
 * relies on it. The mappers pick transcript or protein ids from annotations, and
 * getOverlappingAnnotations filters features by range.
 */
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

    /**
     * Shared alphabet for synonym resolution and reverse complementing, both of which rewrite the
     * array they are given.
     */
    private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

    private PolymorphismTools() {
    }

    /**
     * Returns null when either region is missing or when [startPos, endPos) does not overlap the
     * transcript extent. Otherwise the range is clipped to that extent. Equal start and end means
     * an insertion between two bases; any other range replaces reference bases, and becomes a
     * deletion if no variant bases are left.
     */
    public static DnaChange getDnaChange(SymbolSource ref, int startPos, int endPos, Feature gene, Feature transcript, byte[] symbols) {
        final CodingTranscriptRegion codingTranscriptRegion = CodingTranscriptRegion.valueOf(gene, transcript);
        final Region codingRegion = codingTranscriptRegion.codingRegion().asRegion();
        final Region transcriptRegion = codingTranscriptRegion.asRegion();
        if (codingRegion == null || transcriptRegion == null) {
            return null;
        }
        final int minPos = transcriptRegion.getFirstPos().getMin();
        final int maxPos = transcriptRegion.getLastPos().getMax();
        if (endPos <= minPos || maxPos <= startPos) {
            return null;
        }
        // getTrimmedVariant returns a new array, and dnaVariant is a further clone, so the reverse
        // complementing below never alters the caller's symbols.
        int numGaps = ArrayTools.countOccurrences(symbols, (byte) -1);
        symbols = getTrimmedVariant(symbols, numGaps);
        Region variant = new Region(Math.max(minPos, startPos), Math.min(maxPos, endPos));
        byte[] dnaVariant = symbols.clone();
        int min = variant.getFirstPos().getMin();
        int max = variant.getLastPos().getMax();
        String feature = PolymorphismTools.TRANSCRIPT_ID_MAPPER.getMappingOf(gene);
        boolean isCodingReverse = codingRegion.getStrand() == Region.Strand.MINUS;
        // The inserted bases sit between min - 1 and min. On the minus strand min comes first in
        // transcription order, so the pair is taken the other way round and the bases are reverse
        // complemented.
        if (startPos == endPos) {
            DoubleInt pos1, pos2;
            if (isCodingReverse) {
                pos1 = getExonIntronPosition(min, codingRegion, transcriptRegion);
                pos2 = getExonIntronPosition(min - 1, codingRegion, transcriptRegion);
                AlphabetTools.reverseComplement(dnaVariant, DNA);
            } else {
                pos1 = getExonIntronPosition(min - 1, codingRegion, transcriptRegion);
                pos2 = getExonIntronPosition(min, codingRegion, transcriptRegion);
            }
            return DnaChange.createIntronInsertion(feature, codingRegion.getSize(), pos1.n1, pos1.n2, pos2.n1, pos2.n2, dnaVariant);
        } else {
            byte[] dnaRef = BasicSequenceImplTool.getSymbols(ref, variant);
            DNA.resolveSynonyms(dnaRef);
            DoubleInt sourcePos1, sourcePos2;
            // The replaced stretch runs from min to max - 1; on the minus strand max - 1 is
            // reached first in transcription order, so it becomes the first position.
            if (isCodingReverse)  {
                sourcePos1 = getExonIntronPosition(max - 1, codingRegion, transcriptRegion);
                sourcePos2 = getExonIntronPosition(min, codingRegion, transcriptRegion);
                AlphabetTools.reverseComplement(dnaRef, DNA);
            } else {
                sourcePos1 = getExonIntronPosition(min, codingRegion, transcriptRegion);
                sourcePos2 = getExonIntronPosition(max - 1, codingRegion, transcriptRegion);
            }
            if (dnaVariant.length == 0) {
                return DnaChange.createIntronDeletion(feature, codingRegion.getSize(), sourcePos1.n1, sourcePos1.n2, sourcePos2.n1, sourcePos2.n2, dnaRef);
            }
            // Each mapped index j is used as a genomic position, and its offset j - startPos picks
            // a variant symbol. At the last position before endPos, any variant symbols beyond the
            // reference length are appended. Example: startPos 10, endPos 12, variant ACGT. j 10
            // gives A; j 11 gives C and then G and T, giving ACGT. With variant A, only j 10 adds
            // a symbol.
            int[] indicesInSource = RegionTools.mapRegion(variant);
            ByteList tmp = ByteCollections.mutableListOf();
            for (int i = 0; i < indicesInSource.length; i++) {
                int j = indicesInSource[i];
                if (j < endPos && j - startPos < dnaVariant.length) {
                    tmp.add(dnaVariant[j - startPos]);
                    if (j + 1 == endPos) {
                        for (int k = endPos - startPos; k < dnaVariant.length; k++)
                            tmp.add(dnaVariant[k]);
                    }
                }
            }
            byte[] insertedSequence = (byte[]) tmp.toArray();
            if (isCodingReverse) {
                AlphabetTools.reverseComplement(insertedSequence, DNA);
            }
            return DnaChange.createIntronIndel(feature, codingRegion.getSize(), sourcePos1.n1, sourcePos1.n2, sourcePos2.n1, sourcePos2.n2, dnaRef, insertedSequence);
        }
    }

    /**
     * Returns a pair: the offset from the coding start along the spliced transcript, and the
     * distance into the neighbouring intron, which is passed through unchanged. The coding start
     * is the first base of the first coding interval, or on the minus strand the last base of the
     * last one. Subtracting its transcript offset makes the coding start 0 and exonic bases
     * upstream of it negative.
     */
    static DoubleInt getExonIntronPosition(int index, Region coding, Region transcript) {
        DoubleInt index2 = getExonIntronPosition(index, transcript);
        DoubleInt index3;
        if (transcript.getStrand() == Region.Strand.MINUS) {
            index3 = getExonIntronPosition(coding.getIntervalAt(coding.numIntervals() - 1).getLastPos().getMax() - 1, transcript);
        } else {
            index3 = getExonIntronPosition(coding.getIntervalAt(0).getFirstPos().getMin(), transcript);
        }
        return new DoubleInt(index2.n1 - index3.n1, index2.n2);
    }

    /**
     * start holds the summed lengths of the intervals already visited in transcription order. The
     * candidate with the smallest absolute intron distance wins, so an exonic index (distance 0)
     * beats intronic ones. On ties Collections.min keeps the earliest interval, and an empty
     * transcript makes it throw.
     */
    private static DoubleInt getExonIntronPosition(int index, Region transcript) {
        List<DoubleInt> positions = new ArrayList<DoubleInt>();
        int start = 0;
        if (transcript.getStrand() == Region.Strand.MINUS) {
            for (int i = transcript.numIntervals() - 1; 0 <= i; --i) {
                Interval interval = transcript.getIntervalAt(i);
                positions.add(getExonIntronPosition(index, interval, start));
                start += interval.getMaxLength();
            }
        } else {
            for (Interval interval : transcript) {
                positions.add(getExonIntronPosition(index, interval, start));
                start += interval.getMaxLength();
            }
        }
        return Collections.min(positions, new Comparator<DoubleInt>() {
            public int compare(DoubleInt t0, DoubleInt t1) {
                return (Math.abs(t0.n2) - Math.abs(t1.n2));
            }
        });
    }

    /**
     * max is the last base, inclusive, and start is the interval's offset in the spliced
     * transcript. Plus strand, interval [100, 110), start 0: index 104 gives (4, 0), 95 gives (0,
     * -5) and 112 gives (9, 3). On the minus strand the interval is read from max downwards, so
     * 112 gives (0, -3) and 95 gives (9, 5).
     */
    private static DoubleInt getExonIntronPosition(int index, Interval interval, int start) {
        if (interval.getStrand() == Region.Strand.MINUS) {
            int min = interval.getFirstPos().getMin();
            int max = interval.getLastPos().getMax() - 1;
            if (index < min) {
                return new DoubleInt((max - min) + start, min - index);
            } else if (max < index) {
                return new DoubleInt(start, max - index);
            } else {
                return new DoubleInt(max - index + start, 0);
            }
        } else {
            int min = interval.getFirstPos().getMin();
            int max = interval.getLastPos().getMax() - 1;
            if (index < min) {
                return new DoubleInt(start, index - min);
            } else if (max < index) {
                return new DoubleInt((max - min) + start, index - max);
            } else {
                return new DoubleInt(index - min + start, 0);
            }
        }
    }

	/**
	 * Uses the CDS feature as both gene and transcript.
	 */
	public static AminoAcidVariant getAminoAcidChange(SymbolSource sourceSequence, int start, int end, Feature cds, byte[] symbols, Translator translator) {
        return getAminoAcidChange(sourceSequence, start, end, symbols, cds, cds, translator);
    }

    /**
     * Returns null when there is no coding region, when it does not intersect [start, end), or
     * when the transcript region is missing. The analyzer's verdicts are tested in a fixed order:
     * no change found means synonymous, and a frameshift is reported before deletion or insertion
     * is considered.
     */
    public static AminoAcidVariant getAminoAcidChange(SymbolSource sourceSequence, int start, int end, byte[] variant, Feature gene, Feature transcript, Translator translator) {
        int numGaps = ArrayTools.countOccurrences(variant, (byte) -1);
        byte[] symbols = getTrimmedVariant(variant, numGaps);
		final String feature = PROTEIN_ID_MAPPER.getMappingOf(gene);
		final CodingTranscriptRegion cdsRegion = CodingTranscriptRegion.valueOf(gene, transcript);
		Region codingRegion = cdsRegion.codingRegion().asRegion();
		List<NucleotideMappingInfo> nucleotideMappingInfoList = new LinkedList<NucleotideMappingInfo>();
		if ((start - end) != variant.length) {
			nucleotideMappingInfoList.add(new NucleotideMappingInfo(start, end, variant.length));
		}
		if(codingRegion == null || !codingRegion.isIntersecting(start, end))
			return null;
		Region transcriptRegion = cdsRegion.asRegion();
		if(transcriptRegion == null)
			return null;
		final TranslationChangeAnalyzer analyser = new TranslationChangeAnalyzer(sourceSequence, start, end, symbols, codingRegion, transcriptRegion, translator);
		if(! analyser.findChange()) {
			return AminoAcidVariantTools.createSynonymous(feature);
		} else if(analyser.isFrameShift()) {
			return AminoAcidVariantTools.createFrameshift(feature, analyser.aaPosAtChange(), analyser.refAminoAcidAtChange(), analyser.cmpAminoAcidAtChange(), analyser.cmpDnaAtChange(), nucleotideMappingInfoList);
		} else if(analyser.isDeletion()) {
			byte[] codonsInvolved = analyser.refAminoAcids();
			int aaPosAtChange = analyser.aaPosAtChange();
            return AminoAcidVariantTools.createDeletion(feature, aaPosAtChange, codonsInvolved, nucleotideMappingInfoList);
		} else if(analyser.isInsertion()) {
			// An insertion past the CDS end counts as synonymous. Otherwise its position is one
			// less than the change position, and the amino acids before and at the change are
			// passed as its flanks.
			if(analyser.changeIsBeyondCds())
				return AminoAcidVariantTools.createSynonymous(feature);
			int aaPosAtDoubleChange = analyser.aaPosAtChange() - 1;
			byte[] cmpNucleotides = getDnaAlternativeSymbols(analyser);
			byte aaBeforeChange = analyser.aminoAcidBeforeChange();
            byte aaAtChange = analyser.refAminoAcidAtChange();
			byte[] cmpAminoAcids = analyser.cmpAminoAcids();
			return AminoAcidVariantTools.createInsertion(feature, aaPosAtDoubleChange, aaBeforeChange, aaAtChange, cmpAminoAcids, cmpNucleotides, nucleotideMappingInfoList);
		} else {
			byte[] cmpNucleotides = getDnaAlternativeSymbols(analyser);
			byte[] aminoAcids = analyser.refAminoAcids();
			byte[] cmpAminoAcids = analyser.cmpAminoAcids();
			int aaPosAtChange = analyser.aaPosAtChange();
			return AminoAcidVariantTools.createReplacement(feature, aaPosAtChange, aminoAcids, cmpAminoAcids, cmpNucleotides, nucleotideMappingInfoList);
		}
	}

	/**
	 * Copies the first three DNA bases of each compared codon, in codon order, so the result has
	 * three bytes per codon.
	 */
	private static byte[] getDnaAlternativeSymbols(final TranslationChangeAnalyzer analyser) {
		int resultPosition = 0;
		List<TranslationCursor.Codon> cmpAaCodons = analyser.getCmpAaCodons();
		byte[] result = new byte[cmpAaCodons.size() * 3];
		for(TranslationCursor.Codon codon : cmpAaCodons) {
			System.arraycopy(codon.dnaCodon(), 0, result, resultPosition++ * 3, 3);
		}
		return result;
	}
    
    /**
     * numGaps sets the result length, so it must equal the number of negative bytes the loop
     * drops. Either path returns a new array.
     */
    private static byte[] getTrimmedVariant(byte[] variant, int numGaps) {
        byte[] symbols;
        if(numGaps == 0)
            symbols = variant.clone();
        else {
            symbols = new byte[variant.length - numGaps];
            int i = 0;
            for(byte b : variant)
                if(0 <= b)
                    symbols[i++] = b;
        }
        DNA.resolveSynonyms(symbols);
        return symbols;
    }

    /**
     * Returns the codon holding pos and its amino-acid index, or null if pos is outside the CDS or
     * its codon cannot be completed. On the minus strand the walk still runs from low coordinates
     * but starts at phase 3 - size % 3, and the index is then mirrored. For a 9-base CDS the phase
     * is 3, the lowest base gets start 3 and index 1, and 9 / 3 - 1 = 2 makes it the last codon.
     */
    public static Pair<Region, Integer> getCodonAndAminoOffset(Region cds, int pos) {
        if(cds.getStrand() == Region.STRAND_MINUS) {
            int extraPos = 3 - cds.getSize() % 3;
            Pair<Region, Integer> tmp = getCodonAndAminoOffset(cds, pos, extraPos);
            if(tmp == null)
                return null;
            Region r = tmp.left().getRegionOnStrand(Region.STRAND_MINUS);
            int aaOffset = (cds.getSize() / 3) - tmp.right();
            return Pair.of(r, aaOffset);
        } else {
            return getCodonAndAminoOffset(cds, pos, 0);
        }
    }
    
    /**
     * Returns the codon after the CDS within the ORF: the base after the CDS end on plus, or the
     * base before the CDS start on minus. If that base is outside the ORF, the code finds the ORF
     * interval that ends (or, on minus, starts) at the CDS boundary and uses the adjacent interval
     * instead. Returns null when no codon forms there.
     */
    public static Region getNextCodon(Region orfRegion, Region cds) {
        int pos;
        if (orfRegion.getStrand() == Region.Strand.MINUS) {
            int startPos = cds.getIntervalAt(0).getFirstPos().getMin();
            pos = startPos - 1;
            if (!orfRegion.isInRegion(pos, false)) {
                for (int i = orfRegion.numIntervals() - 1; 0 < i; --i) {
                    if (orfRegion.getIntervalAt(i).getFirstPos().getMin() == startPos) {
                        pos = orfRegion.getIntervalAt(i - 1).getLastPos().getMax() - 1;
                        break;
                    }
                }
            }
        } else {
            int endPos = cds.getIntervalAt(cds.numIntervals() - 1).getLastPos().getMax();
            pos = endPos;
            if (!orfRegion.isInRegion(pos, false)) {
                for (int i = 0, n = orfRegion.numIntervals() - 1; i < n; ++i) {
                    if (orfRegion.getIntervalAt(i).getLastPos().getMax() == endPos) {
                        pos = orfRegion.getIntervalAt(i + 1).getFirstPos().getMin();
                        break;
                    }
                }
            }
        }
        Pair<Region, Integer> codonAndAminoOffset = PolymorphismTools.getCodonAndAminoOffset(orfRegion, pos);
        if (codonAndAminoOffset == null)
            return null;
        else 
            return codonAndAminoOffset.left();
    }
    
    /**
     * start is the phase plus the bases before pos, and start % 3 is pos's place in its codon. A
     * split codon takes its missing bases from the next or the previous interval. Example:
     * intervals [100,104) and [200,210), phase 0. pos 103 gives start 3; pos 200 gives start 4,
     * phase 1 and codonStart 199. Both give codon [103,104)+[200,202) with index 1.
     */
    private static Pair<Region, Integer> getCodonAndAminoOffset(Region cds, int pos, int phase) {
        int start = phase;
        int n = cds.numIntervals();
        for (int i = 0; i < n; ++i) {
            Interval current = cds.getIntervalAt(i);
            int min = current.getFirstPos().getMin();
            int max = current.getLastPos().getMax();
            if (pos < min || max <= pos) {
                start += max - min;
                continue;
            }
            start += pos - min;
            int phaseInCodon = start % 3;
            int codonStart = pos - phaseInCodon;
            int codonEnd = codonStart + 3;
            if (min <= codonStart && codonEnd <= max) {
                /* easy case, codon fits in interval */
                Region r = new Region(codonStart, codonEnd);
                return Pair.of(r, start / 3);
            } else if (min <= codonStart && i < cds.numIntervals() - 1) {
                /* codon across intervals */
                SimpleInterval interval1 = new SimpleInterval(codonStart, max);
                int missingBases = 3 - (max - codonStart);
                Interval next = cds.getIntervalAt(i + 1);
                if (missingBases <= next.getMaxLength()) {
                    int nextStart = next.getFirstPos().getMin();
                    SimpleInterval interval2 = new SimpleInterval(nextStart, nextStart + missingBases);
                    Region r = new Region(CreateList.of(interval1, interval2));
                    return Pair.of(r, start/3);
                }
            } else if (codonEnd <= max && 0 < i) {
                /* codon across intervals */
                SimpleInterval interval2 = new SimpleInterval(min, codonEnd);
                int missingBases = 3 - (codonEnd - min);
                Interval previous = cds.getIntervalAt(i - 1);
                if (missingBases <= previous.getMaxLength()) {
                    int nextStart = previous.getLastPos().getMax();
                    SimpleInterval interval1 = new SimpleInterval(nextStart - missingBases, nextStart);
                    Region r = new Region(CreateList.of(interval1, interval2));
                    return Pair.of(r, start/3);
                }
            }
        }
        // Reached when pos is in no interval, or when a split codon has no neighbouring interval,
        // or one too short to supply the missing bases.
        return null;
    }

    public static int[] mapRegion(Region region) {
        return RegionTools.mapRegion(region);
    }

    /**
     * Tries the keys in order, strips quotes from the first value found, and falls back to the
     * feature name. Protein ids come last among the keys, and each value is cast to String.
     */
    public static final Mapper<Feature, String> TRANSCRIPT_ID_MAPPER = new Mapper<Feature, String>() {
        public String getMappingOf(Feature feature) {
            for (String key: ids) {
                String result = StringTools.removeQuotes((String) feature.getFirstAnnotation(key));
                if (result != null) 
                    return result;
            }
            return feature.getName();
        }
        private final List<String> ids = Arrays.asList(new String[] {"ensembl transcript id", "ensembl_transcript_id", "transcript id", "transcript_id", "protein id", "protein_id"});
    };

    /**
     * Same lookup as TRANSCRIPT_ID_MAPPER, using protein id keys only.
     */
    public static final Mapper<Feature, String> PROTEIN_ID_MAPPER = new Mapper<Feature, String>() {
        public String getMappingOf(Feature feature) {
            for (String key: ids) {
                String result = StringTools.removeQuotes((String) feature.getFirstAnnotation(key));
                if (result != null) 
                    return result;
            }
            return feature.getName();
        }
        private final List<String> ids = Arrays.asList(new String[] {"ensembl protein id", "ensembl_protein_id", "protein id", "protein_id"});
    };
	
	public final static Set<String> GENE_TYPES = Collections.unmodifiableSet(CreateSet.of(FeatureTypes.GENE));
	public final static Set<String> CODING_TYPES = Collections.unmodifiableSet(CreateSet.of(FeatureTypes.CDS, FeatureTypes.ORF));

    /**
     * Filters the sequence's features for [start, end). Source and variation features are dropped.
     * A feature is kept only if one of its non-external intervals intersects the range built from
     * start, end and the sequence length, so a feature with only external intervals is dropped.
     */
    public final static Iterator<Feature> getOverlappingAnnotations(Sequence sequence, int start, int end) {
        final CircularRange restrictedRange = CircularRange.fromInterval(start, end, sequence.getLength());
        Iterator<Feature> featureIterator = sequence.getFeatureIterator(start, end, 0);
        Iterator<Feature> result = IteratorTools.getFilteredIterator(featureIterator, new Filter<Feature>() {
            public boolean doesInclude(Feature f) {
                if(FeatureTypes.SOURCE.equals(f.getType()))
                    return false;
                if(FeatureTypes.VARIATION.equals(f.getType()))
                        return false;
                Region region = f.getRegion();
                for(Interval interval : region) {
                    if(interval instanceof ExternalInterval)
                        continue;
                    int min = interval.getFirstPos().getMin();
                    int max = interval.getLastPos().getMax();
                    if(restrictedRange.intersects(min, max))
                        return true;
                }
                return false;
            }
        });
        return result;
    }
}

/*
 * Translates matches made against masked references, which are pieces of original chromosomes,
 * into coordinates on the original chromosomes before passing them to the wrapped index. Each
 * consumer returned by getMatchConsumer looks up the masked reference's offset and original
 * chromosome index in ReferencesImpl. It then wraps the match in a ShiftedMatchDescriptor, which
 * adds the offset and subtracts or adds the chromosome length when the start falls past the end or
 * before zero. Single-match reads that carry a pair annotation are buffered in the prev fields,
 * and those fields are shared by every consumer this index hands out. The next annotated read is
 * taken as the mate: both annotations are rewritten with the other's translated position and both
 * are forwarded, mate first. Reference name and length queries report the original chromosome.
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
import com.zalvevio.api.genomics.base.algo.readmapping.ReferencesImpl;

/**
 * Takes a match (using the coordinates in the masked
 * references) and propagates it to the consumer on the original
 * chromosome. Note these are not necessarily the same - if an
 * original chromosome is split over several masked references, the
 * reference index needs to be updated. And if is circular, the match
 * probably needs to be wrapped around.
 *
 * Since the offset in the original chromosome can move during wrapping,
 * this class also does a bit of matchdescriptor wrapping.
 */
final class MaskedMatchConsumerIndex extends MatchConsumerIndexWrapper {

    /**
     * Annotation key that is both read to detect a paired read and written back with the
     * translated mate information.
     */
    private static final String PAIR_INFO_KEY = "assembly_paired_end_info";
    private final ReferencesImpl references;

    /**
     * The prev fields hold the first mate of a pair until its partner arrives; a null prevPea
     * means nothing is buffered.
     */
    private BasicSequence prevSeq;
    private MatchDescriptor prevMatch;
    private PairedEndAnnotation prevPea;
    /**
     * Masked reference index of the buffered mate, which can differ from the partner's because the
     * two may come through different consumers.
     */
    private int prevReferenceIndex;
    private MatchCasBuilder.ReadSource prevReadSource;

    public MaskedMatchConsumerIndex(ReferencesImpl references, CasMatchResult.MatchConsumerIndex matchConsumerIndex) {
        super(matchConsumerIndex);
        this.references = references;
    }

    /**
     * MatchDescriptor that effectively adds {@code offset} to the reference position, in case
     * the reference refers to a split-up reference.
     * <p>
     * In some cases, the pair is split up so one is wrapped around the end, and the other around
     * the start. ShiftedMatchDescriptorPair handles this case for pairs.
     */
    private static class ShiftedMatchDescriptor implements MatchDescriptor {
        /**
         * Position of the masked reference's start within its original chromosome, added to every
         * reported position.
         */
        private final int offset;
        /**
         * Length of the original chromosome, used as the wrap amount in both directions.
         */
        private final int origRefLength;
        private final MatchDescriptor md;
        /**
         * When false, isWrapped reports false, so the end-of-chromosome subtraction is suppressed.
         */
        private boolean allowWrap = true;
        /**
         * When true, the chromosome length is added even if this descriptor alone would not wrap;
         * isWrapped is still checked first and takes precedence.
         */
        private boolean forceWrap = false;
        private final boolean origIsCircular;

        public ShiftedMatchDescriptor(int offset, int origRefLength, boolean origIsCircular, MatchDescriptor md) {
            this.offset = offset;
            this.origRefLength = origRefLength;
            this.origIsCircular = origIsCircular;
            this.md = md;
        }

        public void setAllowWrap(boolean allowWrap) {
            this.allowWrap = allowWrap;
        }

        public void setForceWrap(boolean forceWrap) {
            this.forceWrap = forceWrap;
        }

        @Override
        public int getMultiMatchCount() {
            return md.getMultiMatchCount();
        }

        public boolean isWrapped() {
            // Tests the match start, meaning the reference position minus the start from the match
            // data, plus the offset. For example, with length 1000, offset 900, position 150 and
            // start 0, the sum 1050 is at least 1000, so the match is wrapped. Circularity is not
            // checked here.
            return allowWrap && md.getReferencePosition() - CasTools.getMatchStartPosition(md.getMatchData(), 0) + offset >= origRefLength;
        }

        public boolean shouldWrap() {
            // Applies only on circular chromosomes. For example, with offset 0, position 5 and
            // start 20, the sum is -15, which is below zero, so the length is added.
            return origIsCircular && md.getReferencePosition() - CasTools.getMatchStartPosition(md.getMatchData(), 0) + offset < 0;
        }

        @Override
        public int getReferencePosition() {
            // The returned value shifts the raw reference position, not the match start used by
            // the tests. In the isWrapped example it returns 900 + 150 - 1000 = 50.
            int refPos = md.getReferencePosition() + offset;
            if (isWrapped()) {
                return refPos - origRefLength; 
            } else if (forceWrap || shouldWrap()) {
                return refPos + origRefLength;
            } else {
                return refPos;
            }
        }

        @Override
        public byte[] getMatchData() {
            return md.getMatchData();
        }

        @Override
        public int[] getGapPositions() {
            return md.getGapPositions();
        }

        @Override
        public int[] getGapSizes() {
            return md.getGapSizes();
        }
    }

    /**
     * Pair of ShiftedMatchDescriptors, so that if either is wrapped or should be,
     * both are wrapped, allowing proper arithmetic to detect if the resulting match
     * is itself valid (continuous inside a chromosome, or wrapping a circular
     * chromosome correctly). For Non-paired entries the match descriptors are available
     * individually.
     */
    private static class ShiftedMatchDescriptorPair {
        /**
         * Both descriptors share one offset, length and circularity, because an addPairedMatch
         * pair always lies on one masked reference.
         */
        final ShiftedMatchDescriptor smd1;
        final ShiftedMatchDescriptor smd2;

        public ShiftedMatchDescriptorPair(int offset, int origRefLength, boolean origCircularity, MatchDescriptor md1, MatchDescriptor md2) {
            this.smd1 = new ShiftedMatchDescriptor(offset, origRefLength, origCircularity, md1);
            this.smd2 = new ShiftedMatchDescriptor(offset, origRefLength, origCircularity, md2);
            // If exactly one mate would cross the end, neither is moved. Both then stay past the
            // end, so their relative distance is preserved.
            if (smd1.isWrapped() != smd2.isWrapped()) { // wrapping one wraps both, so disable
                smd1.setAllowWrap(false);
                smd2.setAllowWrap(false);
            }
            // If only one mate starts below zero on a circular chromosome, both are moved up by
            // the length so they remain consistent.
            if (smd1.shouldWrap() != smd2.shouldWrap()) { // if an original match is partially at the end and partially at the start, both must be wrapped
                smd1.setForceWrap(true);
                smd2.setForceWrap(true);
            }
        }

        public ShiftedMatchDescriptor getSmd1() {
            return smd1;
        }

        public ShiftedMatchDescriptor getSmd2() {
            return smd2;
        }
    }


    /**
     * Each call builds a new consumer bound to this masked reference index and read source. The
     * pair buffer, however, is shared across all such consumers.
     */
    @Override
    public MatchConsumer getMatchConsumer(final int referenceIndex, final MatchCasBuilder.ReadSource readSource) {
        return new MatchConsumer() {
            @Override
            public void cleanup() {
            }

            @Override
            public ScatteredLocalAlignment addMatch(BasicSequence sequence, MatchDescriptor match) {
                // A missing annotation means an unpaired read, which is forwarded at once.
                PairedEndAnnotation pea = (PairedEndAnnotation) sequence.getAnnotation(PAIR_INFO_KEY);
                if (pea != null) {
                    // First mate of a pair: it is stored and nothing is forwarded yet.
                    if (prevPea == null) {
                        prevSeq = sequence;
                        prevMatch = match;
                        prevPea = pea;
                        prevReferenceIndex = referenceIndex;
                        prevReadSource = readSource;
                        return null;
                    }
                    // The buffered mate's annotation is rewritten using the current read's match
                    // and indexes, and the buffered mate is forwarded first.
                    updatePea(prevSeq, prevPea, match, prevReferenceIndex, referenceIndex);
                    addMatch(prevReferenceIndex, prevReadSource, prevSeq, prevMatch);
                    // Clearing the buffer makes the next annotated read start a new pair.
                    // prevMatch is still read below as the current read's mate.
                    prevPea = null;
                    updatePea(sequence, pea, prevMatch, referenceIndex, prevReferenceIndex);
                    addMatch(referenceIndex, readSource, sequence, match);
                } else {
                    addMatch(referenceIndex, readSource, sequence, match);
                }
                // This returns null in every case, including after forwarding, so callers get no
                // alignment back.
                return null;
            }

            // The masked index is translated to the original chromosome index and offset. The
            // super call goes to the wrapped index's consumer for that chromosome, not back into
            // this masking override.
            private void addMatch(final int referenceIndex, MatchCasBuilder.ReadSource readSource, BasicSequence sequence, MatchDescriptor match) {
                int refOffset = references.getUnmaskedReferenceOffset(referenceIndex);
                int refIndex = references.getUnmaskedReferenceIndex(referenceIndex);
                Chromosome origChr = references.getGenome().chromosome(refIndex);
                ShiftedMatchDescriptor smd = new ShiftedMatchDescriptor(refOffset, origChr.getLength(), origChr.isCircular(), match);
                MatchConsumer mc = MaskedMatchConsumerIndex.super.getMatchConsumer(refIndex, readSource);
                mc.addMatch(sequence, smd);
            }

            // Rebuilds this read's pair annotation so its mate position is expressed on the
            // original chromosome. The mate's match start feeds the wrap test.
            private void updatePea(BasicSequence sequence, PairedEndAnnotation pea, MatchDescriptor mateMatch, int referenceIndex, int mateReferenceIndex) {
                int mateRefOffset = references.getUnmaskedReferenceOffset(mateReferenceIndex);
                int mateRefIndex = references.getUnmaskedReferenceIndex(mateReferenceIndex);
                Chromosome mateOrigChr = references.getGenome().chromosome(mateRefIndex);

                int refOffset = references.getUnmaskedReferenceOffset(referenceIndex);
                int refIndex = references.getUnmaskedReferenceIndex(referenceIndex);
                Chromosome origChr = references.getGenome().chromosome(refIndex);

                int otherMatchStart = CasTools.getMatchStartPosition(mateMatch.getMatchData(), 0);

                final PairedEndAnnotation updatedPEA;
                // When the mate is on the same masked reference, this read's offset equals the
                // mate's, and -1 marks the mate as being on the same chromosome.
                if (pea.isMateOnSameChromosome()) {
                    updatedPEA = createPairedEndAnnotation(pea, refOffset, -1, otherMatchStart, mateOrigChr.isCircular(), origChr.getLength());
                } else {
                    // When both masked references map to one original chromosome, -1 is passed as
                    // well. Otherwise the mate's original chromosome index is used.
                    updatedPEA = createPairedEndAnnotation(pea, mateRefOffset, refIndex == mateRefIndex ? -1 : mateRefIndex, otherMatchStart, mateOrigChr.isCircular(), origChr.getLength());
                }

                // Only ClcObject sequences get the write wrapped in startNoUndoBlock and
                // endNoUndoBlock; other sequences receive a plain addAnnotation.
                if (sequence instanceof ClcObject) {
                    ((ClcObject) sequence).startNoUndoBlock();
                }
                sequence.addAnnotation(PAIR_INFO_KEY, updatedPEA);
                if (sequence instanceof ClcObject) {
                    ((ClcObject) sequence).endNoUndoBlock();
                }
            }

            private PairedEndAnnotation createPairedEndAnnotation(PairedEndAnnotation pea, int mateRefOffset, int mateRefIndex, int mateMatchStart, boolean mateRefIsCircular, int origRefLength) {
                // With -1 the wrap length is this read's original chromosome length. Otherwise it
                // is the length stored in the annotation.
                int mateRefLength = mateRefIndex != -1 ? pea.getReferenceLength() : origRefLength;

                int mainStart;
                int mainEnd;
                // Uses the same test as ShiftedMatchDescriptor. For example, with length 1000,
                // offset 900, main start 150 and mate start 0, the sum 1050 wraps, so main start
                // becomes 50 and main end is shifted by the same amount. This branch is checked
                // first and does not require circularity.
                if (pea.getMainStart() - mateMatchStart + mateRefOffset >= mateRefLength) {
                    mainStart = pea.getMainStart() + mateRefOffset - mateRefLength;
                    mainEnd = pea.getMainEnd() + mateRefOffset - mateRefLength;
                } else if (mateRefIsCircular && pea.getMainStart() - mateMatchStart + mateRefOffset < 0) {
                    mainStart = pea.getMainStart() + mateRefOffset + mateRefLength;
                    mainEnd = pea.getMainEnd() + mateRefOffset + mateRefLength;
                } else {
                    mainStart = pea.getMainStart() + mateRefOffset;
                    mainEnd = pea.getMainEnd() + mateRefOffset;
                }
                // For -1 the reference name is null and the length is 0; otherwise the
                // annotation's own name and the wrap length are used.
                return pea.getMovedPairedEndAnnotation(
                        mainStart,
                        mainEnd,
                        pea.getMatchCount(),
                        pea.isLeft(),
                        pea.getReversed(),
                        mateRefIndex,
                        mateRefIndex != -1 ? pea.getReferenceName() : null,
                        mateRefIndex != -1 ? mateRefLength : 0);
            }

            @Override
            public PairedEndLocalAlignment addPairedMatch(BasicSequence sequence1, MatchDescriptor match1, BasicSequence sequence2, MatchDescriptor match2) {
                // Both mates are shifted through a ShiftedMatchDescriptorPair so their wrapping
                // agrees. Unlike addMatch, this returns the downstream alignment.
                int refOffset = references.getUnmaskedReferenceOffset(referenceIndex);
                int refIndex = references.getUnmaskedReferenceIndex(referenceIndex);
                Chromosome origChr = references.getGenome().chromosome(refIndex);
                ShiftedMatchDescriptorPair smdp = new ShiftedMatchDescriptorPair(refOffset, origChr.getLength(), origChr.isCircular(), match1, match2);
                MatchConsumer mc = MaskedMatchConsumerIndex.super.getMatchConsumer(refIndex, readSource);
                return mc.addPairedMatch(sequence1, smdp.getSmd1(), sequence2, smdp.getSmd2());
            }

            // This method and every method below it throws UnsupportedOperationException. Only
            // addMatch with a descriptor and addPairedMatch with descriptors are translated.
            public LocalAlignment addMatch(BasicSequence sequence, int multiMatchCount, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes) {
                throw new UnsupportedOperationException();
            }

            @Override
            public LocalAlignment addMatch(BasicSequence sequence, int multiMatchCount, BasicLocalAlignment localAlignment) {
                throw new UnsupportedOperationException();
            }

            public PairedEndLocalAlignment addPairedMatch(int multiMatchCount, BasicSequence sequence1, int mainStart1, boolean[] mainRes1, int matchStart1, boolean[] matchRes1, BasicSequence sequence2, int mainStart2, boolean[] mainRes2, int matchStart2, boolean[] matchRes2) {
                throw new UnsupportedOperationException();
            }

            public LocalAlignment addSplicedMatch(BasicSequence sequence, int multiMatchCount, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes, int[] gapPositions, int[] gapSizes) {
                throw new UnsupportedOperationException();
            }

            public PairedEndLocalAlignment addPairedSpliceMatch(int multiMatchCount, BasicSequence bs1, int mainStart, boolean[] mainRes, int matchStart, boolean[] matchRes, int[] gapPositions, int[] gapSizes, BasicSequence bs2, int mainStart2, boolean[] mainRes2, int matchStart2, boolean[] matchRes2, int[] gapPositions2, int[] gapSizes2) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment localAlignment, ReadGroup readGroup) {
                throw new UnsupportedOperationException();
            }

            public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment localAlignment, int mainOffset, ReadGroup readGroup) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ScatteredLocalAlignment addCloneOf(ScatteredLocalAlignment localAlignment, BasicLocalAlignment[] realignedChildren, ReadGroup readGroup) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ReadGroupIndexer getReadGroupIndexer() {
                throw new UnsupportedOperationException();
            }

            public int getMatchCount() {
                throw new UnsupportedOperationException();
            }

            public int getReadCount() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String getReferenceName(int referenceIndex) {
        // Several masked indexes can report the same name here, since each resolves to its
        // original chromosome.
        return references.getGenome().chromosome(references.getUnmaskedReferenceIndex(referenceIndex)).getName();
    }

    @Override
    public int getReferenceLength(int referenceIndex) {
        // Returns the original chromosome's length, not the masked piece's, matching the
        // coordinates produced by the shifted descriptors.
        return references.getGenome().chromosome(references.getUnmaskedReferenceIndex(referenceIndex)).getLength();
    }
}

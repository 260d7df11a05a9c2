/*
 * Wraps the candidate matches and sequences of one read or read pair, answers
 * MultiAlignMatchResult queries on them, and builds ConvertedCasMatchResult outcomes. The static
 * factories decide which match lists are empty and whether a right sequence exists. The instance
 * outcome methods each create a nested result that clones and annotates the reads when it is
 * constructed. That result's consume method later routes the reads either to read consumers
 * (unmapped) or to match consumers (mapped). When the match consumer index is a
 * DisposingMatchConsumerIndex, mapped reads go through cleanup and are not delivered. Proper
 * pairing is computed on first request and cached.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.math.misc.PairTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqMatchInfo;
import com.zalvevio.api.genomics.base.rnaseq.match.MultiAlignMatchResult;
import com.zalvevio.genomics.base.algo.assembly.cell.DisposingMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.pairdist.PairDistanceCalculator;
import com.zalvevio.genomics.base.algo.rnaseq.cas.ConvertedCasMatchResult;

import java.util.Collections;
import java.util.List;

public class MultiAlignCasMatchResult implements MultiAlignMatchResult {

    /**
     * Shared factory that cloneRead uses to copy reads, so reads handed to consumers are never the
     * stored leftSequence or rightSequence objects.
     */
    private static final SequenceFactory SEQ_FACTORY = FactoryManager.getInstance()
            .getSequenceFactory();

    /**
     * Supplies isPaired and the read group; the group gives the read orientation and the value of
     * the _RGO_ annotation, and nested results return this object from getReadSource.
     */
    private final MatchCasBuilder.ReadSource readSource;
    /**
     * Boxed so that null means not yet computed; isProperPaired fills it once and reuses it.
     */
    private Boolean isProperPaired;
    /**
     * Holds matches for the single read or for the first of a pair; single-read results keep right
     * empty and rightSequence null.
     */
    private final List<CasBuilder.MatchInfo> left;
    private final List<CasBuilder.MatchInfo> right;
    private final BasicSequence leftSequence;
    private final BasicSequence rightSequence;


    /**
     * Passes null as rightSequence, so only the single-read and first-of-pair accessors apply to
     * results built here.
     */
    public static MultiAlignCasMatchResult createSingleReadMapped(MatchCasBuilder.ReadSource readSource, List<CasBuilder.MatchInfo> singleMatches, BasicSequence singleSequence) {
        return new MultiAlignCasMatchResult(readSource, singleMatches, Collections.<CasBuilder.MatchInfo>emptyList(), singleSequence, null);
    }

    public static MultiAlignCasMatchResult createSingleReadNotMapped(MatchCasBuilder.ReadSource readSource, BasicSequence singleSequence) {
        return new MultiAlignCasMatchResult(readSource, Collections.<CasBuilder.MatchInfo>emptyList(), Collections.<CasBuilder.MatchInfo>emptyList(), singleSequence, null);
    }

    public static MultiAlignCasMatchResult createPairedReadBothMapped(MatchCasBuilder.ReadSource readSource, List<CasBuilder.MatchInfo> left, List<CasBuilder.MatchInfo> right, BasicSequence leftSequence, BasicSequence rightSequence) {
        return new MultiAlignCasMatchResult(readSource, left, right, leftSequence, rightSequence);
    }

    public static MultiAlignCasMatchResult createPairedReadLeftMappedRightNotMapped(MatchCasBuilder.ReadSource readSource, List<CasBuilder.MatchInfo> left, BasicSequence leftSequence, BasicSequence rightSequence) {
        return new MultiAlignCasMatchResult(readSource, left, Collections.<CasBuilder.MatchInfo>emptyList(), leftSequence, rightSequence);
    }

    public static MultiAlignCasMatchResult createPairedReadLeftNotMappedRightMapped(MatchCasBuilder.ReadSource readSource, BasicSequence leftSequence, List<CasBuilder.MatchInfo> right, BasicSequence rightSequence) {
        return new MultiAlignCasMatchResult(readSource, Collections.<CasBuilder.MatchInfo>emptyList(), right, leftSequence, rightSequence);
    }

    public static MultiAlignCasMatchResult createPairedReadBothNotMapped(MatchCasBuilder.ReadSource readSource, BasicSequence leftSequence, BasicSequence rightSequence) {
        return new MultiAlignCasMatchResult(readSource, Collections.<CasBuilder.MatchInfo>emptyList(), Collections.<CasBuilder.MatchInfo>emptyList(), leftSequence, rightSequence);
    }

    /**
     * Stores the given list and sequence references directly, so the caller must not change the
     * lists afterwards.
     */
    public MultiAlignCasMatchResult(MatchCasBuilder.ReadSource readSource, List<CasBuilder.MatchInfo> left, List<CasBuilder.MatchInfo> right, BasicSequence leftSequence, BasicSequence rightSequence) {
        this.readSource = readSource;
        this.left = left;
        this.right = right;
        this.leftSequence = leftSequence;
        this.rightSequence = rightSequence;
    }

    @Override
    public boolean isPaired() {
        return readSource.isPaired;
    }

    @Override
    public int getPairedDistance(RnaSeqMatchInfo mi, RnaSeqMatchInfo miPair) {
        // Uses the group's orientation and the full lengths of both stored reads; both match infos
        // are cast to CasBuilder.MatchInfo, so other RnaSeqMatchInfo types cause a
        // ClassCastException.
        final PairedSequenceListTools.ReadOrientation readOrientation = getReadOrientation();
        int length1 = getPairedReadFirstOfPairLength(mi);
        int length2 = getPairedReadSecondOfPairLength(miPair);
        return PairDistanceCalculator.calculatePairDist(readOrientation, length1, (CasBuilder.MatchInfo) mi, length2,
                (CasBuilder.MatchInfo) miPair
        );
    }

    public PairedSequenceListTools.ReadOrientation getReadOrientation() {
        return readSource.group.getReadOrientation();
    }

    @Override
    public boolean isProperPaired() {
        if (isProperPaired == null) {
            isProperPaired = calculateProperPaired(readSource.isPaired, left, right);
        }
        return isProperPaired;
    }

    /**
     * Returns true for a paired read with no matches on either side, or when the first left match
     * reports itself as paired; only left.get(0) is checked. For example, a paired read with left
     * empty and one right match gives false, and an unpaired read always gives false.
     */
    private boolean calculateProperPaired(boolean isPaired, List<CasBuilder.MatchInfo> left, List<CasBuilder.MatchInfo> right) {
        if (isPaired) {
            if (Null.isEmpty(left) && Null.isEmpty(right)) {
                return true;
            }
            if (!Null.isEmpty(left) && left.get(0).isPaired()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<CasBuilder.MatchInfo> getMatchInfosSingleRead() {
        return left;
    }

    @Override
    public List<CasBuilder.MatchInfo> getMatchInfosFirstOfPair() {
        return left;
    }

    @Override
    public List<CasBuilder.MatchInfo> getMatchInfosSecondOfPair() {
        return right;
    }

    @Override
    public BasicSequence getSequenceFirstOfPair(RnaSeqMatchInfo orig) {
        return getSequence(left, leftSequence, (CasBuilder.MatchInfo) orig);
    }

    @Override
    public BasicSequence getSequenceSecondOfPair(RnaSeqMatchInfo orig) {
        return getSequence(right, rightSequence, (CasBuilder.MatchInfo) orig);
    }

    @Override
    public BasicSequence getSequenceSingleRead(RnaSeqMatchInfo orig) {
        return getSequence(left, leftSequence, (CasBuilder.MatchInfo) orig);
    }

    @Override
    public BasicSequence getSequenceWithBarcode() {
        return leftSequence;
    }

    public int getSingleReadLength(CasBuilder.MatchInfo match) {
        return getSequenceSingleRead(match).getLength();
    }

    @Override
    public int getPairedReadFirstOfPairLength(RnaSeqMatchInfo match) {
        return leftSequence.getLength();
    }

    @Override
    public int getPairedReadSecondOfPairLength(RnaSeqMatchInfo match) {
        return rightSequence.getLength();
    }

    /**
     * A non-null orig must be the very same object as an element of list, since the check uses
     * identity rather than equals; otherwise an IllegalArgumentException is thrown. A null orig
     * skips the check and yields a plain, unannotated clone.
     */
    private BasicSequence getSequence(List<CasBuilder.MatchInfo> list, BasicSequence bs, CasBuilder.MatchInfo orig) {
        if (orig != null) {
            boolean isInList = false;
            for (CasBuilder.MatchInfo p : list) {
                if (p == orig) {
                    isInList = true;
                }
            }
            if (!isInList) {
                throw new IllegalArgumentException("Original match should be present in the match");
            }
        }
        return getClonedSequence(bs, orig);
    }

    /**
     * Works on a copy so the stored read is never changed. It adds a marker annotation with a null
     * value for each conversion flag on orig, then reverse-complements the copy if orig is
     * reversed.
     */
    private BasicSequence getClonedSequence(BasicSequence bs, CasBuilder.MatchInfo orig) {
        final BasicSequence clone = cloneRead(bs);

        if (orig != null) {
            if (orig.getFlags().contains(CasBuilder.MatchFlags.READ_CONVERSION)) {
                // Each annotation is wrapped in a no-undo block, which only Sequence instances
                // support; other BasicSequence types are annotated without it.
                startNoUndoBlock(clone);
                clone.addAnnotation(AlignmentFlag.READ_CONVERSION.getTunnelName(), null);
                endNoUndoBlock(clone);
            }
            if (orig.getFlags().contains(CasBuilder.MatchFlags.REFERENCE_CONVERSION)) {
                startNoUndoBlock(clone);
                clone.addAnnotation(AlignmentFlag.REFERENCE_CONVERSION.getTunnelName(), null);
                endNoUndoBlock(clone);
            }
            if (orig.isReversed()) {
                ReverseTools.reverseComplement(clone);
            }
        }
        return clone;
    }

    private static void startNoUndoBlock(BasicSequence bs) {
        if (bs instanceof Sequence) {
            ((Sequence) bs).startNoUndoBlock();
        }
    }

    private static void endNoUndoBlock(BasicSequence bs) {
        if (bs instanceof Sequence) {
            ((Sequence) bs).endNoUndoBlock();
        }
    }

    private static BasicSequence cloneRead(BasicSequence bs) {
        BasicSequence clone = SEQ_FACTORY.createBasicSequence(bs);
        return clone;
    }

    /**
     * Raises and then lowers the usage count of ClcObject reads; other BasicSequence types are
     * left untouched.
     */
    private static void cleanup(BasicSequence obj) {
        if (obj instanceof ClcObject) {
            ((ClcObject) obj).increaseUsage();
            ((ClcObject) obj).decreaseUsage();
        }
    }

    /**
     * Returns a shared singleton whose accessors all throw UnsupportedOperationException and whose
     * consume does nothing.
     */
    public static ConvertedCasMatchResult ignore() {
        return IgnoreMatchResult.INSTANCE;
    }

    public ConvertedCasMatchResult noMatchSingle() {
        return new SingleNoMatch(this);
    }

    public ConvertedCasMatchResult noMatchPaired() {
        return new PairedNoMatch(this);
    }

    /**
     * The too-many variants build exactly the same results as the plain no-match methods.
     */
    public ConvertedCasMatchResult noMatchSingleTooMany() {
        return new SingleNoMatch(this);
    }

    public ConvertedCasMatchResult noMatchPairedTooMany() {
        return new PairedNoMatch(this);
    }

    public ConvertedCasMatchResult matchSingle(CasBuilder.MatchInfo orig, CasBuilder.MatchInfo remapped) {
        return new SingleMatch(this, orig, remapped);
    }

    public ConvertedCasMatchResult matchPaired(CasBuilder.MatchInfo leftOrig, CasBuilder.MatchInfo leftRemapped, CasBuilder.MatchInfo rightOrig, CasBuilder.MatchInfo rightRemapped) {
        return new PairedMatch(this, leftOrig, leftRemapped, rightOrig, rightRemapped);
    }

    /**
     * Either remapped info may be null here; BrokenPairedMatch.consume chooses its behaviour from
     * which of them are null.
     */
    public ConvertedCasMatchResult matchBrokenPaired(CasBuilder.MatchInfo leftOrig, CasBuilder.MatchInfo leftRemapped, CasBuilder.MatchInfo rightOrig, CasBuilder.MatchInfo rightRemapped) {
        return new BrokenPairedMatch(this, leftOrig, leftRemapped, rightOrig, rightRemapped);
    }

    /**
     * Base for the outcome classes; keeps the parent so that the read source and sequence
     * accessors stay available.
     */
    private static abstract class AbstractCasMatchResult implements ConvertedCasMatchResult {
        protected final MultiAlignCasMatchResult match;

        public AbstractCasMatchResult(MultiAlignCasMatchResult match) {
            this.match = match;
        }

        @Override
        public MatchCasBuilder.ReadSource getReadSource() {
            return match.readSource;
        }
    }

    enum IgnoreMatchResult implements ConvertedCasMatchResult {
        INSTANCE;

        @Override
        public MatchCasBuilder.ReadSource getReadSource() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getChildCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public CasBuilder.MatchInfo getMatchInfo(int childIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BasicSequence getReadClone(int childIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void consume(CasMatchResult.MatchConsumerIndex matchConsumerIndex, CasMatchResult.ReadConsumerIndex readConsumerIndex) {
            // NO-OP: Everything is ignored!
        }
    }

    /**
     * Clones the read once at construction; consume always sends it to the single-read consumer,
     * whatever the match consumer index is.
     */
    private static class SingleNoMatch extends AbstractCasMatchResult {

        final BasicSequence seq;

        public SingleNoMatch(MultiAlignCasMatchResult match) {
            super(match);
            // A null orig gives an unflagged, unreversed clone.
            this.seq = match.getSequenceSingleRead(null);
        }

        @Override
        public int getChildCount() {
            return 1;
        }

        @Override
        public CasBuilder.MatchInfo getMatchInfo(int childIndex) {
            // There is no match, so every index gives null.
            return null;
        }

        @Override
        public BasicSequence getReadClone(int childIndex) {
            return seq;
        }

        @Override
        public void consume(CasMatchResult.MatchConsumerIndex matchConsumerIndex, CasMatchResult.ReadConsumerIndex readConsumerIndex) {
            MatchCasBuilder.ReadSource readSource = getReadSource();
            Target<BasicSequence> readConsumer = readConsumerIndex.getSingleReadConsumer(readSource);
            readConsumer.put(seq);
        }
    }

    private static class SingleMatch extends AbstractCasMatchResult {

        final CasBuilder.MatchInfo matchInfo;
        final BasicSequence seq;

        /**
         * The remapped info is what consumers receive. The orig info, which must be in the left
         * list, decides the clone's annotations and its orientation.
         */
        public SingleMatch(MultiAlignCasMatchResult match, CasBuilder.MatchInfo orig, CasBuilder.MatchInfo remapped) {
            super(match);
            this.matchInfo = remapped;
            this.seq = match.getSequenceSingleRead(orig);
        }

        @Override
        public int getChildCount() {
            return 1;
        }

        @Override
        public CasBuilder.MatchInfo getMatchInfo(int childIndex) {
            return matchInfo;
        }

        @Override
        public BasicSequence getReadClone(int childIndex) {
            return seq;
        }

        @Override
        public void consume(CasMatchResult.MatchConsumerIndex matchConsumerIndex, CasMatchResult.ReadConsumerIndex readConsumerIndex) {
            // With a disposing index the read is released through cleanup instead of being
            // consumed.
            if (matchConsumerIndex instanceof DisposingMatchConsumerIndex) {
                cleanup(seq);
            } else {
                MatchCasBuilder.ReadSource readSource = getReadSource();
                // On this path the read goes to the consumer without a cleanup call.
                consumeMatch(matchConsumerIndex, readSource, matchInfo, seq);
            }
        }
    }


    /**
     * Clones both reads without flags and delivers them together to the paired read consumer.
     */
    private static class PairedNoMatch extends AbstractCasMatchResult {

        final BasicSequence seq1;
        final BasicSequence seq2;

        public PairedNoMatch(MultiAlignCasMatchResult match) {
            super(match);
            this.seq1 = match.getSequenceFirstOfPair(null);
            this.seq2 = match.getSequenceSecondOfPair(null);
        }

        @Override
        public int getChildCount() {
            return 2;
        }

        @Override
        public CasBuilder.MatchInfo getMatchInfo(int childIndex) {
            return null;
        }

        @Override
        public BasicSequence getReadClone(int childIndex) {
            // Index 0 is the first read and 1 the second; any other index throws
            // IndexOutOfBoundsException.
            switch (childIndex) {
                case 0:
                    return seq1;
                case 1:
                    return seq2;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }

        @Override
        public void consume(CasMatchResult.MatchConsumerIndex matchConsumerIndex, CasMatchResult.ReadConsumerIndex readConsumerIndex) {
            MatchCasBuilder.ReadSource readSource = getReadSource();
            PairTarget<BasicSequence, BasicSequence> pairedReadConsumer = readConsumerIndex.getPairedReadConsumer(readSource);
            pairedReadConsumer.put(seq1, seq2);
        }
    }

    private static class PairedMatch extends AbstractCasMatchResult {

        protected final CasBuilder.MatchInfo matchInfo1;
        protected final CasBuilder.MatchInfo matchInfo2;

        protected final BasicSequence seq1;
        protected final BasicSequence seq2;

        /**
         * leftOrig must be one of the left matches and rightOrig one of the right; a null orig
         * gives a plain clone for that side.
         */
        private PairedMatch(MultiAlignCasMatchResult match, CasBuilder.MatchInfo leftOrig, CasBuilder.MatchInfo leftRemapped, CasBuilder.MatchInfo rightOrig, CasBuilder.MatchInfo rightRemapped) {
            super(match);
            this.matchInfo1 = leftRemapped;
            this.matchInfo2 = rightRemapped;
            this.seq1 = match.getSequenceFirstOfPair(leftOrig);
            this.seq2 = match.getSequenceSecondOfPair(rightOrig);
        }

        @Override
        public int getChildCount() {
            return 2;
        }

        @Override
        public BasicSequence getReadClone(int childIndex) {
            switch (childIndex) {
                case 0:
                    return seq1;
                case 1:
                    return seq2;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }

        @Override
        public CasBuilder.MatchInfo getMatchInfo(int childIndex) {
            switch (childIndex) {
                case 0:
                    return matchInfo1;
                case 1:
                    return matchInfo2;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }

        @Override
        public void consume(CasMatchResult.MatchConsumerIndex matchConsumerIndex, CasMatchResult.ReadConsumerIndex readConsumerIndex) {
            // Both reads go to the consumer chosen by matchInfo1's reference, so matchInfo1 must
            // be non-null; matchInfo2's reference is not used for the lookup.
            if (!(matchConsumerIndex instanceof DisposingMatchConsumerIndex)) {
                MatchConsumer consumer = matchConsumerIndex.getMatchConsumer(matchInfo1.getReferenceNumber(), match.readSource);
                MatchCasBuilder.ReadSource readSource = getReadSource();
                consumer.addPairedMatch(annotateReadGroup(readSource, seq1), matchInfo1, annotateReadGroup(readSource, seq2), matchInfo2);
            }
            // Runs on both paths, after any consumer has received the reads.
            cleanup(seq1);
            cleanup(seq2);
        }

    }

    /**
     * A pair whose mates are handled separately; consume chooses among four cases by which
     * remapped infos are null.
     */
    private final static class BrokenPairedMatch extends PairedMatch {
        private static final SequenceClusterFactory SEQ_CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();

        private BrokenPairedMatch(MultiAlignCasMatchResult match, CasBuilder.MatchInfo leftOrig, CasBuilder.MatchInfo leftRemapped, CasBuilder.MatchInfo rightOrig, CasBuilder.MatchInfo rightRemapped) {
            super(match, leftOrig, leftRemapped, rightOrig, rightRemapped);
        }

        @Override
        public void consume(CasMatchResult.MatchConsumerIndex matchConsumerIndex, CasMatchResult.ReadConsumerIndex readConsumerIndex) {
            MatchCasBuilder.ReadSource readSource = getReadSource();
            // Neither mate mapped, so both reads go unannotated to the paired read consumer.
            if (matchInfo1 == null && matchInfo2 == null) {
                PairTarget<BasicSequence, BasicSequence> target = readConsumerIndex.getPairedReadConsumer(readSource);
                target.put(seq1, seq2);
            } else if (matchInfo1 != null && matchInfo2 != null) {
                // Both mates mapped but disposing, so neither read is consumed.
                if (matchConsumerIndex instanceof DisposingMatchConsumerIndex) {
                    cleanup(seq1);
                    cleanup(seq2);
                } else {
                    // Both mates mapped: each read gets a PairedEndAnnotation that describes its
                    // mate, and then each is consumed on its own reference.
                    int referenceNr1 = matchInfo1.getReferenceNumber();
                    int referenceNr2 = matchInfo2.getReferenceNumber();
                    PairedEndAnnotationBuilder builder = SEQ_CLUSTER_FACTORY.createPairedEndAnnotationBuilder();
                    // The mate's span ends at its reference position plus the main residue count
                    // of its match data; for example, position 100 with 50 main residues gives 100
                    // to 150. The mate reference is passed as -1 when both mates share a
                    // reference, such as 3 and 3.
                    addAnnotation(
                            seq1,
                            "assembly_paired_end_info",
                            getBrokenPairAnnotation(
                                    builder, seq2.getId(), false, matchInfo2.isReversed(), matchInfo2.getMultiMatchCount(),
                                    matchInfo2.getReferencePosition(),
                                    matchInfo2.getReferencePosition() + CasTools.getMainResidueCount(matchInfo2.getMatchData()),
                                    ((referenceNr1 == referenceNr2) ? -1 : referenceNr2),
                                    matchConsumerIndex
                            )
                    );
                    // The same annotation for the second read, describing the first mate with
                    // isLeft set to true.
                    addAnnotation(
                            seq2,
                            "assembly_paired_end_info",
                            getBrokenPairAnnotation(
                                    builder, seq1.getId(), true, matchInfo1.isReversed(), matchInfo1.getMultiMatchCount(),
                                    matchInfo1.getReferencePosition(),
                                    matchInfo1.getReferencePosition() + CasTools.getMainResidueCount(matchInfo1.getMatchData()),
                                    ((referenceNr1 == referenceNr2) ? -1 : referenceNr1),
                                    matchConsumerIndex
                            )
                    );
                    consumeMatch(matchConsumerIndex, readSource, matchInfo1, seq1);
                    consumeMatch(matchConsumerIndex, readSource, matchInfo2, seq2);
                }
            } else if (matchInfo1 == null) {
                // Only the second mate mapped: the first read goes to the single-read consumer.
                // The second read's paired-end annotation is set to null before it is consumed,
                // unless the index is disposing.
                Target<BasicSequence> target = readConsumerIndex.getSingleReadConsumer(readSource);
                target.put(seq1);
                if (matchConsumerIndex instanceof DisposingMatchConsumerIndex) {
                    cleanup(seq2);
                } else {
                    addAnnotation(seq2, "assembly_paired_end_info", null);
                    consumeMatch(matchConsumerIndex, readSource, matchInfo2, seq2);
                }
            } else {
                // Only the first mate mapped: the mirror of the case above, with the roles of the
                // two reads swapped.
                Target<BasicSequence> target = readConsumerIndex.getSingleReadConsumer(readSource);
                target.put(seq2);
                if (matchConsumerIndex instanceof DisposingMatchConsumerIndex) {
                    cleanup(seq1);
                } else {
                    addAnnotation(seq1, "assembly_paired_end_info", null);
                    consumeMatch(matchConsumerIndex, readSource, matchInfo1, seq1);
                }
            }
        }
    }

    /**
     * Finds the consumer from the match's reference number and the read source, tags the read with
     * its group, and adds the match; matchInfo must be non-null.
     */
    private final static void consumeMatch(CasMatchResult.MatchConsumerIndex consumerIndex, MatchCasBuilder.ReadSource readSource, CasBuilder.MatchInfo matchInfo, BasicSequence read) {
        int referenceNumber = matchInfo.getReferenceNumber();
        MatchConsumer consumer = consumerIndex.getMatchConsumer(referenceNumber, readSource);
        BasicSequence annotated = annotateReadGroup(readSource, read);
        consumer.addMatch(annotated, matchInfo);
    }


    /**
     * A reference number of -1 marks the same reference and gives a null name and zero length. Any
     * other number has its name and length looked up through the consumer index.
     */
    private static PairedEndAnnotation getBrokenPairAnnotation(PairedEndAnnotationBuilder builder, String sequenceId, boolean isLeft, boolean reversed, int matchCount, int mainStart, int mainEnd, int referenceNr, CasMatchResult.MatchConsumerIndex matchConsumerIndex) {

        String referenceName;
        int referenceLength;

        if (referenceNr == -1) {
            referenceName = null;
            referenceLength = 0;
        } else {
            referenceName = matchConsumerIndex.getReferenceName(referenceNr);
            referenceLength = matchConsumerIndex.getReferenceLength(referenceNr);
        }
        return builder.createPairedEndAnnotation(mainStart, mainEnd, matchCount, isLeft, reversed, referenceNr, referenceName, referenceLength);
    }

    /**
     * Wraps the change in a no-undo block when the read is a ClcObject; other reads are annotated
     * directly.
     */
    private static void addAnnotation(BasicSequence bs, String key, Object value) {
        if (bs instanceof ClcObject) {
            ((ClcObject) bs).startNoUndoBlock();
        }
        bs.addAnnotation(key, value);
        if (bs instanceof ClcObject) {
            ((ClcObject) bs).endNoUndoBlock();
        }
    }

    /**
     * Adds the _RGO_ annotation only when both the read source and its group are non-null. It
     * changes the given read in place and returns that same object.
     */
    private static BasicSequence annotateReadGroup(MatchCasBuilder.ReadSource readSource, BasicSequence seq) {
        if (readSource != null && readSource.group != null) {
            if (seq instanceof ClcObject) {
                ((ClcObject) seq).startNoUndoBlock();
            }
            seq.addAnnotation("_RGO_", readSource.group);
            if (seq instanceof ClcObject) {
                ((ClcObject) seq).endNoUndoBlock();
            }
        }
        return seq;
    }

    @Override
    public String toString() {
        // Shows only the two match lists, not the sequences.
        return "left : " + left + "\nright : " + right;
    }
}

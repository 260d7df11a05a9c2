/*
 * Bundles one read's or read pair's matches and sequences with its read source, and turns them
 * into CasMatchResult objects that pass reads on to consumers. Each static of* method fills the
 * left and right sides, each from either a list of match–sequence pairs or a single sequence. Each
 * create* method builds one of five private result types, which pick their sequences from this
 * factory when they are built. A result's consume sends the read to a match consumer keyed by
 * reference number, or to a single or paired read consumer. It then calls touchUsage on every
 * other sequence the factory holds.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools.ReadOrientation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.ReadSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fields are final and the lists are kept as given, not copied; results read them when built and
 * again in their touch steps.
 */
public class CasMatchResultFactory {
    /**
     * Shared by every result built here; it supplies the pairing flag, the read group for tagging
     * and the key for consumer lookups.
     */
    private final ReadSource readSource;
    /**
     * Each pair links a MatchInfo to the read sequence it belongs to; the left side is served from
     * this list unless leftSequence is set.
     */
    private final List<Pair<MatchInfo, BasicSequence>> leftMatches;
    private final List<Pair<MatchInfo, BasicSequence>> rightMatches;
    /**
     * Set only by ofSequence, ofSequenceAndMatches and ofSequencePair; when null, the left side
     * falls back to leftMatches.
     */
    private final BasicSequence leftSequence;
    /**
     * Set only by ofMatchAndSequence and ofSequencePair.
     */
    private final BasicSequence rightSequence;

    /**
     * The right side stays empty, so building a paired result from this factory throws
     * IndexOutOfBoundsException in selectSequence.
     */
    public static CasMatchResultFactory ofMatches(ReadSource readSource, List<Pair<MatchInfo, BasicSequence>> matches) {
        return new CasMatchResultFactory(readSource, matches, Collections.emptyList(), null, null);
    }

    public static CasMatchResultFactory ofSequence(ReadSource readSource, BasicSequence sequence) {
        return new CasMatchResultFactory(readSource, Collections.emptyList(), Collections.emptyList(), sequence, null);
    }

    public static CasMatchResultFactory ofMatchPairs(ReadSource readSource, List<Pair<MatchInfo, BasicSequence>> left, List<Pair<MatchInfo, BasicSequence>> right) {
        return new CasMatchResultFactory(readSource, left, right, null, null);
    }

    /**
     * Left side from matches, right side from the single sequence; ofSequenceAndMatches is the
     * mirror case.
     */
    public static CasMatchResultFactory ofMatchAndSequence(ReadSource readSource, List<Pair<MatchInfo, BasicSequence>> matches, BasicSequence sequence) {
        return new CasMatchResultFactory(readSource, matches, Collections.emptyList(), null, sequence);
    }

    public static CasMatchResultFactory ofSequenceAndMatches(ReadSource readSource, BasicSequence sequence, List<Pair<MatchInfo, BasicSequence>> matches) {
        return new CasMatchResultFactory(readSource, Collections.emptyList(), matches, sequence, null);
    }

    public static CasMatchResultFactory ofSequencePair(ReadSource readSource, BasicSequence leftSequence, BasicSequence rightSequence) {
        return new CasMatchResultFactory(readSource, Collections.emptyList(), Collections.emptyList(), leftSequence, rightSequence);
    }

    private CasMatchResultFactory(ReadSource readSource, List<Pair<MatchInfo, BasicSequence>> leftMatches, List<Pair<MatchInfo, BasicSequence>> rightMatches, BasicSequence leftSequence, BasicSequence rightSequence) {
        this.readSource = readSource;
        this.leftMatches = leftMatches;
        this.rightMatches = rightMatches;
        this.leftSequence = leftSequence;
        this.rightSequence = rightSequence;
    }

    /**
     * Reads the pairing flag from the read source, whatever matches were supplied.
     */
    boolean isPaired2() {
        return this.readSource.isPaired;
    }

    ReadOrientation getReadOrientation() {
        return this.readSource.group.getReadOrientation();
    }

    boolean hasPairedMatches() {
        if (!this.isPaired2()) {
            return false;
        }
        // a paired read without any matches counts as paired
        if (Null.isEmpty(this.leftMatches) && Null.isEmpty(this.rightMatches)) {
            return true;
        }
        // Otherwise only the first left match decides, so a paired read with an empty left list
        // but a non-empty right list counts as unpaired.
        return !Null.isEmpty(this.leftMatches) && this.leftMatches.get(0).left().isPaired();
    }

    List<MatchInfo> getLeftMatches() {
        return this.extractMatchInfos(this.leftMatches);
    }

    /**
     * Gives the same result as getLeftMatches: a new list of the left MatchInfos in input order.
     */
    List<MatchInfo> getLeftMatchList() {
        return this.extractMatchInfos(this.leftMatches);
    }

    List<MatchInfo> getRightMatches() {
        return this.extractMatchInfos(this.rightMatches);
    }

    private BasicSequence leftSequenceFor(MatchInfo matchInfo) {
        return this.selectSequence(this.leftMatches, matchInfo, this.leftSequence);
    }

    private BasicSequence rightSequenceFor(MatchInfo matchInfo) {
        return this.selectSequence(this.rightMatches, matchInfo, this.rightSequence);
    }

    /**
     * Resolves exactly like leftSequenceFor; a new object appears only when selectSequence reaches
     * its clone branch.
     */
    private BasicSequence leftSequenceCopyFor(MatchInfo matchInfo) {
        return this.selectSequence(this.leftMatches, matchInfo, this.leftSequence);
    }

    public int getLeftReadLength(MatchInfo matchInfo) {
        return this.leftSequenceCopyFor(matchInfo).getLength();
    }

    public int getLeftLength(MatchInfo matchInfo) {
        return this.leftSequenceFor(matchInfo).getLength();
    }

    public int getRightLength(MatchInfo matchInfo) {
        return this.rightSequenceFor(matchInfo).getLength();
    }

    /**
     * With a MatchInfo, finds its pair by identity (==, not equals) and throws
     * IllegalArgumentException if that exact object is absent. Without one, it prefers the single
     * sequence, then the first non-reversed paired sequence, then a clone of the original of the
     * first pair's sequence.
     */
    private BasicSequence selectSequence(List<Pair<MatchInfo, BasicSequence>> matches, MatchInfo matchInfo, BasicSequence singleSequence) {
        if (matchInfo != null) {
            for (Pair<MatchInfo, BasicSequence> pair : matches) {
                if (pair.left() != matchInfo) continue;
                return pair.right();
            }
            throw new IllegalArgumentException("Original match should be present in the match");
        }
        if (singleSequence != null) {
            return singleSequence;
        }
        // Example: pairs [A reversed, B forward] give B, while [A reversed] alone falls through to
        // a clone of A's original.
        for (Pair<MatchInfo, BasicSequence> pair : matches) {
            if (ReverseTools.isReversed(pair.right())) continue;
            return pair.right();
        }
        // Needs at least one pair here; an empty list with no single sequence throws
        // IndexOutOfBoundsException.
        return ReverseTools.createCloneOfOriginal(matches.get(0).right());
    }

    private List<MatchInfo> extractMatchInfos(List<Pair<MatchInfo, BasicSequence>> pairList) {
        // Empty input returns the immutable empty list, so callers must not add to the result.
        if (pairList.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<MatchInfo> list = new ArrayList<MatchInfo>(pairList.size());
        for (Pair<MatchInfo, BasicSequence> pair : pairList) {
            list.add(pair.left());
        }
        return list;
    }

    /**
     * Touches left unless right equals it; right must be non-null, while a null left does nothing
     * because null is not a ClcObject.
     */
    private static void touchIfDifferent(BasicSequence left, BasicSequence right) {
        if (!right.equals(left)) {
            CasMatchResultFactory.touchUsage(left);
        }
    }

    /**
     * Like touchIfDifferent, but spares left if it equals either of the two sequences handed on.
     */
    private static void touchIfNeither(BasicSequence left, BasicSequence right, BasicSequence right2) {
        if (right.equals(left)) {
            return;
        }
        if (right2.equals(left)) {
            return;
        }
        CasMatchResultFactory.touchUsage(left);
    }

    // raising and lowering the usage count lets an unused object be released
    private static void touchUsage(BasicSequence sequence) {
        if (sequence instanceof ClcObject) {
            ((ClcObject)sequence).increaseUsage();
            ((ClcObject)sequence).decreaseUsage();
        }
    }

    /**
     * Touches every sequence the factory holds, both single sequences and all paired ones, except
     * those equal to the sequence a single result handed on.
     */
    private void touchAllSequences(BasicSequence singleSequence) {
        CasMatchResultFactory.touchIfDifferent(this.leftSequence, singleSequence);
        CasMatchResultFactory.touchIfDifferent(this.rightSequence, singleSequence);
        this.touchSequences(this.leftMatches, singleSequence);
        this.touchSequences(this.rightMatches, singleSequence);
    }

    /**
     * Pair variant: spares anything equal to either mate that a paired result handed on.
     */
    private void touchAllSequencePairs(BasicSequence leftSequence, BasicSequence rightSequence) {
        CasMatchResultFactory.touchIfNeither(this.leftSequence, leftSequence, rightSequence);
        CasMatchResultFactory.touchIfNeither(this.rightSequence, leftSequence, rightSequence);
        this.touchSequencePairs(this.leftMatches, leftSequence, rightSequence);
        this.touchSequencePairs(this.rightMatches, leftSequence, rightSequence);
    }

    private void touchSequences(List<Pair<MatchInfo, BasicSequence>> matches, BasicSequence singleSequence) {
        for (Pair<MatchInfo, BasicSequence> pair : matches) {
            CasMatchResultFactory.touchIfDifferent(pair.right(), singleSequence);
        }
    }

    private void touchSequencePairs(List<Pair<MatchInfo, BasicSequence>> matches, BasicSequence leftSequence, BasicSequence rightSequence) {
        for (Pair<MatchInfo, BasicSequence> pair : matches) {
            CasMatchResultFactory.touchIfNeither(pair.right(), leftSequence, rightSequence);
        }
    }

    CasMatchResult createSingleRead() {
        return new SingleReadResult(this);
    }

    CasMatchResult createPairedRead() {
        return new PairedReadResult(this);
    }

    /**
     * Builds the same type as createSingleRead, with a new result object on each call.
     */
    CasMatchResult createSingleReadAgain() {
        return new SingleReadResult(this);
    }

    CasMatchResult createPairedReadAgain() {
        return new PairedReadResult(this);
    }

    /**
     * originalMatch must be the very object held in the left list because it selects the sequence;
     * resultingMatch is what the result reports and consumes.
     */
    CasMatchResult createSingleMatch(MatchInfo originalMatch, MatchInfo resultingMatch) {
        return new SingleMatchResult(this, originalMatch, resultingMatch);
    }

    /**
     * Each Original argument is looked up by identity in its side's list to pick the sequence; the
     * Result arguments are stored and reported.
     */
    CasMatchResult createPairedMatch(MatchInfo leftOriginal, MatchInfo leftResult, MatchInfo rightOriginal, MatchInfo rightResult) {
        return new PairedMatchResult(this, leftOriginal, leftResult, rightOriginal, rightResult);
    }

    CasMatchResult createAnnotatedPairedMatch(MatchInfo originalLeftMatch, MatchInfo resultingLeftMatch, MatchInfo originalRightMatch, MatchInfo resultingRightMatch) {
        return new AnnotatedPairedMatchResult(this, originalLeftMatch, resultingLeftMatch, originalRightMatch, resultingRightMatch);
    }

    /**
     * Keeps the factory so that results can read its readSource and call its touch methods after
     * consuming.
     */
    private static abstract class AbstractMatchResult
    implements CasMatchResult {
        protected final CasMatchResultFactory builder;

        public AbstractMatchResult(CasMatchResultFactory builder) {
            this.builder = builder;
        }

        @Override
        public ReadSource getReadSource() {
            return this.builder.readSource;
        }
    }

    private static class SingleReadResult
    extends AbstractMatchResult {
        /**
         * Chosen at construction by the no-match rule of selectSequence.
         */
        final BasicSequence sequence;

        public SingleReadResult(CasMatchResultFactory factory) {
            super(factory);
            this.sequence = factory.leftSequenceCopyFor(null);
        }

        @Override
        public int getChildCount() {
            return 1;
        }

        @Override
        public MatchInfo getMatchInfo(int index) {
            // An unmatched read carries no MatchInfo.
            return null;
        }

        @Override
        public BasicSequence getReadClone(int index) {
            // The index is ignored, since the only child is this one sequence.
            return this.sequence;
        }

        @Override
        public void consume(MatchConsumerIndex consumerIndex, CasMatchResult.ReadConsumerIndex consumerIndex2) {
            // Hands the read to this source's single-read consumer, then touches the factory's
            // other sequences.
            consumerIndex2.getSingleReadConsumer(this.getReadSource()).put(this.sequence);
            this.builder.touchAllSequences(this.sequence);
        }
    }

    private static class SingleMatchResult
    extends AbstractMatchResult {
        final MatchInfo matchInfo;
        final BasicSequence sequence;

        public SingleMatchResult(CasMatchResultFactory factory, MatchInfo originalMatch, MatchInfo resultingMatch) {
            super(factory);
            // Reports the resulting match, while the sequence was found through the original one.
            this.matchInfo = resultingMatch;
            this.sequence = factory.leftSequenceCopyFor(originalMatch);
        }

        @Override
        public int getChildCount() {
            return 1;
        }

        @Override
        public MatchInfo getMatchInfo(int index) {
            return this.matchInfo;
        }

        @Override
        public BasicSequence getReadClone(int index) {
            return this.sequence;
        }

        @Override
        public void consume(MatchConsumerIndex consumerIndex, CasMatchResult.ReadConsumerIndex consumerIndex2) {
            CasMatchResultFactory.addMatchToConsumer(consumerIndex, this.getReadSource(), this.matchInfo, this.sequence);
            this.builder.touchAllSequences(this.sequence);
        }
    }

    private static class PairedReadResult
    extends AbstractMatchResult {
        final BasicSequence leftSequence;
        final BasicSequence rightSequence;

        public PairedReadResult(CasMatchResultFactory factory) {
            super(factory);
            // Each side takes its single sequence, or else falls back to its matches; a side with
            // neither throws IndexOutOfBoundsException.
            this.leftSequence = factory.leftSequenceFor(null);
            this.rightSequence = factory.rightSequenceFor(null);
        }

        @Override
        public int getChildCount() {
            return 2;
        }

        @Override
        public MatchInfo getMatchInfo(int index) {
            return null;
        }

        @Override
        public BasicSequence getReadClone(int index) {
            switch (index) {
                case 0: {
                    return this.leftSequence;
                }
                case 1: {
                    return this.rightSequence;
                }
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public void consume(MatchConsumerIndex consumerIndex, CasMatchResult.ReadConsumerIndex consumerIndex2) {
            // Passes both mates together to the paired-read consumer, then spares just these two
            // while touching the rest.
            consumerIndex2.getPairedReadConsumer(this.getReadSource()).put(this.leftSequence, this.rightSequence);
            this.builder.touchAllSequencePairs(this.leftSequence, this.rightSequence);
        }
    }

    private static class PairedMatchResult
    extends AbstractMatchResult {
        /**
         * Both matches may be null in AnnotatedPairedMatchResult, which checks them before use.
         */
        protected final MatchInfo leftMatch;
        protected final MatchInfo rightMatch;
        protected final BasicSequence leftSequence;
        protected final BasicSequence rightSequence;

        private PairedMatchResult(CasMatchResultFactory factory, MatchInfo leftOriginal, MatchInfo leftResult, MatchInfo rightOriginal, MatchInfo rightResult) {
            super(factory);
            this.leftMatch = leftResult;
            this.rightMatch = rightResult;
            this.leftSequence = factory.leftSequenceFor(leftOriginal);
            this.rightSequence = factory.rightSequenceFor(rightOriginal);
        }

        @Override
        public int getChildCount() {
            return 2;
        }

        @Override
        public BasicSequence getReadClone(int index) {
            switch (index) {
                case 0: {
                    return this.leftSequence;
                }
                case 1: {
                    return this.rightSequence;
                }
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public MatchInfo getMatchInfo(int index) {
            switch (index) {
                case 0: {
                    return this.leftMatch;
                }
                case 1: {
                    return this.rightMatch;
                }
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public void consume(MatchConsumerIndex consumerIndex, CasMatchResult.ReadConsumerIndex consumerIndex2) {
            // The consumer is chosen by the left match's reference alone, so leftMatch must be
            // non-null; the right mate goes to that same consumer.
            MatchConsumer consumer = consumerIndex.getMatchConsumer(this.leftMatch.getReferenceNumber(), this.builder.readSource);
            ReadSource readSource = this.getReadSource();
            consumer.addPairedMatch(CasMatchResultFactory.tagWithReadGroup(readSource, this.leftSequence), this.leftMatch, CasMatchResultFactory.tagWithReadGroup(readSource, this.rightSequence), this.rightMatch);
            // Both handed-on sequences are touched here because touchAllSequencePairs skips
            // anything equal to them.
            CasMatchResultFactory.touchUsage(this.leftSequence);
            CasMatchResultFactory.touchUsage(this.rightSequence);
            this.builder.touchAllSequencePairs(this.leftSequence, this.rightSequence);
        }
    }

    private static final class AnnotatedPairedMatchResult
    extends PairedMatchResult {
        /**
         * Looked up once when the class is initialised and shared by all instances.
         */
        private static final SequenceClusterFactory sequenceClusterFactory = FactoryManager.getInstance().getSequenceClusterFactory();

        private AnnotatedPairedMatchResult(CasMatchResultFactory factory, MatchInfo leftOriginal, MatchInfo leftResult, MatchInfo rightOriginal, MatchInfo rightResult) {
            super(factory, leftOriginal, leftResult, rightOriginal, rightResult);
        }

        @Override
        public void consume(MatchConsumerIndex consumerIndex, CasMatchResult.ReadConsumerIndex consumerIndex2) {
            ReadSource readSource = this.getReadSource();
            // Neither mate matched: the pair goes on as an unmatched paired read with no
            // annotation.
            if (this.leftMatch == null && this.rightMatch == null) {
                consumerIndex2.getPairedReadConsumer(readSource).put(this.leftSequence, this.rightSequence);
            } else if (this.leftMatch != null && this.rightMatch != null) {
                // Both mates matched: each mate gets an annotation describing the other, then each
                // match goes to the consumer of its own reference.
                int leftReference = this.leftMatch.getReferenceNumber();
                int rightReference = this.rightMatch.getReferenceNumber();
                PairedEndAnnotationBuilder pairedEndAnnotationBuilder = sequenceClusterFactory.createPairedEndAnnotationBuilder();
                // Annotates the left read with the right mate's span, e.g. reference position 100
                // with 50 main residues gives start 100 and end 150; the mate reference is -1 when
                // both share a reference.
                CasMatchResultFactory.addAnnotationNoUndo(this.leftSequence, "assembly_paired_end_info", CasMatchResultFactory.buildPairedEndAnnotation(pairedEndAnnotationBuilder, this.rightSequence.getId(), false, this.rightMatch.isReversed(), this.rightMatch.getMultiMatchCount(), this.rightMatch.getReferencePosition(), this.rightMatch.getReferencePosition() + CasTools.getMainResidueCount(this.rightMatch.getMatchData()), leftReference == rightReference ? -1 : rightReference, consumerIndex));
                // Mirror step on the right read, with mateIsFirst true because its mate is the
                // left read.
                CasMatchResultFactory.addAnnotationNoUndo(this.rightSequence, "assembly_paired_end_info", CasMatchResultFactory.buildPairedEndAnnotation(pairedEndAnnotationBuilder, this.leftSequence.getId(), true, this.leftMatch.isReversed(), this.leftMatch.getMultiMatchCount(), this.leftMatch.getReferencePosition(), this.leftMatch.getReferencePosition() + CasTools.getMainResidueCount(this.leftMatch.getMatchData()), leftReference == rightReference ? -1 : leftReference, consumerIndex));
                CasMatchResultFactory.addMatchToConsumer(consumerIndex, readSource, this.leftMatch, this.leftSequence);
                CasMatchResultFactory.addMatchToConsumer(consumerIndex, readSource, this.rightMatch, this.rightSequence);
            } else if (this.leftMatch == null) {
                consumerIndex2.getSingleReadConsumer(readSource).put(this.leftSequence);
                CasMatchResultFactory.addAnnotationNoUndo(this.rightSequence, "assembly_paired_end_info", null);
                CasMatchResultFactory.addMatchToConsumer(consumerIndex, readSource, this.rightMatch, this.rightSequence);
            } else {
                consumerIndex2.getSingleReadConsumer(readSource).put(this.rightSequence);
                CasMatchResultFactory.addAnnotationNoUndo(this.leftSequence, "assembly_paired_end_info", null);
                CasMatchResultFactory.addMatchToConsumer(consumerIndex, readSource, this.leftMatch, this.leftSequence);
            }
            // Runs in every branch, sparing the two sequences this result holds.
            this.builder.touchAllSequencePairs(this.leftSequence, this.rightSequence);
        }
    }

    /**
     * Picks the consumer by the match's reference number and adds the read after tagging it with
     * the read group.
     */
    private static final void addMatchToConsumer(CasMatchResult.MatchConsumerIndex consumerIndex, ReadSource readSource, MatchInfo matchInfo, BasicSequence sequence) {
        consumerIndex.getMatchConsumer(matchInfo.getReferenceNumber(), readSource).addMatch(CasMatchResultFactory.tagWithReadGroup(readSource, sequence), matchInfo);
    }

    /**
     * start and end give the mate's span on its reference; a real mate reference is resolved to
     * its name and length through consumerIndex.
     */
    private static PairedEndAnnotation buildPairedEndAnnotation(PairedEndAnnotationBuilder builder, String mateId, boolean mateIsFirst, boolean mateReversed, int multiMatchCount, int start, int end, int mateReference, CasMatchResult.MatchConsumerIndex consumerIndex) {
        String referenceName;
        int referenceLength;
        // -1 means the mate lies on the same reference
        if (mateReference == -1) {
            referenceName = null;
            referenceLength = 0;
        } else {
            referenceName = consumerIndex.getReferenceName(mateReference);
            referenceLength = consumerIndex.getReferenceLength(mateReference);
        }
        return builder.createPairedEndAnnotation(start, end, multiMatchCount, mateIsFirst, mateReversed, mateReference, referenceName, referenceLength);
    }

    /**
     * For ClcObject sequences the change is made inside a no-undo block; other sequences are
     * annotated directly.
     */
    private static void addAnnotationNoUndo(BasicSequence sequence, String key, Object value) {
        if (sequence instanceof ClcObject) {
            ((ClcObject)sequence).startNoUndoBlock();
        }
        sequence.addAnnotation(key, value);
        if (sequence instanceof ClcObject) {
            ((ClcObject)sequence).endNoUndoBlock();
        }
    }

    /**
     * Annotates the given object in place under _RGO_ and returns it; a null source or null group
     * leaves the sequence untouched.
     */
    private static BasicSequence tagWithReadGroup(ReadSource readSource, BasicSequence sequence) {
        if (readSource == null || readSource.group == null) {
            return sequence;
        }
        if (sequence instanceof ClcObject) {
            ((ClcObject)sequence).startNoUndoBlock();
        }
        sequence.addAnnotation("_RGO_", readSource.group);
        if (sequence instanceof ClcObject) {
            ((ClcObject)sequence).endNoUndoBlock();
        }
        return sequence;
    }

    @Override
    public String toString() {
        // Prints only the two match lists; single sequences are left out.
        return "left : " + this.leftMatches + "\nright : " + this.rightMatches;
    }

}

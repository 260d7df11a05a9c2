/*
 * Adapts a SequenceCluster to the ConsensusIndexer interface by building two
 * SequenceClusterIndexer delegates over the same cluster and alignment, one constructed with the
 * flag true and one with false. Almost every query method, from positions and coordinates to
 * locators, child counts and alignment columns, is forwarded unchanged to the true-flag delegate,
 * so this class holds no indexing logic of its own. The false-flag delegate is reached only
 * through getExcludeEndsIndexer. Both delegates are built in the constructor and never replaced,
 * so the pair stays fixed for the life of the object.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.Iterator;

/**
 * ConsensusIndexer that includes the unaligned ends of the cluster as non-special children
 * adjacent to the MAIN child.
 */
@Deprecated
public final class IncludeEndsIndexer implements ConsensusIndexer {
    /**
     * Delegate that answers the forwarded queries here; built with the flag true, it is also where
     * getObject and getGlobalAlignment get their results.
     */
    private final SequenceClusterIndexer includeEndsIndexer;
    /**
     * Second delegate over the same cluster and alignment, built with the flag false; this class
     * never queries it and only hands it out through getExcludeEndsIndexer.
     */
    private final SequenceClusterIndexer excludeEndsIndexer;

    /**
     * Takes the alignment from the cluster itself, so both delegates are built with whatever
     * alignment the cluster reports at construction time.
     */
    public IncludeEndsIndexer(SequenceCluster cluster) {
        this(cluster, cluster.getGlobalAlignment());
    }

    /**
     * Builds both delegates immediately from the same two arguments; they differ only in the third
     * constructor argument, so two SequenceClusterIndexer objects exist even if the exclude-ends
     * view is never requested.
     */
    public IncludeEndsIndexer(SequenceCluster cluster, GlobalAlignment alignment) {
        includeEndsIndexer = new SequenceClusterIndexer(cluster, alignment, true);
        excludeEndsIndexer = new SequenceClusterIndexer(cluster, alignment, false);
    }

    /**
     * Like the methods below, this passes its arguments through unchanged to the true-flag
     * delegate, so range checks and the handling of an out-of-range part or index are whatever
     * that delegate does.
     */
    @Override
    public int getSequencePosition(SequencePart part, int i) {
        return includeEndsIndexer.getSequencePosition(part, i);
    }

    @Override
    public int getSequenceStart(SequencePart part) {
        return includeEndsIndexer.getSequenceStart(part);
    }

    @Override
    public int getSequenceEnd(SequencePart part) {
        return includeEndsIndexer.getSequenceEnd(part);
    }

    @Override
    public boolean isCircular() {
        return includeEndsIndexer.isCircular();
    }

    @Override
    public boolean isCovering(SequencePart part, int i) {
        return includeEndsIndexer.isCovering(part, i);
    }

    @Override
    public GlobalAlignment getGlobalAlignment() {
        return includeEndsIndexer.getGlobalAlignment();
    }

    /**
     * Builds a fresh pair of delegates through the one-argument constructor from the same cluster,
     * so the copy takes its alignment from cluster.getGlobalAlignment() and shares no delegate
     * objects with this instance.
     */
    @Override
    public IncludeEndsIndexer getConcurrentInstance() {
        return new IncludeEndsIndexer(getObject());
    }

    @Override
    public Iterator<AlignmentColumnEntry> getAlignmentColumn(int alignmentPosition) {
        return includeEndsIndexer.getAlignmentColumn(alignmentPosition);
    }

    /**
     * findLeft is passed through untouched; which side a position resolves to is decided entirely
     * by the true-flag delegate.
     */
    @Override
    public int getAlignmentPosition(SequenceLocator locator, int i, boolean findLeft) {
        return includeEndsIndexer.getAlignmentPosition(locator, i, findLeft);
    }

    @Override
    public Alphabet getAlphabet() {
        return includeEndsIndexer.getAlphabet();
    }

    @Override
    public BasicSequence getBasicSequence(SequenceLocator locator) {
        return includeEndsIndexer.getBasicSequence(locator);
    }

    @Override
    public int getLength() {
        return includeEndsIndexer.getLength();
    }

    @Override
    public BasicIndexer getMainIndexer() {
        return includeEndsIndexer.getMainIndexer();
    }

    @Override
    public SequenceLocator getMainLocator() {
        return includeEndsIndexer.getMainLocator();
    }

    @Override
    public BasicIndexer getConsensusIndexer() {
        return includeEndsIndexer.getConsensusIndexer();
    }

    @Override
    public SequenceLocator getConsensusLocator() {
        return includeEndsIndexer.getConsensusLocator();
    }

    @Override
    public SequenceCluster getObject() {
        return includeEndsIndexer.getObject();
    }

    @Override
    public Region getSelection(SequenceLocator locator) {
        return includeEndsIndexer.getSelection(locator);
    }

    @Override
    public Sequence getSequence(SequenceLocator locator) {
        return includeEndsIndexer.getSequence(locator);
    }

    @Override
    public int getSequenceChildCount(SequenceLocator locator) {
        return includeEndsIndexer.getSequenceChildCount(locator);
    }

    @Override
    public int getSequenceChildSeparator(SequenceLocator locator, int childIndex) {
        return includeEndsIndexer.getSequenceChildSeparator(locator, childIndex);
    }

    @Override
    public int getSequenceChildIndex(SequenceLocator locator, int i) {
        return includeEndsIndexer.getSequenceChildIndex(locator, i);
    }

    /**
     * Both flags are forwarded as given, so the count for any combination of mates and consensus
     * comes straight from the true-flag delegate.
     */
    @Override
    public int getSequenceCount(boolean includeMates, boolean includeConsensus) {
        return includeEndsIndexer.getSequenceCount(includeMates, includeConsensus);
    }

    @Override
    public int getSequenceEnd(SequenceLocator locator, int childIndex) {
        return includeEndsIndexer.getSequenceEnd(locator, childIndex);
    }

    @Override
    public int getSequenceEnd(SequenceLocator locator) {
        return includeEndsIndexer.getSequenceEnd(locator);
    }

    @Override
    public SequenceLocator getSequenceLocator(BasicSequence child) {
        return includeEndsIndexer.getSequenceLocator(child);
    }

    @Override
    public Iterator<SequenceLocator> getSequenceLocators(boolean includeMates, boolean includeConsensus) {
        return includeEndsIndexer.getSequenceLocators(includeMates, includeConsensus);
    }

    @Override
    public Iterator<SequenceLocator> getSequenceLocators(SequenceLocator begin, SequenceLocator end) {
        return includeEndsIndexer.getSequenceLocators(begin, end);
    }

    @Override
    public int getSequencePosition(SequenceLocator locator, int i, int position) {
        return includeEndsIndexer.getSequencePosition(locator, i, position);
    }

    @Override
    public int getSequenceStart(SequenceLocator locator, int childIndex) {
        return includeEndsIndexer.getSequenceStart(locator, childIndex);
    }

    @Override
    public int getSequenceStart(SequenceLocator locator) {
        return includeEndsIndexer.getSequenceStart(locator);
    }

    @Override
    public int getStep(SequenceLocator locator) {
        return includeEndsIndexer.getStep(locator);
    }

    @Override
    public int getMinimumChildDistance(SequenceLocator locator) {
        return includeEndsIndexer.getMinimumChildDistance(locator);
    }

    @Override
    public boolean isCovering(SequenceLocator locator, int childIndex, int position) {
        return includeEndsIndexer.isCovering(locator, childIndex, position);
    }

    @Override
    public boolean isCovering(SequenceLocator locator, int i) {
        return includeEndsIndexer.isCovering(locator, i);
    }

    @Override
    public boolean knowsAlignmentPositions(SequenceLocator locator) {
        return includeEndsIndexer.knowsAlignmentPositions(locator);
    }

    /**
     * Reports the answer of the true-flag delegate, not of the stored exclude-ends delegate.
     */
    @Override
    public boolean isIncludingUnalignedEnds() {
        return includeEndsIndexer.isIncludingUnalignedEnds();
    }

    /**
     * Returns the same stored false-flag delegate on every call rather than a new one, so all
     * callers share that object with this instance.
     */
    @Override
    public ConsensusIndexer getExcludeEndsIndexer() {
        return excludeEndsIndexer;
    }

    /**
     * Only the true-flag delegate appears in the text; the exclude-ends delegate is left out.
     */
    @Override
    public String toString() {
        return "IncludeEndsIndexer[" + this.includeEndsIndexer + "]";
    }
}

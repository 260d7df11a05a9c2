/*
 * Collects alignment matches against a main sequence of fixed length and builds them into a lazily
 * stored cluster. Accepted matches go into an in-memory buffer. Each time the buffer fills, its
 * contents move into the cluster's checked-out match list. Running flags record trace data,
 * quality scores, paired-end data and whether matches arrived in comparator order. The constructor
 * opens a no-undo block on the cluster, and each create method closes it. Each create method also
 * flushes the buffer, names, annotates and fills the cluster with read groups, optionally sorts
 * it, then hands it over and clears the builder's references.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectIoList;

import java.util.ArrayList;
import java.util.List;

final class LazySequenceClusterBuilder extends AbstractMatchConsumer implements SequenceClusterBuilder {

    /**
     * How many accepted matches are held in memory before being moved into the cluster; taken from
     * the cluster's block size.
     */
    static final int BUFFER_SIZE = LazySequenceCluster.blockSize;
    private final int mainSequenceLength;
    private final boolean isCircular;
    private LazySequenceCluster cluster;
    private ReadGroupIndexer readGroupIndexer;
    /**
     * Allocated on the first accepted match with room for BUFFER_SIZE entries; matchesInBuffer is
     * kept equal to its size.
     */
    private ArrayList<MutableScatteredLocalAlignment> matchBuffer;
    private int matchesInBuffer;
    private boolean sequencesHaveTraceData = false;
    private boolean sequencesHaveQualityScores = false;
    private boolean clusterContainsPairedEndData = false;
    /**
     * Starts true and is only ever ANDed, so a builder with no matches annotates its cluster as
     * containing only quality data.
     */
    private boolean allSequencesHaveQualityScores = true;
    private MutableScatteredLocalAlignment prevMatch;
    /**
     * Cleared for good when any accepted match sorts before the one accepted just before it;
     * handed to the sort step of each sorting create method.
     */
    private boolean isSorted = true;

    public LazySequenceClusterBuilder(Sequence mainSequence, ReadGroupIndexer readGroupIndexer) {
        // A sequence that is not linear makes the builder circular; the main sequence is attached
        // after the other constructor has created the cluster.
        this(mainSequence.getLength(), !mainSequence.isLinear(), readGroupIndexer);
        cluster.setMainSequence(mainSequence);
    }

    public LazySequenceClusterBuilder(int mainSequenceLength, boolean isCircular, ReadGroupIndexer readGroupIndexer){
        this.matchesInBuffer = 0;
        // Lengths from 0 to Integer.MAX_VALUE - 1 are accepted; anything else fails before a
        // cluster is created.
        if (mainSequenceLength < 0)
            throw new IllegalArgumentException("mainSequenceLength cannot be negative: " + mainSequenceLength);
        if (mainSequenceLength == Integer.MAX_VALUE)
            throw new IllegalArgumentException("mainSequenceLength cannot be Integer.MAX_VALUE: " + mainSequenceLength);
        this.cluster = new LazySequenceCluster();
        // The no-undo block opened here stays open while matches are added and is closed by
        // whichever create method or disposeInner runs.
        UsageCache.getInstance().cache(this.cluster);
        this.cluster.startNoUndoBlock();
        this.mainSequenceLength = mainSequenceLength;
        this.isCircular = isCircular;
        this.readGroupIndexer = readGroupIndexer;
    }

    int getMatchesInBuffer(){
        return this.matchesInBuffer;
    }

    /**
     * Attaches the main sequence once, for builders made from a length; its length must equal the
     * one given to the constructor.
     */
    public void setMainSequence(Sequence mainSequence) {
        this.checkDisposed();
        if (this.cluster.getMainSequence() != null)
            throw new IllegalStateException("cluster already has main sequence");
        if (this.mainSequenceLength != mainSequence.getLength())
            throw new IllegalStateException("Unexpected main sequence length. Expected " +
                    this.mainSequenceLength + ", was " + mainSequence.getLength());
        // Topology is forced to the builder's: for a circular builder a linear sequence is
        // switched to circular, and the reverse for a linear builder.
        if(this.isCircular == mainSequence.isLinear())
            mainSequence.setLinear(!this.isCircular);
        this.cluster.setMainSequence(mainSequence);
    }

    public Sequence getMainSequence(){
        return this.cluster.getMainSequence();
    }

    /**
     * Returns false without changing state when checkMatchBounds rejects the match; a match
     * already owned by this cluster may be added, one owned by another container throws.
     */
    boolean addMatchInner(MutableScatteredLocalAlignment match) {
        ClcObject container = match.getContainerObject();
        if (container != null && container != this.cluster)
            throw new IllegalArgumentException("Cannot add contained match to builder");
        if (!checkMatchBounds(match, this.mainSequenceLength, this.isCircular)) {
            return false;
        } else {
            if (this.matchBuffer == null) {
                this.matchBuffer = new ArrayList<MutableScatteredLocalAlignment>(BUFFER_SIZE);
            }
            match.setContainerObject(this.cluster);

            // Flushing before the add keeps the buffer at BUFFER_SIZE entries at most while
            // keeping its capacity for the next batch.
            if (this.matchesInBuffer == BUFFER_SIZE) {
                this.flushBuffer(true);
            }
            this.matchBuffer.add(match);
            BasicSequence seq = match.getBasicSequence();
            // Trace data counts only when its samples are available; each of these flags, once
            // true, stays true.
            this.sequencesHaveTraceData = this.sequencesHaveTraceData ||
                    (TraceDataTools.hasTraceData(seq) && TraceDataTools.getTraceData(seq).samplesAvailable());
            this.sequencesHaveQualityScores = this.sequencesHaveQualityScores
                    || TraceDataTools.hasQualityScores(seq);
            this.clusterContainsPairedEndData = this.clusterContainsPairedEndData ||
                    match instanceof PairedEndLocalAlignment ||
                    seq.hasAnnotation("assembly_paired_end_info");
            // A single match without quality scores makes this false for the rest of the build.
            this.allSequencesHaveQualityScores = this.allSequencesHaveQualityScores &&
                    TraceDataTools.hasQualityScores(seq);
            ++this.matchesInBuffer;
            // Only neighbouring accepted matches are compared: if the comparator orders the new
            // match before the previous one, isSorted is cleared and never set again.
            if (this.prevMatch != null && SequenceClusterTools.ALIGNMENT_START_COMPARATOR.compare(this.prevMatch, match) > 0) {
                this.isSorted = false;
            }

            this.prevMatch = match;
            return true;
        }
    }

    /**
     * Moves buffered matches into the cluster by checking out its match list, appending and
     * checking it back in; an empty buffer does nothing. Passing false also trims capacity, as the
     * create methods do for their last flush.
     */
    void flushBuffer(boolean keepBufferSpace) {
        this.checkDisposed();
        if (this.matchesInBuffer != 0 && this.matchBuffer != null) {
            ClcObjectIoList<MutableScatteredLocalAlignment> matches = this.cluster.checkOutMatches();
            matches.addAll(this.matchBuffer);
            this.cluster.matchesLazyReference.checkIn(matches);
            this.matchBuffer.clear();
            if (!keepBufferSpace) {
                this.matchBuffer.trimToSize();
            }

            this.matchesInBuffer = 0;
        }
    }

    /**
     * Releases the buffer, closes the cluster's no-undo block, raises and lowers its usage count
     * once and drops the builder's references without producing a result.
     */
    void disposeInner() {
        if (this.matchBuffer != null) {
            this.matchBuffer.clear();
            this.matchBuffer.trimToSize();

        }

        this.matchesInBuffer = 0;
        this.cluster.endNoUndoBlock();
        this.cluster.increaseUsage();
        this.cluster.decreaseUsage();
        this.cluster = null;
        this.readGroupIndexer = null;
    }

    /**
     * Finishes as a reference assembly: the sort step also builds the global alignment and
     * consensus under crm; a null activity is replaced by NullActivity.
     */
    public AssemblySequenceCluster createReferenceAssemblyResult(String name, ConflictResolutionMode crm, boolean annotateConflicts, Activity activity) throws InterruptedException {
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        this.checkDisposed();
        // The last flush must come before sorting so the cluster holds every accepted match.
        this.flushBuffer(false);
        this.cluster.setName(name);
        this.annotateCluster();
        this.addReadGroups();
        this.cluster.sortMatchesAndInstallGlobalAlignmentAndConsensus(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, crm, annotateConflicts, this.isSorted, activity);
        this.cluster.endNoUndoBlock();
        AssemblySequenceCluster result = this.cluster;
        this.cluster = null;
        this.readGroupIndexer = null;
        return result;
    }

    /**
     * De novo variant with conflict handling: progress is split 0.6 for sorting, 0.2 for
     * updateMainSequence and 0.2 for conflict annotation, which is skipped when annotateConflicts
     * is false, so progress then jumps from 0.8 to 1.0.
     */
    public AssemblySequenceCluster createDeNovoAssemblyResult(String name, ConflictResolutionMode crm, boolean annotateConflicts, Activity activity) throws InterruptedException {
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        this.checkDisposed();
        this.flushBuffer(false);
        this.cluster.setName(name);
        this.annotateCluster();
        this.addReadGroups();
        this.cluster.addAnnotation("assembly_de_novo", (Object)null);
        this.cluster.sortMatchesAndInstallGlobalAlignment(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, this.isSorted, activity.getChildActivity(0.6D));
        SequenceClusterConflictTools.setConflictResolutionModeAnnotation(this.cluster, crm);
        SequenceClusterConflictTools.updateMainSequence(this.cluster, crm, activity.getChildActivity(0.2D));
        if (annotateConflicts) {
            SequenceClusterConflictTools.annotateConflicts(this.cluster, activity.getChildActivity(0.2D));
        }

        this.cluster.endNoUndoBlock();
        this.cluster.getGlobalAlignment();  // called only to have the global alignment computed now
        AssemblySequenceCluster result = this.cluster;
        this.cluster = null;
        this.readGroupIndexer = null;
        activity.setProgress(1.0D);
        return result;
    }

    /**
     * De novo variant without conflict handling: only the 0.6 share goes to sorting, then progress
     * is set straight to 1.0.
     */
    public AssemblySequenceCluster createDeNovoAssemblyResult(String name, Activity activity) throws InterruptedException {
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        this.checkDisposed();
        this.flushBuffer(false);
        this.cluster.setName(name);
        this.annotateCluster();
        this.addReadGroups();
        this.cluster.addAnnotation("assembly_de_novo", (Object)null);
        this.cluster.sortMatchesAndInstallGlobalAlignment(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, this.isSorted, activity.getChildActivity(0.6D));
        this.cluster.endNoUndoBlock();
        AssemblySequenceCluster result = this.cluster;
        this.cluster = null;
        this.readGroupIndexer = null;
        activity.setProgress(1.0D);
        return result;
    }


    /**
     * Sorts and builds the global alignment with no de novo marker and no consensus step, giving
     * the whole activity to the sort.
     */
    public AssemblySequenceCluster createSortedCluster(String name, Activity activity) throws InterruptedException {
        if (activity == null) {
            activity = NullActivity.INSTANCE;
        }
        this.checkDisposed();
        this.flushBuffer(false);
        this.cluster.setName(name);
        this.annotateCluster();
        this.addReadGroups();
        this.cluster.sortMatchesAndInstallGlobalAlignment(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, this.isSorted, activity);
        this.cluster.endNoUndoBlock();
        AssemblySequenceCluster result = this.cluster;
        this.cluster = null;
        this.readGroupIndexer = null;
        return result;
    }

    /**
     * Finishes without any sorting step, so matches stay in the order they were added.
     */
    public AssemblySequenceCluster createUnsortedCluster(String name){
        this.checkDisposed();
        this.flushBuffer(false);
        this.cluster.setName(name);
        this.annotateCluster();
        this.addReadGroups();
        this.cluster.endNoUndoBlock();
        AssemblySequenceCluster result = this.cluster;
        this.cluster = null;
        this.readGroupIndexer = null;
        return result;
    }

    private void addReadGroups() {
        // Every read group the indexer holds is added to the cluster; the indexer must be non-null
        // here.
        for (ReadGroup readGroup : this.readGroupIndexer){
             this.cluster.addReadGroup(readGroup);
        }
    }

    private void annotateCluster() {
        this.cluster.addAnnotation("assembly_contains_qualitydata", this.sequencesHaveQualityScores);
        this.cluster.addAnnotation("assembly_contains_tracedata", this.sequencesHaveTraceData);
        this.cluster.addAnnotation("assembly_contains_paired_end_data", this.clusterContainsPairedEndData);
        this.cluster.addAnnotation("assembly_contains_only_qualitydata", this.allSequencesHaveQualityScores);
    }

    /**
     * Flushes first so buffered matches are included, keeping buffer capacity since more matches
     * may follow.
     */
    public List<ScatteredLocalAlignment> getMatches() {
        this.checkDisposed();
        this.flushBuffer(true);
        return this.cluster.getMatches();
    }

    void setContainerOn(MutableScatteredLocalAlignment match) {
        this.checkDisposed();
        match.setContainerObject(this.cluster);
    }

    public ReadGroupIndexer getReadGroupIndexer() {
        return this.readGroupIndexer;
    }
}

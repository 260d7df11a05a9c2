/*
 * Collects matches against a main sequence of fixed length into a LazySequenceCluster and then
 * hands the finished cluster to the caller. Accepted matches are buffered in a list of blockSize
 * and moved into the cluster's lazily stored match list whenever the buffer fills or a result is
 * requested. While adding, the builder keeps sticky flags for trace, quality and paired-end data
 * and notes whether matches arrived in start order. The flags become annotations, and the order is
 * passed to the cluster's sort. The cluster is registered with UsageCache and stays in a no-undo
 * block from construction until one of the create methods or onCleanup ends it. After that the
 * builder drops its cluster reference.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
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
import java.util.Iterator;
import java.util.List;

final class LazyClusterBuilder extends AbstractMatchConsumer implements SequenceClusterBuilder
{
    private final int mainSequenceLength;
    private final boolean mainSequenceLinear;
    private LazySequenceCluster cluster;
    private ReadGroupIndexer readGroupIndexer;
    /**
     * Both the buffer capacity and the count at which the buffer is flushed into the cluster.
     */
    static final int blockSize = LazySequenceCluster.blockSize;
    private ArrayList<MutableScatteredLocalAlignment> matches;
    /**
     * Counts only the matches in the current buffer and returns to zero on each flush; it is not a
     * running total.
     */
    private int matchCount2 = 0;
    private boolean hasTraceData = false;
    private boolean hasQualityScores = false;
    private boolean hasPairedEndData = false;
    /**
     * Starts true and stays true only while every added match has quality scores.
     */
    private boolean onlyQualityData = true;
    private MutableScatteredLocalAlignment lastMatch;
    /**
     * Stays true while no added match compares before its predecessor under
     * ALIGNMENT_START_COMPARATOR, and is passed to the sort calls.
     */
    private boolean sorted = true;

    /**
     * Sets the main sequence directly on the cluster, so the length and linearity checks in
     * setMainSequence are skipped, and a later setMainSequence call throws.
     */
    public LazyClusterBuilder(Sequence mainSequence, ReadGroupIndexer readGroupIndexer)
    {
        // The mainSequenceLinear field receives the negation of the sequence's isLinear value.
        this(mainSequence.getLength(), !mainSequence.isLinear(), readGroupIndexer);
        cluster.setMainSequence(mainSequence);
    }

    public LazyClusterBuilder(final int mainSequenceLength, final boolean mainSequenceLinear, ReadGroupIndexer readGroupIndexer)
    {
      if(mainSequenceLength < 0)
      {
        throw new IllegalArgumentException("mainSequenceLength cannot be negative: " + mainSequenceLength);
      }

      if(mainSequenceLength == Integer.MAX_VALUE)
      {
        throw new IllegalArgumentException("mainSequenceLength cannot be Integer.MAX_VALUE: " + mainSequenceLength);
      }

      this.cluster = new LazySequenceCluster();
      // Caching and opening the no-undo block here pairs with the endNoUndoBlock call in every
      // finishing path and in onCleanup.
      UsageCache.getInstance().cache(this.cluster);
      this.cluster.startNoUndoBlock();
      this.mainSequenceLength = mainSequenceLength;
      this.mainSequenceLinear = mainSequenceLinear;
      this.readGroupIndexer = readGroupIndexer;
    }

    int getMatchCount2() {
        return matchCount2;
    }

    @Override
    public void setMainSequence(Sequence sequence)
    {
      checkNotDisposed();

      // The main sequence may be set only once.
      if(cluster.getMainSequence() != null)
      {
        throw new IllegalStateException("cluster already has main sequence");
      }

      if(this.mainSequenceLength != sequence.getLength())
      {
        throw new IllegalStateException("Unexpected main sequence length. Expected " + this.mainSequenceLength + ", was " + sequence.getLength());
      }

      // Adjusts the sequence so that its isLinear value ends up as the negation of the stored
      // field, the same relation the first constructor sets up.
      if(this.mainSequenceLinear == sequence.isLinear())
      {
        sequence.setLinear(!this.mainSequenceLinear);
      }

      cluster.setMainSequence(sequence);
    }

    public Sequence getMainSequence()
    {
      return cluster.getMainSequence();
    }

    /**
     * Returns false without buffering when the bounds check fails. It throws for a match owned by
     * another container, while a match already owned by this cluster is accepted.
     */
    @Override
    boolean shouldCount(MutableScatteredLocalAlignment match)
    {
      ClcObject currentContainer = match.getContainerObject();
      if(currentContainer != null && currentContainer != cluster)
      {
        throw new IllegalArgumentException("Cannot add contained match to builder");
      }

      if(!checkMatchBounds(match, this.mainSequenceLength, this.mainSequenceLinear))
      {
        return false;
      }

      if(matches == null)
      {
        matches = new ArrayList<MutableScatteredLocalAlignment>(blockSize);
      }

      match.setContainerObject(cluster);
      // a full block is moved into the cluster before the next match is buffered
      if(matchCount2 == blockSize)
      {
        // Keeps the capacity so the buffer is reused for the next block.
        flushMatches(true);
      }
      matches.add(match);

      BasicSequence sequence = match.getBasicSequence();
        // Each flag is sticky: once true, the TraceDataTools lookup is skipped. Trace data counts
        // only when its samples are available.
        this.hasTraceData = this.hasTraceData ? true : TraceDataTools.hasTraceData(sequence) && TraceDataTools.getTraceData(sequence).samplesAvailable();
        this.hasQualityScores = this.hasQualityScores ? true : TraceDataTools.hasQualityScores(sequence);
        this.hasPairedEndData = this.hasPairedEndData ? true : match instanceof PairedEndLocalAlignment || sequence.hasAnnotation("assembly_paired_end_info");
        // Once one match lacks quality scores, this stays false.
        this.onlyQualityData = onlyQualityData ? TraceDataTools.hasQualityScores(sequence) : false;

      this.matchCount2++;

      // A single out-of-order pair is enough, such as a start of 5 followed by 3. After that the
      // flag never returns to true.
      if((lastMatch != null) && (SequenceClusterTools.ALIGNMENT_START_COMPARATOR.compare(lastMatch, match) > 0)) {
        this.sorted = false;
      }
      lastMatch = match;
      return true;
    }
    /**
     * Appends the buffer to the cluster by checking the match list out, adding to it and checking
     * it back in. It does nothing when the buffer is empty or was never created, and trims the
     * buffer's storage when keepCapacity is false.
     */
    void flushMatches(boolean keepCapacity)
    {
        checkNotDisposed();
        if(matchCount2 == 0 || matches == null) {return;}
        ClcObjectIoList list = cluster.checkOutMatches();
        list.addAll(this.matches);
        this.cluster.matchesLazyReference.checkIn(list);

        this.matches.clear();
        if(!keepCapacity)
        {
          this.matches.trimToSize();
        }
        matchCount2 = 0;
    }
    @Override
    void onCleanup()
    {
        if(matches != null)
            {
          this.matches.clear();
          this.matches.trimToSize();
        }
        this.matchCount2 = 0;
        this.cluster.endNoUndoBlock();
        this.cluster.increaseUsage();
        this.cluster.decreaseUsage();
        this.cluster = null;
        this.readGroupIndexer = null;
    }

    /**
     * Flushing comes first so that annotations, read groups and the sort see every match. The
     * single cluster call then sorts, installs the global alignment and builds the consensus
     * according to conflictResolution and calculateGlobalConsensus.
     */
    @Override
    public AssemblySequenceCluster createReferenceAssemblyResult(String name, ConflictResolutionMode conflictResolution, boolean calculateGlobalConsensus, Activity activity) throws InterruptedException
    {
        // Allows callers to pass no activity.
        if(activity == null) {activity = NullActivity.INSTANCE;}
        checkNotDisposed();
        flushMatches(false);
        this.cluster.setName(name);
        addAnnotations();
        addReadGroups();
        this.cluster.sortMatchesAndInstallGlobalAlignmentAndConsensus(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, conflictResolution, calculateGlobalConsensus, this.sorted, activity);
        this.cluster.endNoUndoBlock();

        // Ownership of the cluster passes to the caller, and this builder keeps no reference.
        LazySequenceCluster result = cluster;
        cluster = null;
        this.readGroupIndexer = null;
        return result;
    }

    @Override
    public AssemblySequenceCluster createDeNovoAssemblyResult(String name, ConflictResolutionMode conflictResolution, boolean calculateGlobalConsensus, Activity activity) throws InterruptedException
    {
        if(activity == null) {activity = NullActivity.INSTANCE;}
        checkNotDisposed();
        flushMatches(false);
        this.cluster.setName(name);
        this.addAnnotations();
        this.addReadGroups();
        this.cluster.addAnnotation("assembly_de_novo", null);
        // Progress is split as 0.6 for sorting, then 0.2 for the main-sequence update and 0.2 for
        // conflict annotation. When calculateGlobalConsensus is false, the last share is skipped
        // and setProgress(1.0) completes the bar.
        this.cluster.sortMatchesAndInstallGlobalAlignment(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, this.sorted, activity.getChildActivity(0.6));
        SequenceClusterConflictTools.setConflictResolutionModeAnnotation(this.cluster, conflictResolution);
        SequenceClusterConflictTools.updateMainSequence(this.cluster, conflictResolution, activity.getChildActivity(0.2));
        if(calculateGlobalConsensus)
        {
          SequenceClusterConflictTools.annotateConflicts(this.cluster, activity.getChildActivity(0.2));
        }

        this.cluster.endNoUndoBlock();
        this.cluster.getGlobalAlignment();

        LazySequenceCluster result = cluster;
        cluster = null;
        this.readGroupIndexer = null;
        activity.setProgress(1.0);
        return result;
    }

    /**
     * Sorts and marks the cluster as de novo without updating the main sequence or annotating
     * conflicts.
     */
    @Override
    public AssemblySequenceCluster createDeNovoAssemblyResult(String name, Activity activity) throws InterruptedException
    {
        if(activity == null) {activity = NullActivity.INSTANCE;}
        checkNotDisposed();
        flushMatches(false);
        this.cluster.setName(name);
        this.addAnnotations();
        this.addReadGroups();
        this.cluster.addAnnotation("assembly_de_novo", null);
        this.cluster.sortMatchesAndInstallGlobalAlignment(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, this.sorted, activity.getChildActivity(0.6));
        this.cluster.endNoUndoBlock();

        LazySequenceCluster result = cluster;
        cluster = null;
        this.readGroupIndexer = null;
        activity.setProgress(1.0);
        return result;
    }

    /**
     * Like the de novo variant without conflict handling, but it adds no de novo annotation and
     * passes the whole activity to the sort.
     */
    @Override
    public AssemblySequenceCluster createSortedCluster(String name, Activity activity) throws InterruptedException
    {
        if(activity == null) {activity = NullActivity.INSTANCE;}
        checkNotDisposed();
        flushMatches(false);
        this.cluster.setName(name);
        this.addAnnotations();
        this.addReadGroups();
        this.cluster.sortMatchesAndInstallGlobalAlignment(SequenceClusterTools.ALIGNMENT_START_COMPARATOR, this.sorted, activity);
        this.cluster.endNoUndoBlock();

        LazySequenceCluster result = cluster;
        cluster = null;
        this.readGroupIndexer = null;
        return result;
    }

    /**
     * Skips sorting, so the matches keep their insertion order and the sorted flag is not used.
     */
    @Override
    public AssemblySequenceCluster createUnsortedCluster(String name)
    {
        checkNotDisposed();
        flushMatches(false);
        this.cluster.setName(name);
        this.addAnnotations();
        this.addReadGroups();
        this.cluster.endNoUndoBlock();

        LazySequenceCluster result = cluster;
        cluster = null;
        this.readGroupIndexer = null;
        return result;
    }
    /**
     * Must run before readGroupIndexer is cleared, which each create method does afterwards.
     */
    private void addReadGroups() {
        for (Iterator iterator = this.readGroupIndexer.iterator(); iterator.hasNext();) {
            ReadGroup readGroup = (ReadGroup) iterator.next();
            this.cluster.addReadGroup(readGroup);
        }
    }
    /**
     * Records the four data flags collected in shouldCount.
     */
    private void addAnnotations()
    {
      this.cluster.addAnnotation("assembly_contains_qualitydata", this.hasQualityScores);
      this.cluster.addAnnotation("assembly_contains_tracedata", this.hasTraceData);
      this.cluster.addAnnotation("assembly_contains_paired_end_data", this.hasPairedEndData);
      this.cluster.addAnnotation("assembly_contains_only_qualitydata", this.onlyQualityData);
    }
    /**
     * Flushes with capacity kept so that buffered matches appear in the returned list and adding
     * can go on.
     */
    public List<ScatteredLocalAlignment> getMatches()
    {
        checkNotDisposed();
        this.flushMatches(true);
      return this.cluster.getMatches();
    }

    @Override
    public ReadGroupIndexer getReadGroupIndexer() {
        return this.readGroupIndexer;
    }

}

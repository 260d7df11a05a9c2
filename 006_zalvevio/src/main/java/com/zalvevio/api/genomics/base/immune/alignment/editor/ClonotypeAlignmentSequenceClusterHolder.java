package com.zalvevio.api.genomics.base.immune.alignment.editor;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.util.executor.LongRunningCallable;
import com.zalvevio.api.clc.util.executor.LongRunningExecutor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentsForSequenceCluster;

/**
 * The current user selection of an alignments changes often and displaying this selection is an
 * expensive operation. Selecting alignments, filtering alignments based on insertion thresholds, selecting
 * alignments in the SequenceClusterEditor, etc. are sufficiently associated to justify the separate matter
 * of delaying calculations.
 * <p/>
 * This class caches the current sequence clusters in order to provide fast access. ensureSequenceClusterUpToDate
 * must manually be called to update the sequence clusters. This ensures the updating of the alignments is only
 * triggered when needed.
 * <p/>
 * Calling getCurrentSequenceCluster is cheap.
 */
public class ClonotypeAlignmentSequenceClusterHolder {

    /**
     * Placeholder shown while the selection is unavailable. The holder keeps one usage on it for
     * its own lifetime, released in cleanup.
     */
    private final AssemblySequenceCluster unavailableSequenceCluster;
    private final FilteredSequenceClusterCreator filteredSequenceClusterCreator = new FilteredSequenceClusterCreator();
    private AssemblySequenceCluster currentSequenceCluster;

    private final AlignmentsSelectionSource selectionSource;
    private final InsertionThresholdSource insertionThresholdSource;
    private final LongRunningExecutor executor;

    /**
     * Cache inputs: the selection the unfiltered cluster was built for, and the unfiltered cluster
     * and threshold the filtered cluster was built from.
     */
    private AlignmentsSelection currentUnfilteredSequenceClusterForSelection;
    private AssemblySequenceCluster currentUnfilteredSequenceCluster;
    private AssemblySequenceCluster currentSequenceClusterForUnfilteredSequenceCluster;
    /**
     * -1 forces filtering on the first update, unless the source also returns -1 while the
     * unfiltered result is still the placeholder.
     */
    private double currentSequenceClusterForInsertionThreshold = -1;
    /**
     * If unavailable, this is nonnull and says why. If nonnull, the current sequence cluster is unavailableSequenceCluster.
     * @see #isUnavailable() 
     * @see #getUnavailableReason() 
     */
    private String currentUnavailableReason;

    /**
     * To avoid too much borrowing of #records, and to avoid having threads that write their results to the
     * assemblySequenceCluster when this is no longer wanted, a count is tracked. This is incremented when
     * an ensureSequenceClusterUpToDate is called, and is checked when alignments have been created/filtering
     * has been done.
     */
    private int upToDatingCount = 0;
    
    public ClonotypeAlignmentSequenceClusterHolder(AlignmentsSelectionSource selectionSource, InsertionThresholdSource insertionThresholdSource, LongRunningExecutor executor) {
        // The placeholder ends up with three usages: one for this field, one as the unfiltered
        // cluster and one as the current cluster. cleanup releases all three.
        unavailableSequenceCluster = createDummySequenceCluster();
        unavailableSequenceCluster.increaseUsage();
        
        currentUnfilteredSequenceCluster = unavailableSequenceCluster;
        currentUnfilteredSequenceCluster.increaseUsage();
        currentSequenceCluster = currentUnfilteredSequenceCluster;
        currentSequenceCluster.increaseUsage();
        // Held without a usage; it is only compared by identity.
        currentSequenceClusterForUnfilteredSequenceCluster = currentUnfilteredSequenceCluster;
        this.selectionSource = selectionSource;
        this.insertionThresholdSource = insertionThresholdSource;
        this.executor = executor;
    }

    public AssemblySequenceCluster getCurrentUnfilteredSequenceCluster() {
        return currentUnfilteredSequenceCluster;
    }

    public AssemblySequenceCluster getCurrentSequenceCluster() {
        // Returns the cached cluster, which may be the placeholder. It is null after cleanup.
        return currentSequenceCluster;
    }

    /**
     * Ensures that the getCurrentSequenceCluster returns an assemblySequenceCluster that matches the current user selections of alignments and filters.
     * <p/>
     * Calling this method is necessary to ensures these matches. Caller is allowed to call this as often as wanted. Caller can ask for the result
     * immediately.
     * <p/>
     * There is a risk that other threads acquire ownership of the result returned by getCurrentUnfilteredSequenceCluster/getCurrentSequenceCluster before
     * the result is completed. To avoid running calculations that no longer are locked, a session counting is done. The updates are only accepted if
     * the local count is still the same as upToDatingCount.
     */
    public void ensureSequenceClusterUpToDate() {
        // Incremented before any work, so any update started after this one makes this one's
        // results stale.
        final int thisUpToDatingCount = ++upToDatingCount;

        AlignmentsSelection selection = selectionSource.getSelection();

        AssemblySequenceCluster newOrOldCurrentUnfilteredSequenceCluster;

        if(currentUnfilteredSequenceClusterForSelection != null && currentUnfilteredSequenceClusterForSelection.isSameAs(selection)) {
            newOrOldCurrentUnfilteredSequenceCluster = currentUnfilteredSequenceCluster;
        } else {
            LongRunningCallable<AssemblySequenceCluster> callable = (Activity activity) -> {
                activity.setCurrentActivity("Getting alignments");
                if(selection.isAvailable()) {
                    AlignmentsForSequenceCluster alignments = selection.getAlignments();
                    activity.setCurrentActivity("Getting sequence cluster");
                    AssemblySequenceCluster sequenceCluster = SequenceClusterFromAlignmentsCreator.createSequenceCluster(alignments);
                    return sequenceCluster;
                } else {
                    // No cluster is built; the shared placeholder is returned.
                    return unavailableSequenceCluster;
                }
            };
            // The result is used directly, but another update may have incremented upToDatingCount
            // by the time it arrives.
            newOrOldCurrentUnfilteredSequenceCluster = executor.execute("Creating alignment", callable);
        }
        assertInsertionThresholdRequiresRecompute();
        double insertionThreshold = insertionThresholdSource.getInsertionThreshold();
        AssemblySequenceCluster newOrOldCurrentSequenceCluster;
        // Identity comparison: the filtered cluster is reused only for the very same unfiltered
        // object and exactly the same threshold.
        if(newOrOldCurrentUnfilteredSequenceCluster == currentSequenceClusterForUnfilteredSequenceCluster 
                && insertionThreshold == currentSequenceClusterForInsertionThreshold) {
            newOrOldCurrentSequenceCluster = currentSequenceCluster;
        } else {
            // A threshold of 0 or below means no filtering. The current cluster is then the
            // unfiltered object itself, holding one usage per field.
            if(insertionThreshold > 0) {
                LongRunningCallable<AssemblySequenceCluster> callable = (Activity activity) -> {
                    if (selection.isAvailable()) {
                        AssemblySequenceCluster filtered = filteredSequenceClusterCreator.filterInsertions(selection, newOrOldCurrentUnfilteredSequenceCluster, insertionThreshold);
                        return filtered;
                    } else {
                        return unavailableSequenceCluster;
                    }
                };
                newOrOldCurrentSequenceCluster = executor.execute("Filtering alignment", callable);
            } else {
                newOrOldCurrentSequenceCluster = newOrOldCurrentUnfilteredSequenceCluster;
            }
        }

        // Only the latest update publishes. The old cluster releases its usage before the new one
        // takes its own. Results from superseded updates are disposed instead.
        if(newOrOldCurrentUnfilteredSequenceCluster != currentUnfilteredSequenceCluster) {
            if(upToDatingCount == thisUpToDatingCount) {
                this.currentUnfilteredSequenceCluster.decreaseUsage();
                newOrOldCurrentUnfilteredSequenceCluster.increaseUsage();
                this.currentUnfilteredSequenceCluster = newOrOldCurrentUnfilteredSequenceCluster;
                // The selection is recorded only on publish, so a stale update cannot make a later
                // one wrongly reuse its cluster.
                this.currentUnfilteredSequenceClusterForSelection = selection;
            } else {
                //this object was generated, but no one will ever use it;
                TemporaryObjectManager.triggerDispose(newOrOldCurrentUnfilteredSequenceCluster);
            }
        }
        if(newOrOldCurrentSequenceCluster != currentSequenceCluster) {
            if(upToDatingCount == thisUpToDatingCount) {
                this.currentSequenceCluster.decreaseUsage();
                newOrOldCurrentSequenceCluster.increaseUsage();
                this.currentSequenceCluster = newOrOldCurrentSequenceCluster;
                this.currentSequenceClusterForInsertionThreshold = insertionThreshold;
                // Records the inputs that the next update compares against at the reuse check.
                this.currentSequenceClusterForUnfilteredSequenceCluster = newOrOldCurrentUnfilteredSequenceCluster;
            } else {
                //this object was generated, but no one will ever use it;
                TemporaryObjectManager.triggerDispose(newOrOldCurrentSequenceCluster);
            }
        }
        // Only the latest update sets the reason. getUnavailableReason is asked only when the
        // selection is unavailable, as AlignmentsSelection requires.
        if(upToDatingCount == thisUpToDatingCount) {
            if(selection.isAvailable()) {
                currentUnavailableReason = null;
            } else {
                currentUnavailableReason = selection.getUnavailableReason();
            }
        }
    }

    public boolean isUnavailable() {
        return currentUnavailableReason != null;
    }

    public String getUnavailableReason() {
        if(currentUnavailableReason != null) {
            return currentUnavailableReason;
        }
        // Check isUnavailable first; asking while clusters are available throws.
        throw new IllegalStateException("Sequence clusters are not unavailable");
    }

    public static void assertInsertionThresholdRequiresRecompute() {
    }


    private void cleanupIfCurrentSequenceCluster() {
        if(currentSequenceCluster != null) {
            currentSequenceCluster.decreaseUsage();
            currentSequenceCluster = null;
        }
    }

    private void cleanupIfCurrentUnfilteredSequenceCluster() {
        if (currentUnfilteredSequenceCluster != null) {
            currentUnfilteredSequenceCluster.decreaseUsage();
            currentUnfilteredSequenceCluster = null;
        }
    }

    /**
     * Releases both current clusters, then the holder's own placeholder usage. Do not update
     * afterwards: ensureSequenceClusterUpToDate calls decreaseUsage on the now-null fields.
     */
    public void cleanup() {
        cleanupIfCurrentSequenceCluster();
        cleanupIfCurrentUnfilteredSequenceCluster();
        unavailableSequenceCluster.decreaseUsage();
    }
        
    public static AssemblySequenceCluster createDummySequenceCluster() {
        // Empty DNA reference named "Alignments unavailable", giving the editor something to
        // display.
        Sequence dummyReferenceSequence = FactoryManager.getInstance().getSequenceFactory().createSequence("Alignments unavailable", "", ClonotypeAlignmentCommons.getAlphabet().getType());
        SequenceClusterBuilder builder = FactoryManager.getInstance().getSequenceClusterFactory().createBuilder(dummyReferenceSequence);
        try {
            return builder.createReferenceAssemblyResult(dummyReferenceSequence.getName(), ConflictResolutionMode.VOTE_UNAMBIGUOUS, false, NullActivity.INSTANCE);
        } catch (InterruptedException e) {
            // NullActivity gives no cancellation path, so an interrupt here is treated as a broken
            // state.
            throw new IllegalStateException("Unexpected interrupted");
        }
    }
}

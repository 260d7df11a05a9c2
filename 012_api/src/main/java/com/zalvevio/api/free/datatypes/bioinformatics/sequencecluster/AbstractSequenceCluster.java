/*
 * Shared behaviour for sequence clusters: sorting matches and installing the alignment and
 * consensus in sequence, plus event handling that tracks the one child sequence whose selection is
 * active. When a sequence's selection changes, the previously active sequence's selection is
 * cleared, so at most one child holds a selection. The selectionIsAdjusting flag makes events
 * raised during that clear return early. Cluster-change events drop the active sequence once it
 * has left the cluster or is no longer a match.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

import java.util.Comparator;

/**
 * Basic implementation of several sequence cluster methods
 *
 *
 */
public abstract class AbstractSequenceCluster extends AbstractClcObject implements SequenceCluster {

    private static final long serialVersionUID = 2750901872467931836L;

    private Sequence activeSequence;
    /**
     * While true, any event outside an event block is discarded here and never reaches
     * super.fireEvent.
     */
    private boolean selectionIsAdjusting = false; // mutual exclusion semaphore


    // sortedness methods

    public void sortMatchesAndInstallGlobalAlignment(Comparator<? super ScatteredLocalAlignment> comparator, Activity progressMeasurer) throws InterruptedException {
        // Progress is split evenly between sorting and installing; sorting runs first so the
        // alignment is built on the sorted order.
        sortMatches(comparator, progressMeasurer == null ? null : progressMeasurer.getChildActivity(0.5));
        installGlobalAlignment(progressMeasurer == null ? null : progressMeasurer.getChildActivity(0.5));
    }

    public void sortMatchesAndInstallGlobalAlignmentAndConsensus(Comparator<? super ScatteredLocalAlignment> comparator, ConflictResolutionMode conflictResolutionMode, boolean annotateConflicts, Activity progressMeasurer) throws InterruptedException {
        // Sorting and alignment take 60% of the progress and consensus 40%; the consensus is built
        // only after the alignment is installed.
        sortMatchesAndInstallGlobalAlignment(comparator, progressMeasurer == null ? null : progressMeasurer.getChildActivity(0.6));
        SequenceClusterConsensusTools.installConsensus(this, conflictResolutionMode, annotateConflicts, progressMeasurer == null ? null : progressMeasurer.getChildActivity(0.4));
    }

    // events

    public final void fireEvent(ObjectEvent event) {
        // Inside an event block, events pass straight through with no active-sequence bookkeeping.
        if (isInEventBlock()) {
            super.fireEvent(event);
            return;
        }

        // block-based mutex
        if (selectionIsAdjusting) {
            return;
        }

        if (event instanceof SequenceSelectionChangedEvent) {
            selectionIsAdjusting = true;
            Sequence s = ((SequenceSelectionChangedEvent) event).getSequence();
            if (activeSequence != null && activeSequence != s) {
                // If this clear raises an event through fireEvent, the flag set just above makes
                // that nested call return at once.
                activeSequence.getSelection().clear();
            }
            selectionIsAdjusting = false;

            // update active sequence based on selection
            if (s.getSelection().getRegion() == null) {
                activeSequence = null;
            } else {
                activeSequence = s;
            }
        }
        // Checked separately, not with else, so an event of both kinds goes through both updates.
        if (event instanceof SequenceClusterChangedEvent) {
            if (activeSequence != null) {
                if (activeSequence.getContainerObject() != this) {
                    activeSequence = null;
                } else if (activeSequence == getMainSequence() || getConsensus() != null && activeSequence == getConsensus().getSequence()) {
                    // do nothing
                } else {
                    int matchNumber = getMatchNumber(activeSequence.getId());
                    // A negative match number means the id is no longer among the matches.
                    if (matchNumber < 0) {
                        activeSequence = null;
                    }
                }
            }
        }

        // Forwarded after the bookkeeping, so listeners already see the updated getActiveSequence.
        super.fireEvent(event);
    }

    // misc.

    public final Sequence getActiveSequence() {
        return activeSequence;
    }

    // sequence mappings

    public SequenceMapping asSequenceMapping() {
        // A mapping of size one: index 0 gives this cluster as both object and match list, and
        // gives its main sequence; any other index fails checkIndex.
        return new SequenceMapping() {
            public int size() {
                return 1;
            }

            public ClcObject getObject(int index) {
                IndexOutOfBoundsExceptions.checkIndex(index, 1);
                return AbstractSequenceCluster.this;
            }

            public MatchList getMatchList(int index) {
                IndexOutOfBoundsExceptions.checkIndex(index, 1);
                return AbstractSequenceCluster.this;
            }

            public SymbolSource getMainSequence(int index) {
                IndexOutOfBoundsExceptions.checkIndex(index, 1);
                return AbstractSequenceCluster.this.getMainSequence();
            }

            public SequenceMappingObject getObject() {
                return AbstractSequenceCluster.this;
            }
        };
    }
}

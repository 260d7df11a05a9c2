package com.zalvevio.api.genomics.base.immune.alignment.editor;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.immune.alignment.AlignmentsForSequenceCluster;

/**
 * A user-selection of alignments, which is displayed in the SequenceClusterEditor.
 */
public interface AlignmentsSelection {
    public AlignmentsForSequenceCluster getAlignments();
    /**
     * Returning true makes ClonotypeAlignmentSequenceClusterHolder reuse its cached unfiltered
     * cluster instead of building a new one. It is called on the previous selection with the new
     * one as the argument.
     */
    public boolean isSameAs(AlignmentsSelection other);
    /**
     * The name of the selection (for clones in a clonotype project, for example the clone-id).
     */
    public String getSelectionName();
    public void addToHistory(HistoryEntry historyEntry);

    /**
     * Should return an object that is {@link Object#equals(Object) equal to}
     * another Key if there is a chance that {@link #isSameAs(AlignmentsSelection)} returns true, but
     * {@link Object#equals(Object) equality is easier to compute}.
     * <p/>
     * Implementors must also implement {@link Object#hashCode()}
     */
    public Key getKey(); //this tests for equality using equals, and must have a hashCode

    /**
     * If two keys are not equal, isSameAs must be false for their selections. Equal keys only mean
     * isSameAs may be true.
     */
    public static interface Key {
        @Override
        public int hashCode();
        @Override
        public boolean equals(Object other);
    }

    /**
     * Returns true if getAlignments can be called.
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * Returns the reason why getAlignments cannot be called. Will not be called if isAvailable returns true.
     */
    default String getUnavailableReason() {
        // The holder calls this whenever isAvailable is false. An implementation that can return
        // false there must override this method, or the holder's update throws.
        throw new UnsupportedOperationException("Implementors must override this if isAvailable returns false");
    }
}

/*
 * Menu location numbers for sequence editor actions, in three bands each bounded by FIRST and LAST
 * constants: selected-sequence actions 5 to 16, marked-sequence actions at 26, and all-sequence
 * actions 36 to 40.
 */
package com.zalvevio.plugins.editors.graphics.sequence.actions;

public class SequenceEditorPreferredMenuLocations {
    // Common sequence actions

    public static final int FIRST_SELECTED_SEQUENCE_LOCATION = 5;
    /**
     * Separate sequence
     */
    public static final int SEPARATE_SEQUENCE_ON_GEL = 5;

    /**
     * Rename
     */
    public static final int RENAME_SEQUENCE = 6;

    /**
     * Select
     */
    public static final int SELECT_SEQUENCE = 7;

    /**
     * Open
     */
    public static final int OPEN_SEQUENCE = 8;

    /**
     * Extract consensus
     */
    public static final int EXTRACT_CONSENSUS_SEQUENCE = 9;

    /**
     * Copy hit region
     */
    public static final int COPY_HIT_REGION = 10;

    /**
     * The BLAST entries sit between copying the hit region and moving to top, with external before
     * local.
     */
    public static final int EXTERNAL_BLAST = 11;

    public static final int LOCAL_BLAST = 12;

    /**
     * Move to top
     */
    public static final int MOVE_SEQUENCE_TO_TOP = 13;

    /**
     * Remove
     */
    public static final int REMOVE_SEQUENCE = 14;

    /**
     * Make sequence circular
     */
    public static final int MAKE_SEQUENCE_CIRCULAR = 15;

    /**
     * Make sequence linear
     */
    public static final int MAKE_SEQUENCE_LINEAR = 16;
    /**
     * Same value as MAKE_SEQUENCE_LINEAR, so an action added after it needs this bound raised.
     */
    public static final int LAST_SELECTED_SEQUENCE_LOCATION = 16;
    // Actions for marked sequences

    public static final int FIRST_MARKED_SEQUENCES_LOCATION = 26;

    public static final int REMOVE_MARKED_SEQUENCES = 26;
    /**
     * The marked band holds a single slot, so first, last and the remove action all equal 26.
     */
    public static final int LAST_MARKED_SEQUENCES_LOCATION = 26;

    // Actions for all sequences

    public static final int FIRST_ALL_SEQUENCES_LOCATION = 36;
    public static final int SORT_BY_ALIGNMENT_START_POSITION = 36;
    public static final int SORT_BY_NAME = 37;
    public static final int SORT_BY_LENGTH = 38;
    public static final int SORT_BY_MARKED = 39;
    public static final int SORT_BY_SIMILARITY_FRACTION = 40;

    /**
     * Equals SORT_BY_SIMILARITY_FRACTION, the last sort action.
     */
    public static final int LAST_ALL_SEQUENCES_LOCATION = 40;
}

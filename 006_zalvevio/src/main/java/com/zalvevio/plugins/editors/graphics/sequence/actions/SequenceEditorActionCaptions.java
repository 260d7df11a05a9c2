package com.zalvevio.plugins.editors.graphics.sequence.actions;

/**
 * Fixed menu captions for sequence editor actions; changing a string changes the text users see.
 */
public class SequenceEditorActionCaptions {
    /**
     * This action opens the selected sequence.
     */
    public static final String OPEN_SEQUENCE = "Open Sequence";

    /**
     * This action moves the selected sequence to the top of the list of
     * sequences.
     */
    public static final String MOVE_SEQUENCE_TO_TOP = "Move Sequence to Top";

    /**
     * This action selects the sequence.
     */
    public static final String SELECT_SEQUENCE = "Select Sequence";

    /**
     * This action renames the selected sequence.
     */
    public static final String RENAME_SEQUENCE = "Rename Sequence";

    /**
     * This action deletes the selected sequence.
     */
    public static final String DELETE_SEQUENCE = "Delete Sequence";

    /**
     * This action makes the selected sequence circular
     */
    public static final String MAKE_SEQUENCE_CIRCULAR = "Make Sequence Circular";

    /**
     * This action makes the selected sequence linear
     */
    public static final String MAKE_SEQUENCE_LINEAR = "Make Sequence Linear";

    /**
     * This action deletes all marked sequences
     */
    public static final String DELETE_MARKED_SEQUENCES = "Delete Marked Sequences";

    /**
     * This action is used to sort sequences by name
     */
    public static final String SORT_BY_NAME = "Sort Alphabetically on Name";

    /**
     * Caption for ordering sequences shortest first.
     */
    public static final String SORT_BY_LENGTH = "Sort by Ascending Length";

    public static final String SORT_BY_MARKED = "Sort by Marked Status";

    public static final String SORT_BY_SIMILARITY = "Sort by Similarity";
}

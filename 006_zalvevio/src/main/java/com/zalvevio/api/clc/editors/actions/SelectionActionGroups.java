package com.zalvevio.api.clc.editors.actions;

/**
 * Defines IDs for ActionGroups used when using menuGroups
 * in {@link com.zalvevio.api.clc.selection.SelectionRestriction SelectionRestrictions}.
 */
public class SelectionActionGroups {

	/**
	 * Sequence selection EDIT actions. 
	 */
	public static final String SEQUENCE_SELECTION_EDIT_ACTION_GROUP_ID = "SequenceSelectionEditActionGroup";
	
	/**
	 * Sequence list selection EDIT actions.
	 */
	public static final String SEQUENCE_LIST_SELECTION_EDIT_ACTION_GROUP_ID = "SequenceListSelectionEditActionGroup";
	
	/**
	 * Alignment selection EDIT actions.
	 */
	public static final String ALIGNMENT_SELECTION_EDIT_ACTION_GROUP_ID = "AlignmentSelectionEditActionGroup";
	
	/**
	 * Alignment selection actions.
	 */
	public static final String ALIGNMENT_SELECTION_ACTION_GROUP_ID = "AlignmentSelectionActionGroup";
	
}

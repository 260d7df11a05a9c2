/*
 * Static helpers for splitting a sequence list in workflow iterations. They recognise a split
 * element that feeds an iterate action, and they derive the column name that an iteration over
 * split results uses.
 */
package com.zalvevio.main.base.algo.sequence.split.workflow;

import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.main.base.algo.sequence.split.SplitSequenceListParameters;

/**
 * Shared helpers for using split sequence list in workflow iterations.
 */
public class SplitSequenceListIterateCommons {

	public static final String SPLIT_SEQ_LIST_COMMAND_ID = "split_sequence_list";
	public static final String COLUMN_NAME_FIXED_NUMBERS = "By partition";

	/**
	 * Both fixed-count modes share the column "By partition". Attribute mode returns the
	 * configured attribute name.
	 */
	public static String getIterateColumnName(SplitSequenceListParameters params) {
		final SplitSequenceListParameters.SplitMode splitMode = params.splitMode.get();
		switch(splitMode) {
		case FIXED_NUMBER_OF_LISTS :
		case FIXED_SEQUENCES_PER_LIST :
			return COLUMN_NAME_FIXED_NUMBERS;
		case BY_ATTRIBUTE :
			return params.attributeName.get();
		// Guards against split modes not handled above.
		default :
			throw new IllegalArgumentException("Unexpected split mode " + splitMode);
		}
	}

	public static boolean isSplitSequenceList(WorkflowElement element) {
		return SPLIT_SEQ_LIST_COMMAND_ID.equals(element.getCommandId());
	}

	/**
	 * True only when the source is the split command and the target is an iterate action.
	 */
	public static boolean isSplitSequenceListToIterate(WorkflowConnection connection) {
		if(!SplitSequenceListIterateCommons.isSplitSequenceList(connection.getSource())){
			return false;
		}
		if(!WorkflowBaseTool.isIterateAction(connection.getTarget())) {
			return false;
		}
		return true;
	}

	/**
	 * Always returns true, because the constant is false.
	 */
	public static boolean isSplitSequenceListSimpleIterate() {
		// Multiple connections from a split are not supported.
		final boolean multipleConnectionsAllowed = false;
		return !multipleConnectionsAllowed;
	}
}

package com.zalvevio.api.clc.workflow.branching;

/**
 * BranchingAlgoAction looks up its action group by this key.
 */
public class WorkbenchBranchingClassKeys {

	/** classKey for the top group 'Control flow elements' under 'Add...' .*/
	public static final String BRANCHING_TOP_GROUP_CLASS_KEY = "workflow_branching_top_group";

}

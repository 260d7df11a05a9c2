/*
 * Holds only human-readable string labels for the migration operations a contributor can describe.
 * There are eight changes to an input channel property, six changes to an output channel property
 * and one connection removal. This mirrors the key groups of ContributedWorkflowHistoryEntries
 * apart from NO_VALUE.
 */
package com.zalvevio.progene.base.workflow.migrate;

/**
 * Different kinds of operations that the
 * {@link com.zalvevio.api.clc.base.workflow.migrate.WorkflowMigrateContributor} may help describing.
 */
public class ContributedWorkflowMigrationMessages {

	/**
	 * Input operations cover every input property key, including connected type and the modifying
	 * flag.
	 */
	public static final String CHANGE_KEY_FOR_INPUT = "Change key for input";
	public static final String CHANGE_TYPES_FOR_INPUT = "Change types for input";
	public static final String CHANGE_SUBTYPES_FOR_INPUT = "Change subtypes for input";
	public static final String CHANGE_MULTIPLICITY_FOR_INPUT = "Change multiplicity for input";
	public static final String CHANGE_CONNECTED_TYPE_FOR_INPUT = "Change connected-type for input";
	public static final String CHANGE_MODIFYING_FOR_INPUT = "Change modifying flag for input";
	public static final String CHANGE_NAME_FOR_INPUT = "Change name for input";
	public static final String CHANGE_DESCRIPTION_FOR_INPUT = "Change description for input";

	/**
	 * Output operations have no connected-type or modifying change, the same as the output history
	 * keys.
	 */
	public static final String CHANGE_KEY_FOR_OUTPUT = "Change key for output";
	public static final String CHANGE_TYPES_FOR_OUTPUT = "Change types for output";
	public static final String CHANGE_SUBTYPES_FOR_OUTPUT = "Change subtypes for output";
	public static final String CHANGE_MULTIPLICITY_FOR_OUTPUT = "Change multiplicity for output";
	public static final String CHANGE_NAME_FOR_OUTPUT = "Change name for output";
	public static final String CHANGE_DESCRIPTION_FOR_OUTPUT = "Change description for output";

	/**
	 * Counterpart of the CONNECTION_REMOVED history key.
	 */
	public static final String REMOVE_CONNECTION = "Remove connection";

}

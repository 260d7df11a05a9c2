/*
 * Holds only public string constants, used as keys for the channel properties that workflow
 * history entries record for migration. The input group has the same properties as the output
 * group plus two more: connected type and modifying. One further key marks a removed connection,
 * and NO_VALUE stands for an absent value.
 */
package com.zalvevio.progene.base.workflow.migrate;

/**
 * Format keys for history entries that are understood when migrating.
 */
public class ContributedWorkflowHistoryEntries {

	/**
	 * Eight input keys, matching the eight CHANGE_..._FOR_INPUT labels in
	 * ContributedWorkflowMigrationMessages one for one.
	 */
	public static final String INPUT_CHANNEL_KEY = "Input channel key";
	public static final String INPUT_CHANNEL_TYPES = "Input channel types";
	public static final String INPUT_CHANNEL_SUBTYPES = "Input channel subtypes";
	public static final String INPUT_CHANNEL_MULTIPLICITY = "Input channel multiplicity";
	public static final String INPUT_CHANNEL_CONNECTED_TYPE = "Input channel connected-type";
	public static final String INPUT_CHANNEL_MODIFYING = "Input channel modifying";
	public static final String INPUT_CHANNEL_NAME = "Input channel name";
	public static final String INPUT_CHANNEL_DESCRIPTION = "Input channel description";

	/**
	 * Six output keys, with no connected-type or modifying entry, because only input channels
	 * carry those two properties here.
	 */
	public static final String OUTPUT_CHANNEL_KEY = "Output channel key";
	public static final String OUTPUT_CHANNEL_TYPES = "Output channel types";
	public static final String OUTPUT_CHANNEL_SUBTYPES = "Output channel subtypes";
	public static final String OUTPUT_CHANNEL_MULTIPLICITY = "Output channel multiplicity";
	public static final String OUTPUT_CHANNEL_NAME = "Output channel name";
	public static final String OUTPUT_CHANNEL_DESCRIPTION = "Output channel description";

	public static final String CONNECTION_REMOVED = "Connection removed";

	// Empty string marking the absence of a value.
	public static final String NO_VALUE = "";

}

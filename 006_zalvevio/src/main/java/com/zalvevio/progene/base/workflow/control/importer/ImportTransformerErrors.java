/*
 * Collects fixed English message texts, as string constants, for errors met while transforming an
 * import. Several end in a trailing space, after "for ", "under " or "; ", so a name or detail can
 * be appended to them.
 */
package com.zalvevio.progene.base.workflow.control.importer;

class ImportTransformerErrors {

	/**
	 * Unlike the others, this is only a short fragment of a message, not a full message or its
	 * opening words.
	 */
	public static final String NOT_ENOUGH_METADATA_COLUMNS_SUBSTRING = "metadata columns";
	public static final String FAILED_TO_GET_METADATA_VALUE_PREFIX = "Failed to get metadata value for ";
	public static final String FAILED_TO_GET_METADATA_COLUMNS = "Failed to get available metadata columns";
	public static final String DIFFERENT_GROUPS_IN_NESTING_PREFIX = "Different groups in nested iterations under ";
	public static final String DIFFERENT_GROUP_FILES_IN_NESTING_PREFIX = "Different input in same group in nested iterations under ";
	public static final String JOIN_GROUP_AMBIGUOUS_PREFIX = "Ambiguous joins for ";
	public static final String NO_OUTPUT_CHANNELS = "The importer has no outgoing channels";
	public static final String NO_INCLUDED_OUTPUT_CHANNELS = "All outgoing channels on the importer were set to be excluded";
	public static final String NESTED_METADATA_ALL_THE_WAY = "Nested iterations starting with metadata must by metadata-driven on all levels; ";
}

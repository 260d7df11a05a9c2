/*
 * Placeholder strings and their labels, used to build ObjectNameToken. ObjectNameGenerator
 * replaces each placeholder literally, braces included, so patterns must spell it exactly as
 * written here.
 */
package com.zalvevio.main.base.algo.rename;

class NameTokenConstants {
	public static final String NAME_PLACEHOLDER = "{name}";
	public static final String NAME_DESCRIPTION = "Current name";

	public static final String SHORT_NAME_PLACEHOLDER = "{shortname}";
	public static final String SHORT_NAME_DESCRIPTION = "Current name (short form)";

	public static final String PARENT_FOLDER_PLACEHOLDER = "{parentfolder}";
	public static final String PARENT_FOLDER_DESCRIPTION = "Parent folder";

	public static final String TODAY_PLACEHOLDER = "{today}";
	/**
	 * This label's format agrees with ObjectNameGenerator.DATE_PATTERN, and changing one means
	 * changing the other.
	 */
	public static final String TODAY_DESCRIPTION = "Today's Date (YYYY-MM-DD)";

	public static final String ENUMERATION_PLACEHOLDER = "{enumeration}";
	public static final String ENUMERATION_DESCRIPTION = "Enumeration starting at 1";
}

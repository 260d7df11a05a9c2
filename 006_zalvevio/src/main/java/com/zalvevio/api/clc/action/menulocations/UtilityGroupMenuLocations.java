/*
 * Integer menu positions for utility entries and, separately, for the groups they sit in; each
 * series runs 1 to 5.
 */
package com.zalvevio.api.clc.action.menulocations;

public class UtilityGroupMenuLocations {
	public static final int EXTRACT_ANNOTATIONS = 1;
	public static final int EXTRACT_OVERLAPPING_READS = 2;
	public static final int FILTER_ON_CUSTOM_CRITERIA = 3;
	public static final int MERGE_OVERLAPPING_PAIRS = 4;
	public static final int MGM_MASK_LOW_COMPLEXITY_REGIONS = 5;
	
	
	/**
	 * Group numbers restart at 1, so a group and an entry can hold the same value.
	 */
	public static final int REPORTS_GROUP = 1;
	public static final int MGM_RESULT_METADATA_GROUP = 2;
	public static final int TRACKS_GROUP = 3;
	public static final int SEQUENCE_LIST_GROUP = 4;
	public static final int RENAME_GROUP = 5;
	
	
}

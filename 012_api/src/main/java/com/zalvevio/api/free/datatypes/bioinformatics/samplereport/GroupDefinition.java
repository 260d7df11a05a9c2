package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

import java.util.Map;

/**
 * Equal group names do not imply equal definitions, so compare groups with sameContentAs rather
 * than by name. createObject yields an empty group of the same kind to fill.
 */
public interface GroupDefinition {

	/**
	 * Add a key-value pair to the group definition.
	 */
	public void addKeyValue(String key, String value);
	/**
	 * Return an unmodifiable map with the key-value pairs of the group definition.
	 */
	public Map<String, String> getDefinition();
	/**
	 * Return an identifier (or name) for the group for human consumption.
	 * <p>
	 * One of the requirements is that if two group definitions are the same then this method
	 * returns the same identifier, though the reverse (that the group definitions are equal, if
	 * the same identifier is returned) is not necessarily true.
	 */
	public String getGroupName();
	/**
	 * Return whether two GroupDefinitions has the same contents.
	 */
	public boolean sameContentAs(GroupDefinition groupDefinition);
	/**
	 * Return an empty group whose content can be filled by setting additional parameters.
	 */
	public GroupDefinition createObject();

	/**
	 * Return the enum value corresponding to the group key-value pairs.
	 */
	public SampleReportItemType getReportItemType();

}

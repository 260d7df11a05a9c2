package com.zalvevio.api.clc.base.workflow.control.parameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats channel mappings to strings of the form "group=output" and parses them back.
 */
public class DistributeChannelMappingFormatter {

	private static final String EQ = "=";

	/**
	 * Formats the supplied mappings into a single list. The formatting is done to allow both empty group names and group names
	 * that contains commas.
	 */
	public static List<String> format(Collection<DistributeChannelMapping> mappings) {
		List<String> result = new ArrayList<String>(mappings.size());
		for (DistributeChannelMapping each : mappings) {
			String groupName = each.getGroupName();
			// Names containing '=' are rejected because parse could not split them back into a
			// group and an output.
			if (!isValid(groupName)) {
				throw new IllegalArgumentException("Invalid name of group: " + groupName);
			}
			String outputName = each.getOutputName();
			if (!isValid(outputName)) {
				throw new IllegalArgumentException("Invalid name of output: " + outputName);
			}
			result.add(trimGroup(groupName) + EQ + outputName);
		}
		return result;
	}
	
	/**
	 * Parses the given values according to the practises in the method format.
	 * 
	 * @throws IllegalArgumentException if a value is not a valid mapping
	 */
	public static Collection<DistributeChannelMapping> parse(Collection<String> strings) throws IllegalArgumentException {
		Collection<DistributeChannelMapping> result = new ArrayList<DistributeChannelMapping>(strings.size());
		for (String s : strings) {
			// A leading '=' means an empty group name. StringUtils.split would drop that empty
			// part, so this case is handled first.
			if (s.startsWith(EQ)) {
				// Empty group name ==> should fall into default.
				String outputName = s.substring(EQ.length());
				if (outputName.contains(EQ)) {
					throw new IllegalArgumentException("Invalid value in channel mapping selection: " + s);
				}
				result.add(new DistributeChannelMapping("", outputName));
			} else {
				// Possibly non empty group name.
				String[] byEq = StringUtils.split(s, EQ);
				if (byEq.length != 2) {
					throw new IllegalArgumentException("Invalid value in channel mapping selection: " + s);
				}
				result.add(new DistributeChannelMapping(byEq[0], byEq[1]));
			}
		}
		return result;
	}
	
	/**
	 * Trims the entry/column name, turning null into an empty string.
	 */
	public static String trimGroup(String groupName) {
		return StringUtils.trimToEmpty(groupName);
	}
	
	/**
	 * Validates that the name does not contain the '=' sign.
	 */
	public static boolean isValid (String s) {
		return !StringUtils.contains(s, EQ);
	}
	
}

/*
 * Holds a list of caption parts and joins them into one combined caption. Instances come only from
 * the of factories or the empty NONE constant, whose combined caption is the empty string.
 */
package com.zalvevio.api.clc.workflow.guide.caption;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WorkflowGuideStructuredCaption {
	
	private WorkflowGuideStructuredCaption(List<? extends String> values) {
		this.values = values;
		// Joined once, here, with a comma and a space: parts A and B give "A, B".
		this.joined = StringUtils.join(values, ", ");
	}
	
	private final List<? extends String> values;
	
	private final String joined;

	public String getCombinedCaption() {
		return joined;
	}
	
	public List<? extends String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return values.toString();
	}
	
	public static WorkflowGuideStructuredCaption of(List<? extends String> values) {
		return new WorkflowGuideStructuredCaption(values);
	}
	
	public static WorkflowGuideStructuredCaption of(String ...values) {
		return of(List.of(values));
	}
	
	public static final WorkflowGuideStructuredCaption NONE =
		new WorkflowGuideStructuredCaption(Collections.emptyList());
	
}

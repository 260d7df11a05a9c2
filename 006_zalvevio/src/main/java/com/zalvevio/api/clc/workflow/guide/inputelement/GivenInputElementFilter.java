/*
 * Filters workflow input elements by name, starting from create and growing through include and
 * exclude. Each of those calls returns a new filter and leaves this one unchanged. A non-empty
 * include set takes priority, and then only the listed names pass. Otherwise names in the exclude
 * set are rejected, and with both sets empty every element passes. A name is never in both sets.
 */
package com.zalvevio.api.clc.workflow.guide.inputelement;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GivenInputElementFilter implements InputElementFilter {
		
	private final Set<? extends String> includeElementNames;
	
	private final Set<? extends String> excludeElementNames;
	
	private GivenInputElementFilter(Set<? extends String> includeElementNames,
									Set<? extends String> excludeElementNames) {
		this.includeElementNames = includeElementNames;
		this.excludeElementNames = excludeElementNames;

	}
	
	@Override
	public boolean isIncludeInputElement(WorkflowElement inputElement) {
		
		String inputElementName = inputElement.getName();
		
		/* If includes has elements, filter is in include mode: */
		
		if (includeElementNames.size() > 0) {
			// Include mode ignores any exclude set: with includes {reads}, reads passes and
			// trimmed is rejected.
			return (includeElementNames.contains(inputElementName));
		}
		
		/* Filter is in exclude mode: */
		
		else if (excludeElementNames.size() > 0) {
			// With excludes {trimmed}, trimmed is rejected and every other name passes.
			return !excludeElementNames.contains(inputElementName);
		}
		
		/* Filter is set to include any input: */
		
		else {
			return true;
		}
	
	}
	
	/**
	 * Returns a new filter that includes the given item
	 */
	public GivenInputElementFilter include(String inputElementName) {
		
		// Refusing a name that is already excluded keeps the two sets disjoint. Including an
		// already included name just yields a filter with the same sets.
		if (excludeElementNames.contains(inputElementName)) {
			throw new IllegalArgumentException(
				"Cannot both exclude and include " + inputElementName);
		}
		
		// Copied so this filter keeps its own set; the exclude set is shared with the new filter,
		// but neither filter ever modifies it.
		Set<String> newIncludeElementNames = new HashSet<>(includeElementNames);
		
		newIncludeElementNames.add(inputElementName);
		
		return new GivenInputElementFilter(newIncludeElementNames, excludeElementNames);
		
	}
	
	/**
	 * Returns a new filter that excludes the given item
	 */
	public GivenInputElementFilter exclude(String inputElementName) {
		
		if (includeElementNames.contains(inputElementName)) {
			throw new IllegalArgumentException(
				"Cannot both include and exclude " + inputElementName);
		}
		
		Set<String> newExcludeElementNames = new HashSet<>(excludeElementNames);
		
		newExcludeElementNames.add(inputElementName);
		
		return new GivenInputElementFilter(includeElementNames, newExcludeElementNames);
		
	}
	
	public Collection<? extends String> getIncludeElementNames() {
		return Collections.unmodifiableCollection(includeElementNames);
	}
	
	public Collection<? extends String> getExcludeElementNames() {
		return Collections.unmodifiableCollection(excludeElementNames);
	}
	
	/* Static methods */
	
	public static GivenInputElementFilter create() {
		
		return new GivenInputElementFilter(
			Collections.emptySet(),
			Collections.emptySet());
		
	}
	
}

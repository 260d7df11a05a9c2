/*
 * Holds a collection of search terms for the workflow guide and merges several holders into one.
 * ofTerms wraps a collection as given, while unionOf combines holders and falls back to the shared
 * NONE when no terms remain.
 */
package com.zalvevio.api.clc.workflow.guide.search;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Terms that are relevant for search in the workflow guide.
 *
 */
public class WorkflowGuideSearchableTerms {
	
	public static final WorkflowGuideSearchableTerms NONE = new WorkflowGuideSearchableTerms(Collections.emptySet());
	
	private final Collection<? extends String> terms;

	private WorkflowGuideSearchableTerms(Collection<? extends String> terms) {
		this.terms = terms;
	}

	public Collection<? extends String> getTerms() {
		return terms;
	}
	
	/**
	 * List.of rejects null elements with NullPointerException.
	 */
	public static WorkflowGuideSearchableTerms ofTerms(String...terms) {
		return ofTerms(List.of(terms));
	}
	
	public static WorkflowGuideSearchableTerms ofTerms(Collection<? extends String> terms) {
		return new WorkflowGuideSearchableTerms(terms);
	}
	
	public static WorkflowGuideSearchableTerms unionOf(WorkflowGuideSearchableTerms... terms) {
		return unionOf(List.of(terms));
	}
	
	/**
	 * The LinkedHashSet drops duplicates and keeps first-seen order, so {a, b} and {b, c} give [a,
	 * b, c]; an empty collection of holders yields NONE.
	 */
	public static WorkflowGuideSearchableTerms unionOf(Collection<? extends WorkflowGuideSearchableTerms> all) {
		Set<String> unionOfTerms = new LinkedHashSet<>();
		
		for(WorkflowGuideSearchableTerms searchableTerms : all) {
			unionOfTerms.addAll(searchableTerms.getTerms());
		}
		
		if(unionOfTerms.isEmpty()) {
			return NONE;
		} else {
			return ofTerms(unionOfTerms);
		}
	}

}

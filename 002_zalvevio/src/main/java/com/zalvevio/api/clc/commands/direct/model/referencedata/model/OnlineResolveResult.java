/*
 * Holds, for each workflow reference object, the list of reference data files that must be fetched
 * for it. The map is exposed directly through its getter and setter, so callers fill and read it
 * in place, and equality and hashing depend only on that map.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Link every file which needs to be downloaded with the {@link WorkflowReferenceObject} which needs it
 *
 */
public class OnlineResolveResult {

	private Map<WorkflowReferenceObject, List<ReferenceDataDownLoadEntity>> results;

	/*
	 * A map workflowRefrenceObject to file which needs to be downloaded to solve the probem
	 */

	public OnlineResolveResult() {
		// Starts with an empty, mutable HashMap, so callers can put entries through getResults()
		// without a null check.
		this(new HashMap<>());
	}

	public OnlineResolveResult(Map<WorkflowReferenceObject, List<ReferenceDataDownLoadEntity>> results) {
		super();
		this.results = results;
	}

	public Map<WorkflowReferenceObject, List<ReferenceDataDownLoadEntity>> getResults() {
		return results;
	}

	public void setResults(Map<WorkflowReferenceObject, List<ReferenceDataDownLoadEntity>> results) {
		this.results = results;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash comes only from the map, which matches equals below; a null map contributes 0.
		result = prime * result + ((results == null) ? 0 : results.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OnlineResolveResult other = (OnlineResolveResult) obj;
		if (results == null) {
			if (other.results != null)
				return false;
		} else if (!results.equals(other.results))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "OnlineResolveResult [results=" + results + "]";
	}

}

/*
 * Event carrying the external references that a row removal left dead. Listeners of an
 * IoListWrapper receive it.
 */
package com.zalvevio.api.structure.base.datatypes;

import java.util.List;

class ExternalReferencesDeadEvent<T> {

	private List<ExternalReference<T>> references;

	public ExternalReferencesDeadEvent(List<ExternalReference<T>> references) {
		this.references = references;
	}

	List<ExternalReference<T>> getDeadReferences() {
		return references;
	}

	@Override
	public String toString() {
		// Limits the printed list to the first ten references.
		int maxLen = 10;
		return String.format("ExternalReferencesDeadEvent [references=%s]", references != null
			? references.subList(0, Math.min(references.size(), maxLen))
			: null);
	}
}

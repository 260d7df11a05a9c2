/*
 * Joins a fixed message and the names of one or more workflow elements into a single sentence.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

class SubWorkflowExceptionCommons {

	public static String constructMessage(String messageNotListingElements, Collection<WorkflowElement> relatedElements) {
		if (relatedElements.isEmpty()) {
			throw new IllegalArgumentException("There must be at least one element");
		}
		StringBuilder sb = new StringBuilder();
		sb.append(messageNotListingElements);
		sb.append(": ");
		int currentIndex = 0;
		for (WorkflowElement element : relatedElements) {
			// Elements A, B and C give "msg: A, B and C", and a single element gives "msg: A". The
			// last gap uses " and " because the index is compared with size minus one.
			if (currentIndex > 0) {
				if (currentIndex == relatedElements.size() - 1) {
					sb.append(" and ");
				} else {
					sb.append(", ");
				}
			}
			sb.append(element.getName());
			currentIndex++;
		}
		return sb.toString();
	}
}

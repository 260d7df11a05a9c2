/*
 * Builds a label of the form "prefix: A, B and C" from a prefix and the names of a non-empty
 * collection of elements.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

class ElementNameJoiner {
	public static String joinElementNames(String firstPart, Collection<WorkflowElement> elements) throws IllegalArgumentException {
		if (elements.isEmpty()) {
			throw new IllegalArgumentException("There must be at least one element");
		}
		StringBuilder builder = new StringBuilder();
		builder.append(firstPart);
		builder.append(": ");
		int index = 0;
		for (WorkflowElement element : elements) {
			if (index > 0) {
				// With three elements, index 1 gets ", " and index 2 gets " and ", giving "A, B
				// and C"; one element gets no separator.
				if (index == (elements.size() - 1)) {
					builder.append(" and ");
				} else {
					builder.append(", ");
				}
			}
			builder.append(element.getName());
			index++;
		}
		return builder.toString();
	}
}

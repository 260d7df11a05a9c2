package com.zalvevio.progene.base.workflow.control;

/**
 * Something we know the name of.
 */
public interface NamedReference {

	String getName();

	/**
	 * Redeclaring these does not force an override. Implementations such as
	 * WorkflowElementReference define them by value.
	 */
	@Override
	int hashCode();

	@Override
	boolean equals(Object o);
}

package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import java.util.Collection;

public interface AuxiliaryGroupings {

	Collection<String> getColumns();

	String getAuxiliaryGroupName(String upstreamAlgoId) throws IllegalArgumentException;

	int hashCode();

	boolean equals(Object other);

	String toString();

	/**
	 * Empty means there are no grouping columns; getColumns must not return null or this throws.
	 */
	default boolean isEmpty() {
		return this.getColumns().isEmpty();
	}

	/**
	 * <p>A more narrow condition for equivalence than equals(), this implies equals</p>
	 *
	 * <p>Implementations should consider whether equality for undefined values such as
	 * {@link com.zalvevio.api.clc.base.workflow.metadata.MetadataTypes#UNDEFINED_VALUE} matter</p>
	 *
	 * <p>The default implementation just calls equals(that)</p>
	 */
	default boolean isEquivalentTo(AuxiliaryGroupings that) {
		return this.equals(that);
	}

}

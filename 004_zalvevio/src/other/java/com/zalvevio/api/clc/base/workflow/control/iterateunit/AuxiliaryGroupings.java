/*
 * Set of auxiliary grouping columns, each mapped to a group name. Emptiness and equivalence are
 * derived from getColumns and equals unless an implementation overrides the defaults.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import java.util.Collection;

public interface AuxiliaryGroupings
{

	public Collection<String> getColumns();

	public String getAuxiliaryGroupName(String colName) throws IllegalArgumentException;

	@Override
	public int hashCode();

	@Override
	public boolean equals(Object o);

	@Override
	public String toString();

	public default boolean isEmpty()
	{
		return this.getColumns().isEmpty();
	}

	public default boolean isEquivalentTo(final AuxiliaryGroupings other)
	{
		return this.equals(other);
	}

}

/*
 * Identity key for a split origin, redeclaring equals and hashCode for map or set use.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

public interface IterateUnitsSplitOriginKey
{

	@Override
	public int hashCode();

	@Override
	public boolean equals(Object o);

}

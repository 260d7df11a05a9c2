package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import java.util.Collection;
import java.util.List;

public interface IterateUnit<T>
{

	/**
	 * @return the grouping definitions of this iterate unit
	 */
	public Collection<? extends IterateUnitGroupingDefinition> getGroupingDefinitions();

	/**
	 * Members in list order.
	 */
	public List<T> getMembers();

}

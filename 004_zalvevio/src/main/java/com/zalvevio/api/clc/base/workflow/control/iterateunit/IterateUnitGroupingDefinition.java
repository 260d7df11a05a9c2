/*
 * Describes one grouping of an iterate unit: group value and name, auxiliary groupings, iterate
 * control element and channel index. It redeclares equals and hashCode because definitions are
 * held in sets.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;

public interface IterateUnitGroupingDefinition
{

	public GroupValue getGroupValue();

	public String getGroupName();

	public AuxiliaryGroupings getAuxiliaryGroupings();

	public WorkflowElement getIterateControlElement();

	public int getChannelIndex();

	@Override
	public int hashCode();

	@Override
	public boolean equals(Object other);

}

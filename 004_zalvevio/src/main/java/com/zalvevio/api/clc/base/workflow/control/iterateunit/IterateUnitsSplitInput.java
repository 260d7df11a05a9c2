/*
 * Source of data to be split into iterate units, identified by an origin key with a description
 * and a predetermined unit definition. The nested subtypes separate named original inputs from
 * upstream inputs that carry all their grouping definitions.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import java.util.Set;

public interface IterateUnitsSplitInput
{

	public IterateUnitsSplitOriginKey getOriginKey();

	public String getOriginDescription();

	public PredeterminedIterateUnitDefinition getPredeterminedIterateUnitDefinition();

	public interface OriginalInputSplitInput extends IterateUnitsSplitInput
	{
		public String getOriginalInputName();

	}

	public interface UpstreamSplitInput extends IterateUnitsSplitInput
	{

		public Set<IterateUnitGroupingDefinition> getAllIterateUnitGroupings();

	}

}

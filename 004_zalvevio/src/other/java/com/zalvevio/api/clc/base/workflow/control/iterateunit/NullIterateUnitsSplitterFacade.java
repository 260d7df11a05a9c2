/*
 * Fallback facade used when the real one cannot be loaded. Splitting fails with a checked
 * exception, per-unit parameter lookup yields null for every name, and metadata column values are
 * empty.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NullIterateUnitsSplitterFacade implements IterateUnitsSplitterFacade
{

	public static final IterateUnitsSplitterFacade NULL_INSTANCE = new NullIterateUnitsSplitterFacade();

	@Override
	public <I extends IterateUnitsSplitInput> IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> splitInIterateUnits(final IterateUnitsSplitInputReceiverMap<List<I>> inputToReceivers, final SplitInIterateUnitsEnvironment<I> environment)
			throws IterateUnitsSplitterException
	{
		// Always throws, so callers see the unavailable facade as a split failure rather than an
		// empty result.
		throw new IterateUnitsSplitterException("Failed to access facade for splitting");
	}

	@Override
	public IterateUnitSpecificParameters getIterateUnitSpecificParameters(IterateUnitSpecificParametersInput input)
	{
		return NullIterateUnitAlgoParameters.NULL_INSTANCE;
	}

	@Override
	public Collection<MetadataColumnAndValue> getMetadataColumnValues(IterateUnitSpecificParametersInput input)
	{
		// Immutable empty set, so callers cannot add to it.
		return Collections.emptySet();
	}

	private static class NullIterateUnitAlgoParameters implements IterateUnitSpecificParameters
	{

		public static final IterateUnitSpecificParameters NULL_INSTANCE = new NullIterateUnitAlgoParameters();

		@Override
		public AlgoParameters getIterateUnitAlgoParameters(final String iterateUnitName)
		{
			// Follows the documented contract that null means no parameters are available for the
			// unit.
			return null;
		}
	}

}

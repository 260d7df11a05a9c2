/*
 * Implements the splitting facade with no real behaviour: splitting always fails with a checked
 * exception, while the parameter and metadata queries return empty results. A single shared
 * instance is exposed, and the manager selects it when the real implementation cannot be
 * instantiated.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NullIterateUnitsSplitterFacade implements IterateUnitsSplitterFacade {

	public static final IterateUnitsSplitterFacade NULL_INSTANCE = new NullIterateUnitsSplitterFacade();

	@Override
	public <I extends IterateUnitsSplitInput> IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> splitInIterateUnits(IterateUnitsSplitInputReceiverMap<List<I>> startOfControlInputs,
			IterateUnitsSplitterFacade.SplitInIterateUnitsEnvironment<I> environment) throws IterateUnitsSplitterException {

		// Fails rather than returning an empty map, so a missing splitter shows up as an error
		// instead of zero iterate units.
		throw new IterateUnitsSplitterException("Failed to access facade for splitting");
	}

	@Override
	public IterateUnitSpecificParameters getIterateUnitSpecificParameters(IterateUnitSpecificParametersInput input) {
		return NullIterateUnitAlgoParameters.NULL_INSTANCE;
	}

	@Override
	public Collection<MetadataColumnAndValue> getMetadataColumnValues(IterateUnitSpecificParametersInput input) {
		// Immutable empty set, so a caller that tries to add to it gets an exception.
		return Collections.emptySet();
	}

	private static class NullIterateUnitAlgoParameters implements IterateUnitSpecificParameters {

		public static final IterateUnitSpecificParameters NULL_INSTANCE = new NullIterateUnitAlgoParameters();

		@Override
		public AlgoParameters getIterateUnitAlgoParameters(String elementUniqueId) {
			// Returns null for every element id, so callers must handle a missing parameter set.
			return null;
		}

	}

}

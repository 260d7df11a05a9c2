/*
 * Defines splitting grouped inputs into iterate units and deriving per-unit parameters and
 * metadata column values. The split takes a receiver map of input lists and returns a map of the
 * same kind, with each list turned into iterate units. During the split the environment names
 * inputs, loads their objects and rewrites an input with a predetermined unit definition, and
 * exposes the application context and algorithm parameters.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;

public interface IterateUnitsSplitterFacade {

	<I extends IterateUnitsSplitInput> IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> splitInIterateUnits(
			IterateUnitsSplitInputReceiverMap<List<I>> inputs,
			SplitInIterateUnitsEnvironment<I> environment) throws IterateUnitsSplitterException;

	IterateUnitSpecificParameters getIterateUnitSpecificParameters(IterateUnitSpecificParametersInput input) throws IterateUnitsSplitterException;

	Collection<? extends MetadataColumnAndValue> getMetadataColumnValues(IterateUnitSpecificParametersInput input);

	interface SplitInIterateUnitsEnvironment<I extends IterateUnitsSplitInput> {
		ApplicationContext getApplicationContext();

		AlgoParametersAccessor getAlgoParametersAccessor();

		String getObjectName(I input);

		/**
		 * Load failures come back as the nested checked exception rather than as unchecked errors.
		 */
		ClcObject getClcObject(I input) throws GetClcObjectException;

		I withPredeterminedIterateUnitDefinition(I input, PredeterminedIterateUnitDefinition predeterminedIterateUnitDefinition);

		public static class GetClcObjectException extends Exception {
			private static final long serialVersionUID = 1L;


			public GetClcObjectException(String message, Throwable cause) {
				super(message, cause);
			}

			public GetClcObjectException(String message) {
				super(message);
			}

		}

	}

}

/*
 * Entry point for splitting inputs into iterate units and for deriving per-unit algo parameters
 * and metadata column values. Splitting takes a receiver map whose values are lists of inputs and
 * returns a receiver map whose values are lists of iterate units over that same input type. The
 * nested environment supplies what splitting needs per input: a name, a loaded object and a copy
 * carrying a predetermined definition, plus the algo parameters accessor and application context.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;

public interface IterateUnitsSplitterFacade
{

	<I extends IterateUnitsSplitInput> IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> splitInIterateUnits(
			IterateUnitsSplitInputReceiverMap<List<I>> inputToReceivers, SplitInIterateUnitsEnvironment<I> environment) throws IterateUnitsSplitterException;

	public IterateUnitSpecificParameters getIterateUnitSpecificParameters(IterateUnitSpecificParametersInput i) throws IterateUnitsSplitterException;

	public Collection<MetadataColumnAndValue> getMetadataColumnValues(IterateUnitSpecificParametersInput input);

	public interface SplitInIterateUnitsEnvironment<I extends IterateUnitsSplitInput>
	{
		public String getObjectName(I input);

		public AlgoParametersAccessor getAlgoParametersAccessor();

		public ClcObject getClcObject(final I input) throws GetClcObjectException;

		public I withPredeterminedIterateUnitDefinition(final I input, final PredeterminedIterateUnitDefinition predeterminedIterateUnitDefinition);

		public ApplicationContext getApplicationContext();

		/**
		 * Checked failure to load the object behind a split input.
		 */
		public static class GetClcObjectException extends Exception
		{

			private static final long serialVersionUID = 1L;

			public GetClcObjectException(String message, Throwable cause)
			{
				super(message, cause);
			}

			public GetClcObjectException(String message)
			{
				super(message);
			}

		}

	}

}

/*
 * Splits workflow inputs into iterate units and derives the algorithm parameters and metadata each
 * unit needs. splitInIterateUnits picks a metadata source loader, adapts the environment to
 * IterateUnitOperations and delegates to IterateUnitSplitter. getIterateUnitSpecificParameters
 * walks the workflow elements and builds a parameter set for each distribute element and each
 * externally set metadata element. getMetadataColumnValues merges the grouping metadata with
 * externally set entries. The warning receiver and the optional overriding loader are mutable
 * instance state read by these calls. The loader must therefore be set before a split to take
 * effect.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitSpecificParameters;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitSpecificParametersInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMap;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterException;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterFacade;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.api.clc.base.workflow.metadata.CompositeWorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.base.workflow.metadata.GivenWorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.control.DistributeRuntime;
import com.zalvevio.progene.base.workflow.control.LogHandler;
import com.zalvevio.progene.base.workflow.metadata.ClcObjectMetadata;
import com.zalvevio.progene.base.workflow.metadata.MetadataBuildException;
import com.zalvevio.progene.base.workflow.metadata.MetadataSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.NamedObjectMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facade for splitting workflow inputs into iterate units.
 *
 */
@ClcObfuscationExclude
public class IterateUnitsSplitterFacadeImpl implements IterateUnitsSplitterFacade
{
	/**
	 * Shared by the splitter, the group resolver and the metadata builder. It defaults to logging
	 * only.
	 */
	private LogHandler warningReceiver = LogHandler.logOnly;

	/**
	 * Null means the default loader is used. It is set and cleared through the public setters.
	 */
	private MetadataSourceLoader<? extends MetadataSource> overridingMetadataValueSourceLoader;


	@Override
	public <I extends IterateUnitsSplitInput> IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> splitInIterateUnits( IterateUnitsSplitInputReceiverMap<List<I>> judgedNonIterateUnitInputs,
			SplitInIterateUnitsEnvironment<I> environment )
			throws IterateUnitsSplitterException
	{
		/*
		 * Use the overriding metadata source loader if one is set,
		 * otherwise load metadata values from the ClcObjects.
		 */
		MetadataSourceLoader<? extends MetadataSource> metadataSourceLoader;
		// Checked on every call, so changing the override affects later splits only.
		if ( overridingMetadataValueSourceLoader != null )
			metadataSourceLoader = overridingMetadataValueSourceLoader;
		else
		{
			ApplicationContext applicationContext = environment.getApplicationContext();
			// Without an override, a new loader reading metadata from ClcObjects is built for each
			// call, using the environment's application context.
			metadataSourceLoader = new MetadataSourceLoader<ClcObjectMetadata>( ClcObjectMetadata.class, applicationContext );
		}

		// The splitter works only through IterateUnitOperations, so the environment is adapted to
		// that interface here.
		IterateUnitOperations<I> operations = new SplitEnvironmentAdapter<I>( environment );

		IterateUnitSplitter<I> adapter = new IterateUnitSplitter<I>( metadataSourceLoader, operations, warningReceiver );
		return adapter.splitInputs( judgedNonIterateUnitInputs );
	}



	/**
	 * Forwards each operation to the split environment. The only operation with logic of its own
	 * is resolveMetadata.
	 */
	private class SplitEnvironmentAdapter<I extends IterateUnitsSplitInput> implements IterateUnitOperations<I>
	{
		private final SplitInIterateUnitsEnvironment<I> environment;

		public SplitEnvironmentAdapter( SplitInIterateUnitsEnvironment<I> environment )
		{
			this.environment = environment;
		}


		@Override
		public AlgoParametersAccessor getParameters()
		{
			return environment.getAlgoParametersAccessor();
		}

		@Override
		public List<I> splitInputs( Collection<I> workflowInputs )
		{
			// Returns a new list with the same inputs in the collection's iteration order, so each
			// workflow input stays one input.
			return new ArrayList<I>( workflowInputs );
		}

		@Override
		public I withDefinition( I input, PredeterminedIterateUnitDefinition iterateUnitDefinition )
		{
			return environment.withPredeterminedIterateUnitDefinition( input, iterateUnitDefinition );
		}

		@Override
		public String describe( I input ) throws IterateUnitNameException
		{
			return environment.getObjectName( input );
		}

		@Override
		public String resolveMetadata( MetadataSource source, I iterateUnitInput, String metadataColumnName ) throws MetadataBuildException
		{
			// The source kind decides the lookup. Named metadata is found by the object's name,
			// and ClcObject metadata by loading the object. NamedObjectMetadata is tested first,
			// so a source of both kinds uses the name.
			if ( source instanceof NamedObjectMetadata )
			{
				return ( (NamedObjectMetadata) source ).getValueByName( environment.getObjectName( iterateUnitInput ), metadataColumnName );
			}
			if ( source instanceof ClcObjectMetadata )
			{
				ClcObjectMetadata clcObjectMetadata = (ClcObjectMetadata) source;

				ClcObject clcObject;
				try
				{
					clcObject = environment.getClcObject( iterateUnitInput );
				}
				catch ( SplitInIterateUnitsEnvironment.GetClcObjectException e )
				{
					// Rewraps the loading failure with the input and the column name so the cause
					// stays visible.
					throw new MetadataBuildException( "Failed to load " + iterateUnitInput + " and thereby get metadata value of " + metadataColumnName, e );
				}
				return clcObjectMetadata.getValue( clcObject, metadataColumnName );
			}
			// Any other source kind ends here with an exception.
			throw new MetadataBuildException( "Don't know how to get name of " + iterateUnitInput );
		}

	}


	@Override
	public IterateUnitSpecificParameters getIterateUnitSpecificParameters( IterateUnitSpecificParametersInput input ) throws IterateUnitsSplitterException
	{
		Workflow simpleWorkflow = input.getSimpleWorkflow();

		// Keys are element unique ids. The getter returns null for any element that got no entry,
		// including elements matching neither check below.
		Map<String, AlgoParameters> algoParametersByUnit = new HashMap<String, AlgoParameters>();

		for ( WorkflowElement workflowElement : simpleWorkflow.getWorkflowElements() )
		{
			//First, the distribute elements for group assignment->
			if ( DistributeRuntime.isDistributeRuntime( workflowElement ) )
				addRegularElement( workflowElement, input, algoParametersByUnit );

			/*
			 * Then the parameters set by external parameters.
			 * These replace any parameters put above for the same element.
			 */
			if ( ExternallySetMetadataParameters.isExternallySetMetadataElement( workflowElement ) )
				addMetadataElement( workflowElement, input, algoParametersByUnit );
		}

		return new SimpleIterateUnitSpecificParameters(algoParametersByUnit);
	}

	private static class SimpleIterateUnitSpecificParameters implements IterateUnitSpecificParameters
	{
		private final Map<String, AlgoParameters> algoParametersByUnit;


		public SimpleIterateUnitSpecificParameters( Map<String, AlgoParameters> algoParametersByUnit )
		{
			this.algoParametersByUnit = algoParametersByUnit;
		}

		@Override
		public AlgoParameters getIterateUnitAlgoParameters( String elementName )
		{
			return algoParametersByUnit.get( elementName );
		}
	}

	@Override
	public Collection<MetadataColumnAndValue> getMetadataColumnValues( IterateUnitSpecificParametersInput input )
	{
		Workflow simpleWorkflow = input.getSimpleWorkflow();

		WorkflowElement foundWorkflowElement = null;

		for ( WorkflowElement workflowElement : simpleWorkflow.getWorkflowElements() )
		{
			// The loop does not stop at the first match, so the last matching element wins. With
			// no match the element stays null, and only grouping values are returned.
			if ( "externally_set_metadata".equals( workflowElement.getCommandId() ) )
				foundWorkflowElement = workflowElement;
		}

		return collectMetadataValues( input, foundWorkflowElement );
	}


	private void addRegularElement( WorkflowElement workflowElement, IterateUnitSpecificParametersInput input, Map<String, AlgoParameters> algoParametersByUnitName )
			throws IterateUnitsSplitterException
	{
		AlgoParametersAccessor algoParametersAccessor = input.getAlgoParametersAccessor();

		//Groups are assigned on a clone of the element's parameters
		AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters( workflowElement ).createClone();

		// The definitions go top-down into the resolver as a raw list.
		List topDownGroupingDefinitions = input.getTopDownGroupingDefinitions();

		DistributeGroupResolver groupResolver = new DistributeGroupResolver( algoParametersAccessor, warningReceiver );

		boolean addToGroup;
		try
		{
			// The resolver writes the group into the parameters and returns whether the element
			// belongs to a group. When it returns false, no entry is stored and the getter returns
			// null for this element.
			addToGroup = groupResolver.assignGroupName( workflowElement, algoParameters, topDownGroupingDefinitions );
		}
		catch ( IterateUnitException e )
		{
			// Keeps the message and the original cause while converting to the exception type the
			// interface declares.
			throw new IterateUnitsSplitterException( e.getMessage(), e );
		}

		if ( addToGroup )
			algoParametersByUnitName.put( workflowElement.getUniqueId(), algoParameters );
	}


	private void addMetadataElement( WorkflowElement workflowElement, IterateUnitSpecificParametersInput input, Map<String, AlgoParameters> algoParametersByUnitName )
	{
		// Without grouping metadata the element gets no entry, even if it has externally set
		// entries of its own.
		Collection<MetadataColumnAndValue> entries = this.getGroupingMetadataValues( input );
		//Nothing to set when there are no grouping metadata values
		if ( entries.isEmpty() )
			return;

		// Merges this element's own external entries with the grouping values.
		Collection<MetadataColumnAndValue> metadataColumnValues = collectMetadataValues( input, workflowElement );

		AlgoParametersAccessor algoParametersAccessor = input.getAlgoParametersAccessor();

		AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters( workflowElement ).createClone();

		// The wrapper is built over the cloned parameters, and that clone is what is stored for
		// the element.
		ExternallySetMetadataParameters parameters = new ExternallySetMetadataParameters( algoParameters );
		parameters.setMetadataEntries( metadataColumnValues );

		algoParametersByUnitName.put( workflowElement.getUniqueId(), algoParameters );
	}

	public static void assertIterateUnitsSetAsExternalParameters()
	{
	}

	private Collection<MetadataColumnAndValue> collectMetadataValues( IterateUnitSpecificParametersInput input, WorkflowElement workflowElement )
	{
		assertIterateUnitsSetAsExternalParameters();
		Collection<MetadataColumnAndValue> iterateMetadataValues = getGroupingMetadataValues( input );

		Collection<MetadataColumnAndValue> externalEntries;

		// A null element means there are no external entries to merge.
		if (workflowElement != null) {
			AlgoParametersAccessor algoParametersAccessor = input.getAlgoParametersAccessor();
			AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters( workflowElement );

			externalEntries = new ExternallySetMetadataParameters( algoParameters ).getEntries();
		} else {
			externalEntries = Collections.emptySet();
		}

		Collection<MetadataColumnAndValue> result;
		// With no external entries, the grouping values are returned unmerged.
		if ( externalEntries.isEmpty() )
			result = iterateMetadataValues;
		else {
			// The grouping values are passed as the current source and the element's external
			// entries as the top-level source.
			CompositeWorkflowResultConstantMetadataSource mergedMetadata = CompositeWorkflowResultConstantMetadataSource.mergeCurrentWithTopLevel(
					new GivenWorkflowResultConstantMetadataSource( iterateMetadataValues ),
					new GivenWorkflowResultConstantMetadataSource( externalEntries ) );
			result = mergedMetadata.getConstantMetadataEntries();
		}

		return result;
	}


	private Collection<MetadataColumnAndValue> getGroupingMetadataValues( IterateUnitSpecificParametersInput input )
	{
		List topDownGroupingDefinitions = input.getTopDownGroupingDefinitions();

		AlgoParametersAccessor algoParametersAccessor = input.getAlgoParametersAccessor();
		// A new builder is made for each call, using the input's accessor and the shared warning
		// receiver. Each call therefore rebuilds the values from the definitions.
		IterateMetadataBuilder builder = new IterateMetadataBuilder(algoParametersAccessor, warningReceiver );

		Collection<MetadataColumnAndValue> metadataColumnAndValues = builder.buildMetadataColumns( topDownGroupingDefinitions );
		return metadataColumnAndValues;
	}

	/**
	 * @param overridingMetadataValueSourceLoader loader to use instead of the default ClcObject
	 * metadata loader when splitting; {@code null} restores the default.
	 */
	public void setOverridingMetadataValueSourceLoader( MetadataSourceLoader<? extends MetadataSource> overridingMetadataValueSourceLoader )
	{
		this.overridingMetadataValueSourceLoader = overridingMetadataValueSourceLoader;
	}

	public void clearOverridingMetadataValueSourceLoader()
	{
		// Same as passing null to the setter. Later splits go back to the ClcObject metadata
		// loader.
		setOverridingMetadataValueSourceLoader( null );
	}
}

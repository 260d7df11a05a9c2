/*
 * Rewrites a workflow so that a metadata-import element feeding an iterate action is replaced by a
 * grouping runtime element. That element has one output channel for each distinct combination of
 * iterate-column values. rewrite picks import elements with at least one outgoing connection to an
 * iterate action and reads their metadata through ImportMetadataParameters. For every such
 * connection and every iterate chain behind it, it adds a runtime element, copies the import's
 * incoming connections onto it, and links each channel to the original iterate target with nested
 * iterate-unit info. The import element and its incoming connections are dropped only when no
 * non-iterate target still uses it.
 */
package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateChain;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateChainQueries;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateExploder;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateExploderException;
import com.zalvevio.api.clc.base.workflow.control.inject.ConnectionBasedIterateUnitInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowControlAugmenter;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowModifier;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContext;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributor;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no instance fields, so the single shared INSTANCE can serve every rewrite.
 */
public class ImportMetadataInWorkflowRewriteContributor implements WorkflowRewriteContributor {
	
	public static final ImportMetadataInWorkflowRewriteContributor INSTANCE = new ImportMetadataInWorkflowRewriteContributor();
	
	@Override
	public void rewrite(final Workflow workflow, final WorkflowRewriteContext ctx) throws WorkflowRewriteException {
		final Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements(); 
		
		for (final WorkflowElement element: elements) {
			// Both checks are needed: import elements that feed only non-iterate targets are left
			// untouched.
			if (ImportMetadataIterateCommons.isImportMetadata(element) && isAnyIteration(workflow, element)) {
				try {
					rewriteImportMetadata(workflow, element, ctx);
				} catch (ImportableMetadataException e) {
					// The checked metadata exception is rethrown as a rewrite exception, keeping
					// its message and cause.
					throw new ImportMetadataWorkflowRewriteException(e.getMessage(), e);
				}
			}
		}
		
	}
	
	/**
	 * Returns true at the first outgoing connection whose target is an iterate action, and false
	 * when none exists, including when the element has no outgoing connections at all.
	 */
	private boolean isAnyIteration(final Workflow workflow, final WorkflowElement importMetadataElement) {
		final Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
		for (final WorkflowConnection connection: connections) {
			if (importMetadataElement.equals(connection.getSource())) {
				if (WorkflowBaseTool.isIterateAction(connection.getTarget())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void rewriteImportMetadata(final Workflow workflow, final WorkflowElement importMetadataElement, final WorkflowRewriteContext ctx) 
			throws ImportableMetadataException {
		final WorkflowRewriteHandler rewriteHandler = ctx.getHandler();
		final AlgoParametersAccessor algoParametersAccessor = rewriteHandler.getAlgoParametersAccessor();
		
		final AlgoParameters importAlgoParameters = algoParametersAccessor.getAlgoParameters(importMetadataElement);
		final ImportMetadataParameters importParams = new ImportMetadataParameters(importAlgoParameters);
		final ImportableMetadata importableMetadata = importParams.getImportableMetadata();
		
		final WorkflowModifier modifier = ctx.getModifier();
		
		final Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
		// Set when any outgoing connection targets a non-iterate element, which means the import
		// element must stay in the workflow.
		boolean anyNonIterateUsingImport = false;
		for (final WorkflowConnection connection: connections) {
			if (!importMetadataElement.equals(connection.getSource())) {
				continue;
			}
			
			final WorkflowElement target = connection.getTarget();
			if (WorkflowBaseTool.isIterateAction(target)) {
				rewriteImportMetadataToIterate(workflow, connection, importableMetadata, ctx);
			} else {
				anyNonIterateUsingImport = true;
			}
		}
		
		// Reached only after at least one iterate connection was rewritten, because rewrite calls
		// this method only when isAnyIteration is true.
		if (!anyNonIterateUsingImport) {
			removeConnectionsToImport(workflow, importMetadataElement, modifier);
			modifier.removeElement(importMetadataElement);
		}
	}
	
	private void rewriteImportMetadataToIterate(final Workflow workflow, final WorkflowConnection importToIterate, 
			final ImportableMetadata importableMetadata, final WorkflowRewriteContext ctx) throws ImportableMetadataException {
		
		// Each chain gets its own runtime element and channel connections in the overload below.
		final Collection<IterateChain> iterateChains = getIterateChains(workflow, importToIterate, ctx);
		for (final IterateChain iterateChain: iterateChains) {
			rewriteImportMetadataToIterate(workflow, importToIterate, importableMetadata, iterateChain, ctx);
		}
		
		final WorkflowModifier modifier = ctx.getModifier();
		// The original connection is removed only after every chain has used it as the template
		// for target and priority.
		modifier.removeConnection(importToIterate);
	}
	
	private void rewriteImportMetadataToIterate(final Workflow workflow, final WorkflowConnection importToIterate, 
			final ImportableMetadata importableMetadata, final IterateChain iterateChain, 
			final WorkflowRewriteContext ctx) throws ImportableMetadataException {
		
		// Precondition check made before any grouping work starts.
		ControlWorkflowAsserts.assertNoTandemForUpstreamDefined();
		
		// Every iterate column of the chain must exist in the metadata; the first missing one
		// aborts the rewrite and the error lists all available column names.
		final List<String> iterateColumns = IterateChainQueries.getIterateColumns(iterateChain);
		
		final List<String> allColumnNames = importableMetadata.getColumnNames();
		
		for (final String iterateColumn: iterateColumns) {
			if (!allColumnNames.contains(iterateColumn)) {
				throw new ImportMetadataWorkflowRewriteException("No such column " + iterateColumn + ", got " + allColumnNames);
			}
		}
		
		// Each row is keyed by its values in the iterate columns, in iterate-column order. For
		// example, with columns [Sex, Site], a row with Sex=F and Site=A gets the key [F, A], and
		// all rows sharing that key form one group.
		final List<? extends ImportableMetadata.Row> rows = importableMetadata.getRows();
		
		// Groups rows by their values in the iterate columns
		final MapOfLists<List<String>, ImportableMetadata.Row> valuesToRows = MapOfLists.createEmpty();
		
		// Assign all rows to groups
		for (final ImportableMetadata.Row row: rows) {
			final List<String> values = new ArrayList<String>(iterateColumns.size());
			for (final String iterateColumn: iterateColumns) {
				final String value = row.getValue(iterateColumn);
				values.add(value);
			}
			
			valuesToRows.add(values, row);
		}

		// Collect all iterate values into keys
		final List<List<String>> allIterateValues = new ArrayList<List<String>>(valuesToRows.asMap().keySet());
		final List<String> channelClassKeys = new ArrayList<String>();
		for (int i = 0; i < allIterateValues.size(); i++) {
			// For example, three groups produce output-channel-0, output-channel-1 and
			// output-channel-2.
			channelClassKeys.add("output-channel-" + i);
		}
		
		
		//
		// OK, now we can start making things happen in the workflow.
		//
		
		final AlgoParameters importRuntimeAlgoParameters = new AlgoParameters();
		// Runtime parameters start from defaults and then receive the embedded metadata, the
		// iterate columns, the value combinations and the channel keys. The last two are filled in
		// the same index order, so position i describes the same group in each.
		final ImportMetadataGroupingRuntimeParameters importMetadataRuntimeParams = new ImportMetadataGroupingRuntimeParameters(importRuntimeAlgoParameters);
		importMetadataRuntimeParams.setToDefault();
		inheritSelection(importableMetadata, importMetadataRuntimeParams);
		importMetadataRuntimeParams.metadataColumns.putAll(iterateColumns);
		importMetadataRuntimeParams.setMetadataValues(allIterateValues);
		importMetadataRuntimeParams.channelClassKeys.putAll(channelClassKeys);
		
		final WorkflowElement importElement = importToIterate.getSource();
		
		final WorkflowModifier modifier = ctx.getModifier();
		// The new element is named after the import element with " Distribute" appended and
		// carries the runtime parameters built above.
		final WorkflowElement runtimeElement = modifier.beginElement()
				.classKeyAndCommandId("wf_import_metadata_grouping_runtime")
				.version(1.0)
				.name(importElement.getName() + " Distribute")
				.algoParameters(importRuntimeAlgoParameters)
				.finishElement();

		// The runtime element receives the same inputs as the import element it stands in for.
		replicateConnectionsToImportOnRuntime(workflow, importElement, runtimeElement, modifier);

		final WorkflowControlAugmenter controlAugmenter = ctx.getControlAugmenter();

		// Adds one connection per group, from the runtime element's channel to the same target and
		// priority as the original iterate connection. Each connection carries begin-control info
		// built from that group's values and rows.
		for (int i = 0; i < channelClassKeys.size(); i++) {
			final String channelClassKey = channelClassKeys.get(i);
			
			final WorkflowConnection runtimeToIterate = modifier.beginConnection()
					.source(runtimeElement)
					.sourceChannelClassKey(channelClassKey)
					.sourceType(AbstractImportMetadataAlgo.OUTPUT_CHANNEL_CLASS)
					.sameTargetAndPriorityAs(importToIterate)
					.finishConnection();
			
			final List<String> iterateValues = allIterateValues.get(i);
			final List<ImportableMetadata.Row> rowsWithValue = valuesToRows.get(iterateValues);
			
			final ConnectionBasedIterateUnitInfo iterateUnitInfo = createIterateInfo(importElement, iterateColumns, iterateValues, allColumnNames, rowsWithValue);
			controlAugmenter.setBeginControlInfo(runtimeToIterate, iterateUnitInfo);
		}

	}
	
	/**
	 * Builds the iterate-unit definition for one group. Its rows supply the object names, and any
	 * column whose value is the same across all of the group's rows becomes an auxiliary grouping
	 * at every level.
	 */
	private ConnectionBasedIterateUnitInfo createIterateInfo(final WorkflowElement importElement, final List<String> iterateColumns, final List<String> iterateValues, 
			final Collection<String> allColumnNames, final List<ImportableMetadata.Row> rowsWithValue) throws ImportableMetadataException {
		
		final List<String> objectNames = new ArrayList<String>(rowsWithValue.size());
		// Gathers, for each metadata column, the set of values seen across this group's rows.
		final Map<String, Set<String>> columnNameToDistinctValues = new HashMap<String, Set<String>>();
		
		for (final ImportableMetadata.Row row: rowsWithValue) {
			objectNames.add(row.getObjectName());
			
			for (final String columnName: allColumnNames) {
				final String valueOfColumn = row.getValue(columnName);

				Set<String> distinctValues = columnNameToDistinctValues.get(columnName);
				if (distinctValues == null) {
					distinctValues = new HashSet<String>();
					columnNameToDistinctValues.put(columnName, distinctValues);
				}
				distinctValues.add(valueOfColumn);
			}
		}
		
		// Only single-valued columns survive. For example, if every row in the group has Batch=2
		// but Age varies, Batch is kept and Age is dropped.
		final Map<String, String> columnNameToDistinctValue = new HashMap<String, String>();
		for (final Map.Entry<String, Set<String>> entry: columnNameToDistinctValues.entrySet()) {
			final Set<String> distinctValues = entry.getValue();
			
			// Only columns with a single value within the group are kept
			if (distinctValues.size() == 1) {
				columnNameToDistinctValue.put(entry.getKey(), distinctValues.iterator().next());
			}
		}
		
		
		PredeterminedIterateUnitDefinition forCurrentLevel = null;
		
		// Levels are built from the last iterate column back to the first, and each new level
		// wraps the previous one through forNested. For columns [Sex, Site] with values [F, A],
		// the Site=A level is built first and then nested inside the Sex=F level, which is the one
		// returned.
		for (int i = iterateValues.size() - 1; i >= 0; i--) {
			final String iterateColumn = iterateColumns.get(i);
			final String iterateValue = iterateValues.get(i);

			final PredeterminedIterateUnitDefinitionBuilder builder =  PredeterminedIterateUnitDefinition.newBuilder();
			builder.groupValue(iterateColumn, iterateValue);
			builder.upstreamElement(importElement);
			builder.upstreamProducesInputsWithNames(objectNames);
			
			for (final Map.Entry<String, String> columnAndDistinctValue: columnNameToDistinctValue.entrySet()) {
				final String columnName = columnAndDistinctValue.getKey();
				// A level's own iterate column is skipped because groupValue already sets it. The
				// other iterate columns are constant within the group, so they still appear as
				// auxiliary groupings.
				if (iterateColumn.equals(columnName)) {
					continue;
				}
				
				final String value = columnAndDistinctValue.getValue();
				builder.auxiliaryGrouping(columnName, value);
			}
			
			if (forCurrentLevel != null) {
				builder.forNested(forCurrentLevel);
			}
			
			forCurrentLevel = builder.finish();
		}
		
		return ConnectionBasedIterateUnitInfo.of(forCurrentLevel);
	}
	
	/**
	 * Failures while finding the chains are rethrown as rewrite exceptions with the same message
	 * and cause.
	 */
	private Collection<IterateChain> getIterateChains(final Workflow workflow, final WorkflowConnection importToIterate, final WorkflowRewriteContext ctx) {
		final WorkflowRewriteHandler handler = ctx.getHandler();
		final AlgoParametersAccessor algoParametersAccessor = handler.getAlgoParametersAccessor();
		try {
			return IterateExploder.getIterateChains(workflow, importToIterate, algoParametersAccessor);
		} catch (IterateExploderException e) {
			throw new ImportMetadataWorkflowRewriteException(e.getMessage(), e);
		}
	}
	
	private void inheritSelection(final ImportableMetadata importableMetadata, final ImportMetadataGroupingRuntimeParameters target) {
		// The cast requires the metadata to be an AbstractImportableMetadata; any other
		// implementation throws ClassCastException. The runtime element then carries the metadata
		// content itself in its embedded parameter.
		final AbstractImportableMetadata<?> cast = (AbstractImportableMetadata<?>) importableMetadata;
		final String embedded = cast.asEmbedded().getEmbedded();
		target.embedded.put(embedded);
	}
	
	/**
	 * Matching connections are collected first and removed in a second pass, so no removal happens
	 * while the workflow's connections are still being iterated.
	 */
	private void removeConnectionsToImport(final Workflow workflow, final WorkflowElement importElement, final WorkflowModifier modifier) {
		final Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
		final Collection<WorkflowConnection> deathrow = new ArrayList<WorkflowConnection>();
		
		for (final WorkflowConnection connection: connections) {
			if (importElement.equals(connection.getTarget())) {
				deathrow.add(connection);
			}
		}
		
		for (final WorkflowConnection connection: deathrow) {
			modifier.removeConnection(connection);
		}
	}
	
	/**
	 * Copies each incoming connection of the import element with the runtime element as its new
	 * target; the original connections are not removed here.
	 */
	private void replicateConnectionsToImportOnRuntime(final Workflow workflow, final WorkflowElement importElement, final WorkflowElement runtimeElement, final WorkflowModifier modifier) {
		final Collection<? extends WorkflowConnection> connections = workflow.getWorkflowConnections();
		
		for (final WorkflowConnection connection: connections) {
			if (importElement.equals(connection.getTarget())) {
				modifier.beginConnection()
						.sameAs(connection)
						.target(runtimeElement)
						.finishConnection();
			}
		}
	}
	
}

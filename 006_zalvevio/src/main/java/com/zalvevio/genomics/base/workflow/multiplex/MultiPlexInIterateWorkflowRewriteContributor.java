/*
 * Rewrites a workflow so that each connection carrying grouped sequences from a
 * process_tagged_sequences element into an iterate element passes through a newly inserted
 * distribute element. For each such connection it works out the iterate columns of the downstream
 * iterate chains. It then loads the demultiplex table from the demultiplex element's parameters
 * and groups the table rows by their values in those columns. Each group becomes one or more
 * distribute output channels. Each channel is wired to the original iterate target, carrying
 * predetermined iterate unit information built from that channel's rows, and the original
 * connection is then removed.
 */
package com.zalvevio.genomics.base.workflow.multiplex;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.algo.parameter.MultiPlexByTagInterpreter;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateChain;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateChainQueries;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateExploder;
import com.zalvevio.api.clc.base.workflow.control.explode.IterateExploderException;
import com.zalvevio.api.clc.base.workflow.control.inject.InjectedBeginControlInfo;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowControlAugmenter;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowModifier;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContext;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContributor;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteException;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.genomics.base.algo.multiplex.MultiPlexByTagAlgo;
import com.zalvevio.genomics.base.algo.multiplex.MultiPlexTags;
import com.zalvevio.genomics.base.algo.multiplex.table.DemultiplexTable;
import com.zalvevio.genomics.base.algo.multiplex.table.DemultiplexTableException;
import com.zalvevio.genomics.base.algo.multiplex.table.DemultiplexTableFactory;
import com.zalvevio.genomics.base.algo.multiplex.table.DemultiplexTableRow;
import com.zalvevio.genomics.base.algo.multiplex.tagloader.MultiPlexTagsLoader;
import com.zalvevio.genomics.base.algo.multiplex.tagloader.MultiPlexTagsLoaderException;
import com.zalvevio.progene.base.workflow.control.inject.ConnectionBasedIterateUnitInfoImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.AuxiliaryGroupingUtils;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionBuilderImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.UpstreamProducedInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This workflow rewrite handles iterating over demultiplexed sequence lists.
 * Each connection from the grouped sequences output of the demultiplex element
 * to an iterate element is replaced: a distribute ("Splitter") element is inserted
 * with one output channel per group of iterate values, and each of these channels
 * is connected to the iterate element with predetermined iterate unit information.
 */
public class MultiPlexInIterateWorkflowRewriteContributor implements WorkflowRewriteContributor {
	/**
	 * The class holds no instance fields, so this single instance can be shared by every caller.
	 */
	public static final MultiPlexInIterateWorkflowRewriteContributor INSTANCE = new MultiPlexInIterateWorkflowRewriteContributor();

	/**
	 * Barcode index handed to the distribute element when any iterate column is auxiliary. It is
	 * the same value getAsDistributeBarcodeIndex returns for the name column, which matches the
	 * per-name channels built in the auxiliary case.
	 */
	static final int DISTRIBUTE_BARCODE_INDEX_WHEN_AUX = -1;

	@Override
	public void rewrite(Workflow workflow, WorkflowRewriteContext ctx) throws WorkflowRewriteException {
		
        Collection<? extends WorkflowConnection> connections =  workflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            WorkflowElement source = connection.getSource();
            // Only the grouped-sequences output of the demultiplex command is considered; other
            // outputs of that element and all other connections are left untouched.
            if(!"process_tagged_sequences".equals(source.getCommandId())
                    || !MultiPlexByTagAlgo.GROUPED_SEQUENCES_OUTPUT_CHANNEL_CLASS_KEY.equals(connection.getOutputReference().getClassKey())
                    ) {
            	continue;
            }
            
            WorkflowElement target = connection.getTarget();
            if(!WorkflowBaseTool.isIterateAction(target)) {
            	continue;
            }
    		// Each matching connection is rewritten on its own, so two iterate targets fed by the
    		// same demultiplex output each get their own distribute element.
    		rewriteDemultiplex(workflow, connection, ctx);
        }
	}

	private void rewriteDemultiplex(Workflow workflow, WorkflowConnection demultiplexToIterate, WorkflowRewriteContext ctx) 
	throws WorkflowRewriteException {
		List<String> iterateColumns = getIterateColumns(workflow, demultiplexToIterate, ctx);
		
		WorkflowElement demultiplex = demultiplexToIterate.getSource();

		DemultiplexTable table = getDemultiplexTable(demultiplex, ctx);
		
		Map<List<String>, Collection<DemultiplexTableRow>> valuesToRows = getIterateValuesToRows(iterateColumns, table);
		// The map is empty only when the table has no rows, because every row adds itself to some
		// group; in that case there is nothing to distribute.
		if(valuesToRows.isEmpty()) {
        	String msg = "No barcode mappings set for " + demultiplexToIterate.getSource().getName();
        	throw new MultiPlexInWorkflowRewriteException(msg);
		}
		
		Map<List<String>, Collection<ChannelAndRows>> iterateValueToChannelsAndRows;
		List<Integer> distributeBarcodeIndices;
        // If any iterate column is auxiliary, each group is split into one channel per row, keyed
        // by the row's name value. Otherwise each group of iterate values gets exactly one
        // channel, and the split follows the barcode indices of the iterate columns.
        if(isIterateByAuxiliary(iterateColumns, table)) {
        	assertDistributeByNameWhenAuxiliary();
        	iterateValueToChannelsAndRows = getIterateValueToChannelsAndRowsWhenIterateByAuxiliary(iterateColumns, table, valuesToRows);
        	distributeBarcodeIndices = Collections.singletonList(DISTRIBUTE_BARCODE_INDEX_WHEN_AUX);
        } else {
        	iterateValueToChannelsAndRows = getIterateValueToChannelsAndRows(valuesToRows);
        	distributeBarcodeIndices = getAsDistributeBarcodeIndices(table, iterateColumns);
        }
        
        // Obtain output channels for distribute element.
        List<String> allChannelClassKeys = new ArrayList<String>();
        // Channel keys are collected in map order. Because every map built here is a
        // LinkedHashMap, that is the order in which iterate values first appear in the table.
        for(Collection<ChannelAndRows> channelsAndRows : iterateValueToChannelsAndRows.values()) {
            for (ChannelAndRows channelAndRows : channelsAndRows) {
                allChannelClassKeys.add(channelAndRows.getChannelClassKey());
            }
        }
        
        WorkflowModifier modifier = ctx.getModifier();
        
        AlgoParameters demultiplexSplitAlgoParameters = new AlgoParameters();
        MultiPlexDistributeParameters p = new MultiPlexDistributeParameters(demultiplexSplitAlgoParameters);
        p.setToDefault();
        p.channelClassKeys.putAll(allChannelClassKeys);
        p.distributeBarcodeIndices.putAll(distributeBarcodeIndices);
        
        // The splitter is a new element named after the demultiplex element with " Splitter"
        // appended. It carries every channel key and the barcode indices it splits on.
        WorkflowElement demultiplexSplitElement = modifier.beginElement()
        	.classKeyAndCommandId("workflow_multiplex_distribute")
        	.algoParameters(demultiplexSplitAlgoParameters)
        	.name(demultiplex.getName() + " Splitter")
        	.version(1.0)
        	.finishElement();
        
        // The splitter takes over the original connection's source and priority, so it receives
        // the grouped sequences the iterate element used to get.
        modifier.beginConnection()
        	.sameSourceAndPriorityAs(demultiplexToIterate)
        	.target(demultiplexSplitElement)
        	.targetChannelClassKey("sequences")
        	.targetType(MultiPlexDistributeAlgo.CHANNEL_OBJECTS_TYPE)
        	.finishConnection();
        
        WorkflowControlAugmenter controlAugmenter = ctx.getControlAugmenter();
        for(Map.Entry<List<String>, Collection<ChannelAndRows>> entry : iterateValueToChannelsAndRows.entrySet()) {
        
        	List<String> iterateValues = entry.getKey();
        	Collection<ChannelAndRows> channelClassKeys = entry.getValue();

        	List<String> allColumns = table.getColumns();
            for (ChannelAndRows channelAndRows : channelClassKeys) {
                Collection<DemultiplexTableRow> rows = channelAndRows.getRows();
                
                // Iterate info is built from this channel's rows only, so in the auxiliary case
                // each channel describes exactly one row.
                InjectedBeginControlInfo iterateInfo = createIterateInfo(demultiplex, iterateColumns, iterateValues, allColumns, table, rows);
            	
            	// Create links from the demultiplex element through the distribute element to what
            	// was originally consuming the result
            	String outputChannelClassKey = channelAndRows.getChannelClassKey();
            	WorkflowConnection splitterToIterate = modifier.beginConnection()
            		.source(demultiplexSplitElement)
            		.sourceChannelClassKey(outputChannelClassKey)
            		.sourceType(MultiPlexDistributeAlgo.CHANNEL_OBJECTS_TYPE)
            		.sameTargetAndPriorityAs(demultiplexToIterate)
            		.finishConnection();
            	
            	// Attaches the predetermined iterate units to the connection that now feeds this
            	// channel into the iterate element.
            	controlAugmenter.setBeginControlInfo(splitterToIterate, iterateInfo);
            }
        }
        
        // The original connection is removed only after all replacements are built, because the
        // builders above copy its source, target and priority.
        modifier.removeConnection(demultiplexToIterate);
	}

	/**
	 * Returns true as soon as one iterate column is auxiliary in the table; an empty column list
	 * gives false.
	 */
	private boolean isIterateByAuxiliary(List<String> iterateColumns, DemultiplexTable table) {
		for (String iterateColumn : iterateColumns) {
			if(table.isAuxiliary(iterateColumn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the iterate-value groups but splits each one into a channel per row, keyed by that
	 * row's value in the name column. For example, group [A] with rows named s1 and s2 gives two
	 * channels, s1 and s2, both listed under [A].
	 */
	private Map<List<String>, Collection<ChannelAndRows>> getIterateValueToChannelsAndRowsWhenIterateByAuxiliary(
			List<String> iterateColumns,
			DemultiplexTable table,
			Map<List<String>, Collection<DemultiplexTableRow>> valuesToRows) {
		Map<List<String>, Collection<ChannelAndRows>> result = new LinkedHashMap<List<String>, Collection<ChannelAndRows>>();
		
		assertDistributeByNameWhenAuxiliary();

		int distributeColumnIndex = table.getNameColumnIndex();
		
		for (Map.Entry<List<String>, Collection<DemultiplexTableRow>> entry : valuesToRows.entrySet()) {
			List<String> iterateValues = entry.getKey();
			Collection<ChannelAndRows> channelAndRows = new ArrayList<ChannelAndRows>();
			Collection<DemultiplexTableRow> rows = entry.getValue();
			for (DemultiplexTableRow row : rows) {
				String distributeColumnValue = row.getValue(distributeColumnIndex);
				// The channel key is derived from the name value alone, passed as a single-element
				// list.
				String outputChannelClassKey = MultiPlexDistributeAlgo.getOutputChannelClassKey(Collections.singletonList(distributeColumnValue));
				channelAndRows.add(new ChannelAndRows(outputChannelClassKey, Collections.singleton(row)));
			}
			result.put(iterateValues, channelAndRows);
		}
		
		return result;
	}

	private static void assertDistributeByNameWhenAuxiliary() {
		// no check is currently performed
	}

	/**
	 * Gives each group one channel, whose key MultiPlexDistributeAlgo derives from the group's
	 * full list of iterate values, and keeps all of the group's rows together.
	 */
	private Map<List<String>, Collection<ChannelAndRows>> getIterateValueToChannelsAndRows(Map<List<String>, Collection<DemultiplexTableRow>> valuesToRows) {
		Map<List<String>, Collection<ChannelAndRows>> result = new LinkedHashMap<List<String>, Collection<ChannelAndRows>>();
		for (Map.Entry<List<String>, Collection<DemultiplexTableRow>> entry : valuesToRows.entrySet()) {
			List<String> iterateValues = entry.getKey();
            String outputChannelClassKey = MultiPlexDistributeAlgo.getOutputChannelClassKey(iterateValues);
			Collection<DemultiplexTableRow> rows = entry.getValue();
			ChannelAndRows channelAndRows = new ChannelAndRows(outputChannelClassKey, rows);
			result.put(iterateValues, Collections.singleton(channelAndRows));
		}
		return result;
	}

	/**
	 * Combines the iterate columns of every iterate chain reachable from the connection. Chains
	 * may nest to different depths but must agree position by position on their common prefix, and
	 * the longest list is returned. For example, [sample] and [sample, lane] give [sample, lane],
	 * while [sample] and [lane] throw. With no chains the result is empty.
	 */
	private List<String> getIterateColumns(Workflow workflow, WorkflowConnection demultiplexToIterate, WorkflowRewriteContext ctx) 
	throws WorkflowRewriteException {
		Collection<IterateChain> iterateChains = getIterateChains(workflow, demultiplexToIterate, ctx);

		List<String> currentConsensus = Collections.emptyList();
		for (IterateChain iterateChain : iterateChains) {
			List<String> iterateColumns = IterateChainQueries.getIterateColumns(iterateChain);
			
			// Check that all branches have identical prefix if nested iterates
			int minSize = Math.min(currentConsensus.size(), iterateColumns.size());
			for(int i = 0; i < minSize; i++) {
				String lhsIterateColumn = currentConsensus.get(i);
				String rhsIterateColumn = iterateColumns.get(i);
				if(!lhsIterateColumn.equals(rhsIterateColumn)) {
					String msg = "It is not possible to have branching nested iterates under demultiplexing (iterating over " 
						+ lhsIterateColumn + " respectively " + rhsIterateColumn + ")";
					throw new MultiPlexInWorkflowRewriteException(msg);
				}
			}
			
			// Only a longer list replaces the consensus; since the prefixes already matched, the
			// longer list contains the shorter one.
			if(iterateColumns.size() > currentConsensus.size()) {
				currentConsensus = iterateColumns;
			}
		}

		return currentConsensus;
	}
	
	private Collection<IterateChain> getIterateChains(Workflow workflow, WorkflowConnection demultiplexToIterate, WorkflowRewriteContext ctx) {
		WorkflowRewriteHandler handler = ctx.getHandler();
		AlgoParametersAccessor algoParametersAccessor = handler.getAlgoParametersAccessor();
		try {
			return IterateExploder.getIterateChains(workflow, demultiplexToIterate, algoParametersAccessor);
		} catch (IterateExploderException e) {
			// The exploder failure is rethrown as this rewrite's own exception type, keeping the
			// original as the cause.
			throw new MultiPlexInWorkflowRewriteException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the demultiplex element's parameters and loads its tags through the application
	 * context. It then turns the tags into the row-and-column table that all grouping uses. Either
	 * load failure becomes a rewrite exception.
	 */
	private DemultiplexTable getDemultiplexTable(WorkflowElement demultiplex, WorkflowRewriteContext ctx) 
	throws MultiPlexInWorkflowRewriteException {
		WorkflowRewriteHandler handler = ctx.getHandler();
		AlgoParametersAccessor algoParametersAccessor = handler.getAlgoParametersAccessor();
		
		AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(demultiplex);
		MultiPlexByTagInterpreter p = new MultiPlexByTagInterpreter(algoParameters);
		
		MultiPlexTags multiPlexTags;
		try {
			multiPlexTags = MultiPlexTagsLoader.get(p, ctx.getApplicationContext());
		} 
		catch (MultiPlexTagsLoaderException e) {
			throw new MultiPlexInWorkflowRewriteException("Failed to read demultiplex tags", e);
		}
		
		try {
			return DemultiplexTableFactory.createTable(multiPlexTags);
		} catch (DemultiplexTableException e) {
			throw new MultiPlexInWorkflowRewriteException("Failed to load table", e);
		}
	}

	/**
	 * Groups table rows by their values in the iterate columns, taken in iterate-column order. Row
	 * order is kept within each group, and groups are kept in first-seen order. For example,
	 * sample values A, B, A on three rows give [A] with rows 1 and 3, then [B] with row 2. With no
	 * iterate columns, every row falls into one group keyed by the empty list.
	 */
	private Map<List<String>, Collection<DemultiplexTableRow>> getIterateValuesToRows(List<String> iterateColumns, DemultiplexTable table) {
		Map<List<String>, Collection<DemultiplexTableRow>> result = new LinkedHashMap<List<String>, Collection<DemultiplexTableRow>>();
		
		List<String> columns = table.getColumns();

		int[] columnIndices = new int[iterateColumns.size()];
		for(int j = 0; j < iterateColumns.size(); j++) {
			String iterateColumn = iterateColumns.get(j);
			int columnIndex = columns.indexOf(iterateColumn);
			// Column names are resolved before any row is read, so an unknown iterate column fails
			// early and the message lists the available columns.
			if(columnIndex < 0) {
				String msg = "Invalid iterate column " + iterateColumn + "; available columns are " + columns;
				throw new MultiPlexInWorkflowRewriteException(msg);
			}
			columnIndices[j] = columnIndex;
		}
		
		List<DemultiplexTableRow> rows = table.getRows();
		for (DemultiplexTableRow row : rows) {
			List<String> iterateValues = new ArrayList<String>(iterateColumns.size());
			for (int columnIndex : columnIndices) {
				String iterateValue = row.getValue(columnIndex);
				iterateValues.add(iterateValue);
			}
			
			// Lists compare by content, so rows with equal values in the iterate columns land in
			// the same group.
			Collection<DemultiplexTableRow> rowWithValues = result.get(iterateValues);
			if(rowWithValues == null) {
				rowWithValues = new ArrayList<DemultiplexTableRow>();
				result.put(iterateValues, rowWithValues);
			}
			rowWithValues.add(row);
		}

		return result;
	}

	/**
	 * Builds nested predetermined iterate unit definitions from the innermost column outward. The
	 * returned info therefore describes the outermost iterate, which wraps each deeper level
	 * through forNested. Every level shares the same upstream inputs, one per row.
	 */
	private InjectedBeginControlInfo createIterateInfo(WorkflowElement demultiplexElement, List<String> iterateColumns, 
    		List<String> iterateValues, List<String> allColumns,
    		DemultiplexTable table,
    		Collection<DemultiplexTableRow> rowsWithValues) {

		// group value produced by upstream tool
		List<DemultiplexUpstreamInput> producedInputs = new ArrayList<DemultiplexUpstreamInput>(rowsWithValues.size());
		for (DemultiplexTableRow row : rowsWithValues) {
			 producedInputs.add(new DemultiplexUpstreamInput(table, row));
		}
		
		PredeterminedIterateUnitDefinitionImpl forCurrentLevel = null;
		
		// Walking backwards lets each new level wrap the one built in the previous pass. For
		// example, columns [sample, lane] first build the lane level, then the sample level that
		// nests it.
		for(int i = iterateValues.size() - 1; i >= 0; i--) {
			String iterateColumn = iterateColumns.get(i);
			String iterateValue = iterateValues.get(i);
			
			PredeterminedIterateUnitDefinitionBuilderImpl builder = PredeterminedIterateUnitDefinitionImpl.begin();
			builder.groupValue(iterateColumn, iterateValue);
			
			// Find auxiliary groupings
			Map<String, String> auxColumnToValue = new HashMap<String, String>();
			Set<String> ambiguousAuxColumnNames = new HashSet<String>();
			// Every column other than this level's iterate column is checked. A value shared by
			// all rows becomes an auxiliary grouping, while differing values mark the column as
			// ambiguous. For example, rows with lanes 1 and 2 but a single run R make run=R
			// auxiliary and lane ambiguous. With no rows, a column falls into neither set.
			for(int j = 0; j < allColumns.size(); j++) {
				String column = allColumns.get(j);
				if(iterateColumn.equals(column)) {
					continue;
				}
				
				Set<String> distinctValues = new HashSet<String>();
				for (DemultiplexTableRow row : rowsWithValues) {
					String value = row.getValue(j);
					distinctValues.add(value);
				}
				
				if(distinctValues.size() == 1) {
					String value = distinctValues.iterator().next();
					auxColumnToValue.put(column, value);
				}
				else if(distinctValues.size() > 1) {
					ambiguousAuxColumnNames.add(column);
				}
			}
			AuxiliaryGroupings auxGroupings = AuxiliaryGroupingUtils.createAuxiliaryGroupings(auxColumnToValue, ambiguousAuxColumnNames);
			builder.auxiliaryGroupings(auxGroupings);
			
			if(forCurrentLevel != null) {
				builder.forNested(forCurrentLevel);
			}
			
			builder.upstreamElement(demultiplexElement);
			builder.upstreamProduces(producedInputs);
			
			forCurrentLevel = builder.finish();
		}

		return ConnectionBasedIterateUnitInfoImpl.using(forCurrentLevel);
	}
	
	/**
	 * Maps each iterate column, in order, to the index the distribute element splits on.
	 */
	private List<Integer> getAsDistributeBarcodeIndices(DemultiplexTable table, List<String> iterateColumns) {
		List<Integer> result = new ArrayList<Integer>(iterateColumns.size());
		for (String iterateColumn : iterateColumns) {
			int distributeBarcodeIndex = getAsDistributeBarcodeIndex(table, iterateColumn);
			result.add(distributeBarcodeIndex);
		}
		return result;
	}

	/**
	 * Returns -1 when the column is the name column; otherwise it returns the position of the
	 * barcode stored in that column. For example, with barcode columns at table positions 1 and 2,
	 * the column at position 2 gives barcode index 1. The name check comes first, so a column that
	 * is both yields -1. Any other column throws.
	 */
	private int getAsDistributeBarcodeIndex(DemultiplexTable table, String iterateColumn) {
		List<String> tableColumns = table.getColumns();
		
		int nameColumnIndex = table.getNameColumnIndex();
		String nameColumn = tableColumns.get(nameColumnIndex);
		if(iterateColumn.equals(nameColumn)) {
			return -1;
		}
		
		int barcodesCount = table.getBarcodesCount();
		for (int barcodeIndex = 0; barcodeIndex < barcodesCount; barcodeIndex++) {
			int barcodeColumnIndex = table.getBarcodeColumnIndex(barcodeIndex);
			String barcodeColumn = tableColumns.get(barcodeColumnIndex);
			if(iterateColumn.equals(barcodeColumn)) {
				return barcodeIndex;
			}
		}
		
		String msg = "Invalid iterate column " + iterateColumn + "; available are " + tableColumns;
		throw new MultiPlexInWorkflowRewriteException(msg);
	}

	/**
	 * Simple struct to pack channel and rows together.
	 */
	static private class ChannelAndRows {
		private final String channelClassKey;
		private final Collection<DemultiplexTableRow> rows;

		public ChannelAndRows(String channelClassKey, Collection<DemultiplexTableRow> rows){
			this.channelClassKey = channelClassKey;
			this.rows = rows;
		}

		public String getChannelClassKey() {
			return channelClassKey;
		}

		public Collection<DemultiplexTableRow> getRows() {
			return rows;
		}
	}
	/**
	 * Presents one table row as an input produced upstream by the demultiplex element, labelled by
	 * its name and barcodes.
	 */
	static private class DemultiplexUpstreamInput implements UpstreamProducedInput {
		private final DemultiplexTable table;
		private final DemultiplexTableRow row;

		public DemultiplexUpstreamInput(DemultiplexTable table, DemultiplexTableRow row) {
			this.table = table;
			this.row = row;
		}

		@Override
		public String getDisplayName() {
			// Barcodes are read in barcode-index order, so the label lists them in the same order
			// the table defines.
			int barcodesCount = table.getBarcodesCount();
			
			List<String> barcodes = new ArrayList<String>(barcodesCount);
			for(int barcodeIndex = 0; barcodeIndex < barcodesCount; barcodeIndex++) {
				int barcodeColumnIndex = table.getBarcodeColumnIndex(barcodeIndex);
				String barcode = row.getValue(barcodeColumnIndex);
				barcodes.add(barcode);
			}
			
			int nameColumnIndex = table.getNameColumnIndex();
			String name = row.getValue(nameColumnIndex);

			return getObjectDisplayName(barcodes, name);
		}

		@Override
		public String toString() {
			return getDisplayName();
		}
	}
	
    /**
     * Joins the barcodes with hyphens and appends them in parentheses unless the joined text
     * equals the name. For example, name s1 with barcodes AC and GT gives "s1 (AC-GT)", while name
     * AC-GT with those barcodes gives just "AC-GT".
     */
    static String getObjectDisplayName(List<String> barcodes, String name) {
		String nameByBarcodes = StringUtils.join(barcodes, "-");
		
		// don't display barcode at all unless it is informative
		if(nameByBarcodes.equals(name)) {
			return name;
		}
		
		return name + " (" + nameByBarcodes + ")";
	}
}

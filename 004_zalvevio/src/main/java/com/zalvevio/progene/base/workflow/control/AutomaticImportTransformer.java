/*
 * Rewrites a workflow bean in place so that each workflow input backed by an import command is
 * replaced by one or more generated import elements, one per group of its files. The grouping
 * depends on what the input's outgoing connections feed. A non-iterate target gives one group. An
 * iterate target gives one group per file, one group keyed by the source name, or metadata-driven
 * nested groups built from chains of nested iterate elements. Ranks are stored while the workflow
 * is still unchanged, then inputs are replaced. Their outgoing connections are copied onto each
 * import element's output handlers. The returned plan holds the new connections with their groups,
 * the files per replaced input, the original inputs and a split builder made before any change.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.algo.ImportAlgo;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.ImportTransformerException;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.api.clc.base.workflow.execution.AlgoLookup;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.importer.AutomaticImportHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowElementUniqueIdUtils;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.BaseWorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.plugins.workflow.WorkflowFactory;
import com.zalvevio.progene.base.workflow.control.NestedGrouping.GroupLevel;
import com.zalvevio.progene.base.workflow.control.NestedGrouping.JoinEntry;
import com.zalvevio.progene.base.workflow.control.iterateunit.AggregateKeyUnit;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterationUnit;
import com.zalvevio.progene.base.workflow.control.iterateunit.MetadataIterationUnit;
import com.zalvevio.progene.base.workflow.control.split.SplitBuilder;
import com.zalvevio.progene.base.workflow.metadata.MetadataException;
import com.zalvevio.progene.base.workflow.metadata.MetadataSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataSourceException;
import com.zalvevio.progene.base.workflow.metadata.MetadataSourceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only the handler and metadata loader; every map, list and chain is built per prepareImport
 * call, so one instance can prepare several workflows in turn.
 */
public class AutomaticImportTransformer
{
	/**
	 * Supplies import command ids, the algo lookup, stored parameters, and writes parameters and
	 * extra data into element beans.
	 */
	private final AutomaticImportHandler importHandler;
	/**
	 * Used lazily by each iteration level to load the metadata table of a metadata-driven iterate
	 * element for one channel.
	 */
	private final MetadataSourceLoader<? extends MetadataSource> metadataLoader;

	public AutomaticImportTransformer(AutomaticImportHandler importHandler,
			MetadataSourceLoader<? extends MetadataSource> metadataLoader)
	{
		this.importHandler = importHandler;
		this.metadataLoader = metadataLoader;
	}

	/**
	 * Uses a loader for plain MetadataSource with the loader's NULL_CONTEXT.
	 */
	public AutomaticImportTransformer(AutomaticImportHandler importHandler)
	{
		this(importHandler, new MetadataSourceLoader<>(MetadataSource.class, MetadataSourceLoader.NULL_CONTEXT));
	}


	/**
	 * Mutates the bean: its element, connection and input lists are replaced by edited copies, and
	 * rank parameters are added to existing elements. Throws on the first input that cannot be
	 * imported, after earlier edits to local copies but before the bean's lists are replaced.
	 */
	public AutomaticImportPlan prepareImport(WorkflowBean bean) throws ImportTransformerException
	{
		// Built before any mutation, so it sees the workflow exactly as passed in.
		SplitBuilder originalBuilder = new SplitBuilder(bean);

		List<WorkflowElementBean> originalInputs = new ArrayList<>(bean.getWorkflowInputs());
		// Replaced inputs are removed from this copy only, so the plan can still report every
		// original input.
		Collection<WorkflowElementBean> copiedInputs = new ArrayList<>(originalInputs); // originalInputs stays unchanged

		List<WorkflowElementBean> elements = new ArrayList<>(bean.getWorkflowElements());
		List<WorkflowConnectionBean> connections = new ArrayList<>(bean.getWorkflowConnections());

		Collection<Pair<WorkflowConnectionBean,InputGrouping>> newConnections = new ArrayList<>();
		Collection<Pair<WorkflowElementBean,List<ClcFileUrl>>> importInfo = new ArrayList<>();

		Map<String, String> importAlgos = new HashMap<>();

		// Collects import ids in a first pass so ranks are set before any input is removed.
		for (WorkflowElementBean input : copiedInputs) {
			String algoId = importHandler.getImportCommandId(input);
			if (algoId != null) {
				importAlgos.put(input.getId(), algoId);
			}
		}

		// set import rank if we have any import inputs
		if (importAlgos.size() > 0) {
			// Ranks are computed while every original input and connection is still in the bean;
			// the generated import elements later copy the replaced input's rank.
			applyRanks(bean);
		}


		// The explicit iterator is needed because matching inputs are removed from the collection
		// while it is being walked.
		for (Iterator<WorkflowElementBean> iterator = copiedInputs.iterator(); iterator.hasNext(); ) {
			WorkflowElementBean input = iterator.next();
			String algoId = importAlgos.get(input.getId());
			if (algoId != null) {
				// Adds generated elements and connections to the local lists and removes the
				// input's outgoing connections from the local connections list.
				importElement(bean, input, algoId, elements, connections, newConnections, importInfo);
				iterator.remove();
			}
		}

		// we always modify all 3
		bean.setWorkflowElements(elements);
		bean.setWorkflowConnections(connections);
		bean.setWorkflowInputs(copiedInputs);


		// newConnections pairs each copied connection with the grouping it serves; importInfo
		// pairs each replaced input with all of its files.
		return new AutomaticImportPlan(newConnections, importInfo, originalInputs, originalBuilder);
	}

	/**
	 * Stores a rank parameter under PARAMETER_KEY on every workflow input and on every other
	 * element for which ranks are supported, each computed against the same unchanged BaseWorkflow
	 * view.
	 */
	private void applyRanks(WorkflowBean bean)
	{
		AlgoParametersAccessor parameterAccessor = importHandler.getAlgoParametersAccessor();
		BaseWorkflow baseWorkflow = new BaseWorkflow(bean);
		for (BaseWorkflowElement baseElement : baseWorkflow.getWorkflowInputs()) {
			Parameter setRankParam = WorkflowInputElementRanks.createSetRankParameter(
					WorkflowInputElementRanks.getRank(baseElement, baseWorkflow, parameterAccessor));

			WorkflowElementBean workflowElement = baseElement.getWorkflowElementBean();
			importHandler.addParameter(workflowElement, WorkflowInputElementRanks.PARAMETER_KEY, setRankParam);
		}

		for (BaseWorkflowElement baseElement : baseWorkflow.getWorkflowElements()) {
			if (WorkflowInputElementRanks.isRankSupported(baseElement)) {
				Parameter setRankParam = WorkflowInputElementRanks.createSetRankParameter(
						WorkflowInputElementRanks.getRank(baseElement, baseWorkflow, parameterAccessor));

				WorkflowElementBean workflowElement = baseElement.getWorkflowElementBean();
				importHandler.addParameter(workflowElement, WorkflowInputElementRanks.PARAMETER_KEY, setRankParam);
			}
		}
	}

	/**
	 * Resolves the import algo, reads the input's files, splits them into groups, then builds one
	 * import element per group. Each element gets that group's subset of files, the input's rank
	 * and copies of the outgoing connections that belong to the group.
	 */
	private void importElement(WorkflowBean workflow, WorkflowElementBean input, String algoId,
			Collection<WorkflowElementBean> elements, Collection<WorkflowConnectionBean> connections,
			Collection<Pair<WorkflowConnectionBean,InputGrouping>> connectionsWithGrouping,
			Collection<Pair<WorkflowElementBean,List<ClcFileUrl>>> importInfo) throws ImportTransformerException
	{
		AlgoLookup algoLookup = importHandler.getAlgoLookup();

		Algo algo;
		try {
			algo = algoLookup.getAlgo(algoId);
		}
		catch (Exception e) {
			throw new ImportTransformerException("Failed to load algo for " + algoId, e);
		}
		// The files key and import parameters are only available on ImportAlgo, so any other
		// command id is rejected here.
		if (!(algo instanceof ImportAlgo)) {
			throw new ImportTransformerException("Import command must be an import algo, got " + algo.getName());
		}

		ImportAlgo importAlgo = (ImportAlgo) algo;

		List<ClcFileUrl> importFileUrls;
		try {
			importFileUrls = getImportFiles(input, importAlgo);
		}
		catch (Exception e) {
			// Covers both unreadable file parameters and URLs that fail to parse, which
			// getImportFiles raises as IllegalStateException.
			throw new ImportTransformerException("Failed to get import files for " + input.getName() + " at "
					+ algo.getName(), e);
		}

		// Insertion order is kept so import elements are created in the order groups were first
		// found; the connection map is only looked up, so its order does not matter.
		Map<InputGrouping, List<ClcFileUrl>> importsPerGroup = new LinkedHashMap<>();
		Map<InputGrouping, Collection<WorkflowElementChannel>> connectionsPerGroup = new HashMap<>();

		groupFiles(importFileUrls, workflow, input, importsPerGroup, connectionsPerGroup);

		// Removes the input's outgoing connections from the shared list; they come back only as
		// copies whose source is a generated import element.
		Collection<WorkflowConnectionBean> allOutgoingConnections = extractConnections(input, connections);
		// Computed once so every import element generated for this input gets the same rank.
		int rank = getRank(input, workflow);

		for (Map.Entry<InputGrouping, List<ClcFileUrl>> entry : importsPerGroup.entrySet()) {
			InputGrouping group = entry.getKey();

			StringBuilder elementName = new StringBuilder();
			// For an input named Reads with group label A the name is "Automatic import (Reads
			// A)"; a blank label gives "Automatic import (Reads)".
			elementName.append("Automatic import (").append(input.getName());

			String label = group.getLabel();
			if (StringUtils.isNotBlank(label)) {
				elementName.append(" ").append(label);
			}

			elementName.append(")");


			// The unique id is computed against elements, which grows at the end of each loop
			// pass, so each group's element gets a different id.
			WorkflowElementBean importElement = createImportElement(elements, algoId, elementName.toString());
			importElement.setVersion(algo.getVersion());

			List<ClcFileUrl> importFiles = entry.getValue();

			// Only this group's files remain in the files parameter; other parameters are copied
			// from the input.
			AlgoParameters importParams = buildParameters(input, importAlgo, importFiles);

			WorkflowInputElementRanks.setRank(importParams, rank);

			try {
				importHandler.setParameters(importElement, algo, importParams);
			}
			catch (Exception e) {
				String message = "Failed to transfer parameters for importing "
						+ importFiles + " to " + algo.getName() + " replacing " + input.getName();
				throw new ImportTransformerException(message, e);
			}

			List<WorkflowHandlerBean> outputHandlers = new ArrayList<>();
			// One handler per output channel, so each matching connection is duplicated once per
			// channel.
			for (OutputChannel oc : algo.getOutputChannels()) {
				outputHandlers.add(new WorkflowSerializer().createHandlerBean(
						WorkflowFactory.getInstance().createWorkflowHandler(oc)));
			}

			// Never null: groupFiles registers a grouping in both maps at the same time.
			Collection<WorkflowElementChannel> groupConnections = connectionsPerGroup.get(group);

			// A connection whose channel was grouped under this group is copied for each handler.
			// With two output channels, one matching connection yields two new connections, each
			// also recorded with its group for the plan.
			for (WorkflowConnectionBean connection : allOutgoingConnections) {
				if (groupConnections.contains(new WorkflowElementChannel(connection))) {
					for (WorkflowHandlerBean handler: outputHandlers) {
						WorkflowConnectionBean copy = new WorkflowConnectionBean(connection);
						copy.setSource(importElement);
						copy.setOutputChannelReference(handler);
						connections.add(copy);
						connectionsWithGrouping.add(Pair.of(copy, group));
					}
				}
			}

			elements.add(importElement);
		}

		// Records the full, ungrouped file list of the replaced input.
		importInfo.add(Pair.of(input, importFileUrls));
	}

	/**
	 * Reads the input's stored values under the algo's files key and parses each into a
	 * ClcFileUrl, keeping their order; a value that fails to parse aborts the whole call.
	 */
	private List<ClcFileUrl> getImportFiles(WorkflowElementBean inputElement, ImportAlgo importAlgo)
	{
		AlgoParameters params = getAlgoParameters(inputElement);

		List<ClcUrlBean> allUrls = params.getClcUrl(importAlgo.getFilesKey()).getValues();
		List<ClcFileUrl> importUrls = new ArrayList<>();
		for (ClcUrlBean urlBean : allUrls) {
			try {
				importUrls.add(ClcFileUrl.valueOf(urlBean.getUrl()));
			}
			catch (InvalidClcUrlException e) {
				throw new IllegalStateException(e);
			}
		}
		return importUrls;
	}

	/**
	 * Builds the view from the bean's current lists, which still hold the original inputs because
	 * prepareImport replaces them only at its end.
	 */
	private int getRank(WorkflowElementBean input, WorkflowBean workflow)
	{
		BaseWorkflowElement importWorkflowElement = new BaseWorkflowElement(input);
		BaseWorkflow baseWorkflow = new BaseWorkflow(workflow);
		AlgoParametersAccessor accessor = importHandler.getAlgoParametersAccessor();

		return WorkflowInputElementRanks.getRank(importWorkflowElement, baseWorkflow, accessor);
	}

	/**
	 * For each connection leaving the input, computes the groups its target needs and merges them.
	 * The bean's connection list is read, which is unchanged until prepareImport finishes. One
	 * grouping may be produced by several connections, as long as its files match as sets: [a,b]
	 * then [b,a] is accepted, [a,b] then [a] throws.
	 */
	private void groupFiles(List<ClcFileUrl> importFileUrls, WorkflowBean workflow, WorkflowElementBean inputElement,
			Map<InputGrouping, List<ClcFileUrl>> outputGroups,
			Map<InputGrouping, Collection<WorkflowElementChannel>> connectionsPerGroup)
			throws ImportTransformerException
	{
		Collection<WorkflowConnectionBean> allConnections = workflow.getWorkflowConnections();

		for (WorkflowConnectionBean connection : allConnections) {
			if (inputElement.equals(connection.getSource())) {
				Collection<GroupedFiles> units = iterationUnits(importFileUrls, connection, allConnections);
				for (GroupedFiles groupUnit : units) {
					InputGrouping grouping = groupUnit.getGrouping();
					List<ClcFileUrl> files = groupUnit.getFiles();
					List<ClcFileUrl> existingValue = outputGroups.get(grouping);
					if (existingValue == null) {
						// nothing to compare to
					}
					else if (!existingValue.containsAll(files) || !files.containsAll(existingValue)) {
						// files of the same grouping must match up exactly
						String message = "Ambiguous grouping of objects for " + grouping + ": " + existingValue
								+ " and then " + files;
						throw new ImportTransformerException(message);
					}

					outputGroups.put(grouping, files);

					Collection<WorkflowElementChannel> connections = connectionsPerGroup.get(grouping);
					if (connections == null) {
						connections = new ArrayList<>();
						connectionsPerGroup.put(grouping, connections);
					}
					// The same grouping can collect several connection channels, one per
					// connection that produced it.
					connections.add(new WorkflowElementChannel(connection));
				}
			}
		}
	}

	/**
	 * Any target that is not an iterate gets all files as one unit; an iterate target is split
	 * according to its configured units mode.
	 */
	private Collection<GroupedFiles> iterationUnits(List<ClcFileUrl> importFileUrls, WorkflowConnectionBean connection,
			Collection<WorkflowConnectionBean> allConnections) throws ImportTransformerException
	{
		WorkflowElementBean targetElement = connection.getTarget();

		if (!WorkflowBaseTool.isIterateAction(targetElement.getClassKey())) {
			// always handle as one group if non-iterate
			return Collections.singleton(
					new GroupedFiles(SingleUnitMarker.INSTANCE, importFileUrls));
		}
		else {
			IterateParameters params = getIterateParameters(targetElement);

			IterateUnitsMode iterateUnitsMode = params.iterateUnitsMode.get();
			switch (iterateUnitsMode) {
				case SIMPLE: {
					return singleUnits(importFileUrls);
				}
				case PER_INPUT_ELEMENT: {
					return sourceNameUnits(importFileUrls, connection);
				}
				case METADATA: {
					return metadataUnits(importFileUrls, connection, allConnections, params);
				}
				default: {
					throw new IllegalArgumentException("Unexpected iterate units mode: " + iterateUnitsMode);
				}
			}
		}
	}

	/**
	 * One group per file, keyed by its position: files [a,b,c] give three groups with indices 0, 1
	 * and 2.
	 */
	private Collection<GroupedFiles> singleUnits(List<ClcFileUrl> importFileUrls)
	{
		Collection<GroupedFiles> allUnits = new ArrayList<>();
		for (int i = 0; i < importFileUrls.size(); i++) {
			ClcFileUrl importFile = importFileUrls.get(i);

			InputGrouping units = new SingleRoundGrouping(i, importFile);
			allUnits.add(new GroupedFiles(units, Collections.singletonList(importFile)));
		}
		return allUnits;
	}

	/**
	 * All files form one group, keyed only by the name of the connection's source element, with no
	 * join rows and no extra properties.
	 */
	private Collection<GroupedFiles> sourceNameUnits(List<ClcFileUrl> importFileUrls, WorkflowConnectionBean connection)
	{
		String sourceName = connection.getSource().getName();
		AggregateKeyUnit aggregateKeyUnit = new
				AggregateKeyUnit(sourceName);
		GroupLevel groupLevel = new GroupLevel(aggregateKeyUnit,
				Collections.<JoinEntry>emptyList(), Collections.<String, String>emptyMap());
		InputGrouping units = new NestedGrouping(Collections.singletonList(groupLevel), null);
		return Collections.singleton(new GroupedFiles(units, importFileUrls));
	}

	/**
	 * Finds every chain of nested iterate elements starting at the connection's target, adds one
	 * row per file for each chain at that chain's depth, and lets the builder merge the rows into
	 * groups.
	 */
	private Collection<GroupedFiles> metadataUnits(List<ClcFileUrl> importFileUrls, WorkflowConnectionBean connection,
			Collection<WorkflowConnectionBean> allConnections, IterateParameters params) throws ImportTransformerException
	{
		WorkflowElementChannel connectionElementChannel = new WorkflowElementChannel(connection);
		NestedGroupBuilder groupBuilder = new NestedGroupBuilder(connectionElementChannel);

		Collection<IterationChain> chains = buildIterationChains(connection, allConnections);

		for (IterationChain chain : chains) {
			groupBuilder.beginDepth(chain.size());
			addMetadataRows(importFileUrls, chain, groupBuilder);
			groupBuilder.finish();
		}

		return groupBuilder.buildGroups();
	}

	/**
	 * For each file, builds one GroupLevel per chain level, outermost first. Each level holds the
	 * file's value in that level's grouping column, tandem join entries and the remaining metadata
	 * values. Every level in the chain must be metadata-driven.
	 */
	private void addMetadataRows(List<ClcFileUrl> importFileUrls, IterationChain chain,
			NestedGroupBuilder groupBuilder) throws ImportTransformerException
	{
		for (ClcFileUrl importFileUrl : importFileUrls) {
			List<GroupLevel> levels = new ArrayList<>(chain.size());
			for (IterationLevel level : chain) {
				if (!level.isMetadataMode()) {
					String error = "Nested iterations starting with metadata must by metadata-driven on all levels; "
							+ level.getElementName() + " is not";
					throw new ImportTransformerException(error);
				}

				IterationUnit metadataSelectorUnit = level.metadataUnit(importFileUrl);
				List<JoinEntry> metadataRows = level.metadataRows(importFileUrl);
				Map<String, String> additionalProperties = level.metadataAuxiliary(importFileUrl);

				levels.add(new GroupLevel(metadataSelectorUnit, metadataRows, additionalProperties));
			}

			groupBuilder.groupLabels(levels, importFileUrl);
		}
	}

	/**
	 * Walks depth-first from the connection's target and returns each path of nested iterates that
	 * ends at a level feeding a non-iterate element. The input channel index comes from the tandem
	 * class key; -1 means no tandem and is read as channel 0. For I1 feeding I2 and Action2, where
	 * I2 feeds Action1, the result is [I1, I2] and [I1]. A target with no outgoing connections
	 * gives no chains.
	 */
	private Collection<IterationChain> buildIterationChains(WorkflowConnectionBean connection,
			Collection<WorkflowConnectionBean> allConnections)
	{
		WorkflowElementBean targetElement = connection.getTarget();

		int inputChannel = TandemChannels.getInputChannelIndexByClassKey(
				connection.getInputChannelReference().getId());
		if (inputChannel == -1) {
			inputChannel = 0; // non-tandem iterate
		}

		IterationLevel currentLevel = new IterationLevel(targetElement, inputChannel);

		Collection<IterationChain> result = new ArrayList<>();

		boolean anyNonIterateActions = false;

		for (WorkflowConnectionBean otherConnection : allConnections) {
			if (targetElement.equals(otherConnection.getSource())) {
				WorkflowElementBean targetIterate = otherConnection.getTarget();
				// Non-iterate consumers do not extend a chain; they only mark that a chain may end
				// at this level.
				if (!WorkflowBaseTool.isIterateAction(targetIterate.getClassKey())) {
					anyNonIterateActions = true;
					continue;
				}

				int nestedOutputChannel = TandemChannels.getOutputChannelIndexByClassKey(
						otherConnection.getOutputChannelReference().getId());
				if (nestedOutputChannel == -1) {
					nestedOutputChannel = 0;
				}

				// A nested iterate is followed only when it hangs off the same channel index the
				// input arrived on; with input on tandem channel 2 (index 1), only connections
				// from output index 1 are followed.
				if (inputChannel != nestedOutputChannel) {
					continue;
				}


				for (IterationChain nestedChain : buildIterationChains(otherConnection, allConnections)) {
					IterationLevel firstNestedLevel = nestedChain.first();

					// When both levels are metadata tandems, their channel index and primary
					// channel index must both be equal.
					if (currentLevel.isTandemMetadata() && firstNestedLevel.isTandemMetadata()) {
						// nested metadata tandems must use the same channel and primary channel on all levels

						int channelIndex = currentLevel.getChannelIndex();
						int alternateIndex = firstNestedLevel.getChannelIndex();
						ControlWorkflowAsserts.assertConnectionBasedNestedMustBeSameChannel();
						if (channelIndex != alternateIndex) {
							String messagePart = "Nested tandem iterations must be connected to same input/output"
									+ " on all levels when using imports: got " + channelIndex
									+ " on " + currentLevel.getElementName()
									+ " vs " + alternateIndex + " on " + firstNestedLevel.getElementName();
							throw new ImportTransformerException(messagePart);
						}

						int primaryChannelIndex = currentLevel.getPrimaryIndex();
						int alternatePrimaryChannelIndex = firstNestedLevel.getPrimaryIndex();
						ControlWorkflowAsserts.assertConnectionBasedNestedSwitchOfPrimaryNotAllowed();
						if (primaryChannelIndex != alternatePrimaryChannelIndex) {
							String messagePart = "Nested tandem iterations must have same primary channel on all levels:"
									+ " got " + primaryChannelIndex
									+ " on " + currentLevel.getElementName()
									+ " vs " + alternatePrimaryChannelIndex + " on " + firstNestedLevel.getElementName();

							throw new ImportTransformerException(messagePart);
						}
					}

					// Mixing tandem and non-tandem levels in one chain is rejected whether or not
					// metadata mode is used.
					if (currentLevel.isTandem() != firstNestedLevel.isTandem()) {
						ControlWorkflowAsserts.assertConnectionBasedNestedTandemAndNonTandemDisallowed();
						String messagePart = "It is not valid to have nested iterations with tandems and non-tandems, got "
								+ currentLevel.getElementName() + " vs " + firstNestedLevel.getElementName();
						throw new ImportTransformerException(messagePart);
					}

					// Builds a new list with this level in front; the nested chain itself is left
					// as it was.
					result.add(nestedChain.prepend(currentLevel, nestedChain));
				}
			}
		}

		if (anyNonIterateActions) {
			result.add(new IterationChain(currentLevel));
		}

		return result;
	}

	/**
	 * Ordered iteration levels, outermost first; the class offers no method that changes its list,
	 * and prepend returns a new chain.
	 */
	private class IterationChain implements Iterable<IterationLevel>
	{
		private final List<IterationLevel> levels;

		public IterationChain(List<IterationLevel> levels) {
			this.levels = levels;
		}

		/**
		 * Wraps the level in an immutable single-element list.
		 */
		public IterationChain(IterationLevel singleLevel) {
			this(Collections.singletonList(singleLevel));
		}

		public IterationLevel first() {
			return levels.get(0);
		}

		public List<IterationLevel> getLevels() {
			return levels;
		}

		public IterationChain prepend(IterationLevel level, IterationChain tail) {
			List<IterationLevel> tailLevels = tail.getLevels();
			List<IterationLevel> newList = new ArrayList<>(1 + tailLevels.size());

			newList.add(level);
			newList.addAll(tailLevels);
			return new IterationChain(newList);
		}

		@Override
		public Iterator<IterationLevel> iterator() {
			return levels.iterator();
		}

		public int size() {
			return levels.size();
		}

		@Override
		public String toString() {
			// Levels joined by arrows, e.g. "Iterate A -> Iterate B (channel 2)".
			return StringUtils.join(levels, " -> ");
		}
	}

	/**
	 * One iterate element entered through a given channel index. Its parameters, metadata source
	 * and grouping column are loaded on first use and cached, so each is read at most once per
	 * level object.
	 */
	private class IterationLevel
	{
		private final WorkflowElementBean element;
		private final int channelIndex;

		private IterateParameters parameters;
		private MetadataSource metadataSource;
		private String groupingColumn;

		public IterationLevel(WorkflowElementBean element, int channelIndex) {
			this.element = element;
			this.channelIndex = channelIndex;
		}

		public int getChannelIndex() {
			return channelIndex;
		}

		public String getElementName() {
			return element.getName();
		}

		/**
		 * The file's value in this level's grouping column, paired with that column's name.
		 */
		public IterationUnit metadataUnit(ClcFileUrl file) throws ImportTransformerException
		{
			String metadataColumnName = groupingColumnValue();
			return columnUnit(file, metadataColumnName);
		}

		public int getPrimaryIndex() {
			return parameters().metadataPrimaryIndex.get();
		}

		public boolean isMetadataMode() {
			return (IterateUnitsMode.METADATA == parameters().iterateUnitsMode.get());
		}

		public boolean isTandem() {
			return IterateChannelMode.TANDEM == parameters().getChannelMode();
		}

		public boolean isTandemMetadata() {
			return isMetadataMode() && isTandem();
		}

		/**
		 * Only a tandem level on its primary channel gets join entries: one per other grouping
		 * column index, pairing that index with the file's value in the column. With columns [S1,
		 * S2, S3] and channel 0 as primary, the entries are (1, S2 value) and (2, S3 value).
		 */
		public List<JoinEntry> metadataRows(ClcFileUrl file) throws ImportTransformerException
		{
			if (!isTandem()) {
				return Collections.emptyList();
			}

			int primaryIndex = getPrimaryIndex();

			if (channelIndex != primaryIndex) {
				return Collections.emptyList();
			}

			{
				List<String> metadataColumns = parameters().metadataTableColumns.getAll();

				List<JoinEntry> result = new ArrayList<>(metadataColumns.size() - 1);

				for (int i = 0; i < metadataColumns.size(); i++) {
					if (i == channelIndex) {
						continue; // don't join with oneself
					}

					String columnName = metadataColumns.get(i);
					MetadataIterationUnit group = columnUnit(file, columnName);
					result.add(new JoinEntry(i, group));
				}

				return result;
			}

		}

		/**
		 * Collects every metadata table column except grouping columns, mapped to the file's
		 * value, in table order. A primary channel excludes all grouping columns, other channels
		 * only their own. With table columns [Sample, Group, Date] and grouping [Sample, Group],
		 * primary channel 0 keeps Date and channel 1 keeps Sample and Date. Nothing is excluded
		 * when the assertion check returns false.
		 */
		public Map<String, String> metadataAuxiliary(ClcFileUrl file) throws ImportTransformerException
		{
			Collection<String> excluded;

			int primaryIndex = getPrimaryIndex();

			if (channelIndex == primaryIndex) {
				excluded = groupingColumns();
			}
			else {
				excluded = Collections.singleton(groupingColumnValue());
			}

			List<String> columnNames = metadataColumns();

			Map<String, String> result = new LinkedHashMap<>();

			for (String columnName : columnNames) {
				if (!ControlWorkflowAsserts.assertDontIncludeGroupingColumnsAmongAuxiliary()
						|| !excluded.contains(columnName)) {
					result.put(columnName, metadataValue(file, columnName));
				}
			}

			return result;
		}

		@Override
		public String toString() {
			// Channel index 1 prints as "(channel 2)"; index 0 prints the bare element name.
			if (channelIndex != 0) {
				// 1-based channel number
				return element.getName() + " (channel " + (channelIndex + 1) + ")";
			}
			else {
				return element.getName();
			}
		}

		private MetadataIterationUnit columnUnit(ClcFileUrl file, String metadataColumnName)
		{
			String metadataValue = metadataValue(file, metadataColumnName);
			return new MetadataIterationUnit(metadataColumnName,
					metadataValue);
		}

		/**
		 * Looks up the value by the file's name and the column name in this level's metadata
		 * source.
		 */
		private String metadataValue(ClcFileUrl importFile, String columnName) throws ImportTransformerException
		{
			MetadataSource metadataReader = metadataReader();

			String fileName = fileName(importFile);

			try {
				return metadataReader.getValueByName(fileName, columnName);
			}
			catch (MetadataException e) {
				throw new ImportTransformerException("Failed to get metadata value for " + fileName
						+ " for column " + columnName, e);
			}
		}

		private List<String> metadataColumns()
		{
			{
				MetadataSource metadataReader = metadataReader();
				try {
					return metadataReader.getColumns();
				}
				catch (MetadataException e) {
					throw new ImportTransformerException("Failed to get available metadata columns", e);
				}
			}

		}

		/**
		 * Cached after the first read; the stored parameters of the element are read only once.
		 */
		private IterateParameters parameters()
		{
			if (parameters == null) {
				parameters = getIterateParameters(element);
			}
			return parameters;
		}

		/**
		 * Loaded once per level for this element's name, parameters and channel; a loading failure
		 * keeps the loader's message.
		 */
		private MetadataSource metadataReader() throws ImportTransformerException {
			try {
				if (metadataSource == null) {
					String algoName = element.getName();
					IterateParameters params = parameters();

					metadataSource = metadataLoader.loadSource(algoName, params, channelIndex);
				}
				return this.metadataSource;
			}
			catch (MetadataSourceException e) {
				throw new ImportTransformerException(e.getMessage(), e);
			}
		}

		/**
		 * The configured metadata column list, one entry per channel, indexed by channel index.
		 */
		private List<String> groupingColumns() {
			List<String> metadataColumns = parameters().metadataTableColumns.getAll();

			return metadataColumns;
		}

		/**
		 * Picks the entry at this level's channel index; channel index 2 with only two columns
		 * configured fails with "Expected at least 3 metadata columns".
		 */
		private String groupingColumnValue() throws ImportTransformerException {
			if (groupingColumn == null) {
				List<String> metadataColumns = groupingColumns();

				if (channelIndex >= metadataColumns.size()) {
					String elementName = element.getName();
					throw new ImportTransformerException("Expected at least " + (channelIndex + 1) + " "
							+ "metadata columns" + " at " + elementName + ", got " + metadataColumns.size());
				}

				groupingColumn = metadataColumns.get(channelIndex);
			}
			return groupingColumn;
		}
	}

	/**
	 * Wraps the element's stored parameters so the iterate settings can be read.
	 */
	private IterateParameters getIterateParameters(WorkflowElementBean targetElement)
	{
		BaseWorkflowElement baseTarget = new BaseWorkflowElement(targetElement);
		AlgoParameters algoParams = importHandler.getAlgoParametersAccessor().getAlgoParameters(baseTarget);
		return new IterateParameters(algoParams);
	}

	/**
	 * Collects first and removes afterwards, so the collection is not changed while it is being
	 * iterated; the passed collection loses these connections.
	 */
	private Collection<WorkflowConnectionBean> extractConnections(WorkflowElementBean inputElement,
			Collection<WorkflowConnectionBean> connections)
	{
		Collection<WorkflowConnectionBean> result = new ArrayList<>();
		for (WorkflowConnectionBean connection : connections) {
			if (inputElement.equals(connection.getSource())) {
				result.add(connection);
			}
		}

		connections.removeAll(result);
		return result;
	}

	private String fileName(ClcFileUrl importFile)
	{
		return importFile.getName();
	}

	/**
	 * The new element is marked as an input and completed by the handler, but it is not added to
	 * allElements here.
	 */
	private WorkflowElementBean createImportElement(Collection<WorkflowElementBean> allElements, String algoId,
			String name)
	{
		WorkflowElementBean result = new WorkflowElementBean();
		result.setCommandId(algoId);
		result.setId(WorkflowElementUniqueIdUtils.getUniqueId(algoId, allElements));
		result.setName(name);
		ControlWorkflowAsserts.assertImportMarkedAsInput();
		result.setInput(true);

		importHandler.populateAdditional(result);

		return result;
	}

	/**
	 * Copies the input's parameters whose keys the import algo knows, skipping input-parameter
	 * keys. It then narrows the files parameter to URLs in this group, keeping their original
	 * order and beans. With stored files [a,b,c] and group [c,a], the result lists a then c.
	 */
	private AlgoParameters buildParameters(WorkflowElementBean originalInput, ImportAlgo importAlgo,
			List<ClcFileUrl> importFileUrls)
	{
		AlgoParameters originalParams = getAlgoParameters(originalInput);

		Map<String, Parameter<?>> newParams = new HashMap<>();



		Map<String, Parameter<?>> original = originalParams.asMap();

		Set<String> keyNames = getKeyNames(importAlgo);

		String filesKey = importAlgo.getFilesKey();

		// Without the files key among the known keys, there would be no parameter to narrow to the
		// group's files.
		if (!keyNames.contains(filesKey)) {
			throw new ImportTransformerException("Files-key " + filesKey + " is not among the known keys ("
					+ keyNames + ")");
		}

		for (Map.Entry<String, Parameter<?>> entry : original.entrySet()) {
			String key = entry.getKey();
			if (WorkflowBaseTool.isInputParameterKey(key)) {
				continue;
			}

			if (keyNames.contains(key)) {
				newParams.put(key, entry.getValue());
			}
		}

		@SuppressWarnings("unchecked")
		Parameter<ClcUrlBean> filesParam = (Parameter<ClcUrlBean>) newParams.get(filesKey);
		List<ClcUrlBean> urls = filesParam.getValues();
		List<ClcUrlBean> newUrls = new ArrayList<>();
		for (ClcUrlBean urlBean : urls) {
			try {
				ClcFileUrl url = ClcFileUrl.valueOf(urlBean.getUrl());
				if (importFileUrls.contains(url)) {
					newUrls.add(urlBean);
				}
			} catch (InvalidClcUrlException e) {
				throw new IllegalStateException(e);
			}
		}

		Parameter<ClcUrlBean> newFilesParam = withUrls(filesParam, newUrls);

		newParams.put(filesKey, newFilesParam);

		AlgoParameters params = new AlgoParameters();
		params.restoreFromMap(newParams);
		return params;
	}

	/**
	 * Collects the unique keys of all of the algo's interpreters in encounter order; empty
	 * parameters are enough because only the keys are read.
	 */
	private Set<String> getKeyNames(ImportAlgo importAlgo)
	{
		Set<String> keyNames = new LinkedHashSet<>();
		AlgoParameters algoParameters = new AlgoParameters(); // we only need keys here
		for (AlgoParametersInterpreter interpreter : ((Algo) importAlgo).getInterpreters(algoParameters)) {
			for (Key key : interpreter.getKeyObjects()) {
					keyNames.add(key.getUniqueKey());
			}
		}
		return keyNames;
	}

	private AlgoParameters getAlgoParameters(WorkflowElementBean originalInput)
	{
		BaseWorkflowElement baseInput = new BaseWorkflowElement(originalInput);
		AlgoParameters oldParams = importHandler.getAlgoParametersAccessor().getAlgoParameters(baseInput);
		return oldParams;
	}



	/**
	 * Creates a new parameter with the original option, descriptions, value definition and
	 * mandatory flag, holding only the given URLs.
	 */
	private Parameter<ClcUrlBean> withUrls(Parameter<ClcUrlBean> original, List<ClcUrlBean> newUrls) {
		return ParameterFactoryManager.getParameterFactory().createClcUrlParameter(
				original.getOption(), original.getShortDescription(), original.getLongDescription(),
				original.getValueDefinition(), original.isMandatory(), newUrls);
	}
}

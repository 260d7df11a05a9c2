/*
 * Replaces references to cloud objects in a workflow with importer elements that read those
 * objects, so that downstream elements get imported data. rewrite first gathers, from every
 * workflow input and every URL-valued algorithm parameter, the runs of consecutive cloud object
 * URLs. It then builds an ImportElementsProvider that decides which runs share importers. Each
 * affected input is split into new plain inputs and importers, and each affected parameter is fed
 * by connections from such elements instead of literal values. Per-object metadata from an
 * "externally_set_metadata" element is carried over to the new inputs and recorded per importer,
 * and CloudObjectRewriteResultImpl exposes it afterwards.
 */
package com.zalvevio.progene.base.workflow.cloudobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.ParameterValueDefinition;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.base.util.clcurl.ClcCloudObjectUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrl;
import com.zalvevio.api.base.util.clcurl.ClcUrlFactory;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.algorithm.parameter.ClcFormatImportParameters;
import com.zalvevio.api.clc.base.algorithm.parameter.ImportParameters;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.cloudobject.CloudObjectRewriteContributor;
import com.zalvevio.api.clc.base.workflow.cloudobject.CloudObjectRewriteException;
import com.zalvevio.api.clc.base.workflow.cloudobject.CloudObjectRewriteResult;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputElementRanks;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingFacade;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowModifier;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteContext;
import com.zalvevio.api.clc.base.workflow.rewrite.WorkflowRewriteHandler;
import com.zalvevio.api.clc.workflows.InputWorkflowElementInterpreter;
import com.zalvevio.progene.base.algo.importers.ClcFormatImportAlgo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudObjectRewriteContributorImpl implements CloudObjectRewriteContributor {
	/**
	 * Handed out by getAdditionalRewriteResult; it reads the importer list and metadata map below
	 * directly, so it reflects whatever rewrite has added so far.
	 */
	private final CloudObjectRewriteResultImpl rewriteResult = new CloudObjectRewriteResultImpl();
	/**
	 * Every importer created by insertClcImporter, in creation order, including ones later reused
	 * by several inputs.
	 */
	private final Collection<WorkflowElement> introducedImporters = new ArrayList<>();
	/**
	 * Keyed by importer unique id; each list has one slot per URL the importer imports, holding
	 * that object's metadata columns. Entries exist only for importers that received metadata from
	 * an input element.
	 */
	private final Map<String, List<Collection<MetadataColumnAndValue>>> importerUniqueIdToPerInputColumnAndValues = new HashMap<>();
	/**
	 * Created lazily on the first metadata copy, so a null value at the end of rewrite means the
	 * metadata mapping is left untouched. Nothing here clears these fields, so one instance
	 * accumulates state across rewrite calls.
	 */
	private InputObjectMetadataMappingBuilder newInputObjectMetadataMappingBuilder;

	@Override
	public void rewrite(Workflow workflow, WorkflowRewriteContext ctx) throws CloudObjectRewriteException {
		// The combinations are needed up front because the provider must know every cloud URL in
		// use before creating any importer.
		Collection<List<ClcCloudObjectUrl>> cloudUrlCombinations = getCloudUrlCombinations(workflow, ctx);
		if (cloudUrlCombinations.isEmpty()) {
			return;
		}

		// Inputs are rewritten before parameters. Both share one provider, so an identical cloud
		// run in an input and in a parameter gets a single importer.
		ImportElementsProvider importElementsProvider = new ImportElementsProvider(cloudUrlCombinations, ctx);
		Collection<? extends WorkflowElement> inputs = workflow.getWorkflowInputs();
		for (WorkflowElement inputElement: inputs) {
			rewriteForWorkflowInput(workflow, inputElement, importElementsProvider, ctx);
		}

		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
		for (WorkflowElement element: elements) {
			rewriteForParametersOnElement(element, importElementsProvider, ctx);
		}

		// Must run last, after every input has had its metadata copied into the shared builder.
		updateInputObjectMetadataIfModified(workflow, ctx);
	}

	/**
	 * Returns the cloud runs in discovery order, inputs first and then parameters of every
	 * element. Duplicates are kept here; the provider removes them.
	 */
	private Collection<List<ClcCloudObjectUrl>> getCloudUrlCombinations(Workflow workflow, WorkflowRewriteContext ctx) {
		Collection<List<ClcCloudObjectUrl>> result = new ArrayList<>();
		Collection<? extends WorkflowElement> inputs = workflow.getWorkflowInputs();
		for (WorkflowElement inputElement: inputs) {
			Collection<? extends BunchOfInputs> nonCloudAndCloud = getNonCloudAndCloudForInput(inputElement, ctx);
			addCloudUrlCombinations(result, nonCloudAndCloud);
		}

		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
		for (WorkflowElement element: elements) {
			WorkflowRewriteHandler handler = ctx.getHandler();
			AlgoParametersAccessor algoParametersAccessor = handler.getAlgoParametersAccessor();
			AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(element);
			Map<String, Parameter<?>> map = algoParameters.asMap();
			for (Map.Entry<String, Parameter<?>> entry: map.entrySet()) {
				String uniqueKey = entry.getKey();
				Parameter<?> parameter = entry.getValue();
				Collection<? extends BunchOfInputs> nonCloudAndCloud = getNonCloudAndCloudForParameter(uniqueKey, parameter);
				addCloudUrlCombinations(result, nonCloudAndCloud);
			}
		}
		return result;
	}

	/**
	 * Appends only the cloud runs; non-cloud runs play no part in importer sharing.
	 */
	private void addCloudUrlCombinations(Collection<List<ClcCloudObjectUrl>> result, Collection<? extends BunchOfInputs> nonCloudAndCloud) {
		for (BunchOfInputs bunchOfInputs: nonCloudAndCloud) {
			if (bunchOfInputs instanceof CloudInputs) {
				result.add(((CloudInputs)bunchOfInputs).getCloudObjects());
			}
		}
	}

	/**
	 * Does nothing for an input with no cloud URL. Otherwise it replaces the input with one
	 * element per run, numbered by run index: a new input holding the non-cloud URLs, or one or
	 * more importers for the cloud URLs. Each new element is connected to every target the
	 * original input fed, and the original is then removed. For example, an input with [a, c1, c2,
	 * b] becomes "X-replaced-0" holding a, importers for c1 and c2, and "X-replaced-2" holding b.
	 */
	private void rewriteForWorkflowInput(Workflow workflow, WorkflowElement inputElement, ImportElementsProvider importElementsProvider, WorkflowRewriteContext ctx) throws CloudObjectRewriteException {
		List<? extends BunchOfInputs> nonCloudAndCloud = getNonCloudAndCloudForInput(inputElement, ctx);
		if (!isAnyCloud(nonCloudAndCloud)) {
			return;
		}
		// Runs before any change for this input, so an unsupported workflow throws before this
		// input is touched. Inputs already rewritten earlier in rewrite stay changed.
		checkCloudObjectRewriteSupported(workflow, inputElement, ctx);
		AlgoParametersAccessor algoParametersAccessor = ctx.getHandler().getAlgoParametersAccessor();
		// The original rank is given to every replacement element so their relative ordering among
		// workflow inputs is preserved.
		int rank = WorkflowInputElementRanks.getRank(inputElement, workflow, algoParametersAccessor);

		WorkflowModifier modifier = ctx.getModifier();
		Collection<? extends WorkflowConnection> workflowConnections = workflow.getWorkflowConnections();
		// Position of the current run within the original input's object list, used to look up
		// per-object metadata; for [a, c1, c2, b] the runs start at offsets 0, 1 and 3.
		int inputObjectOffset = 0;
		for (int i = 0; i < nonCloudAndCloud.size(); i++) {
			String newElementName = inputElement.getName() + "-replaced-" + i;
			BunchOfInputs bunchOfInputs = nonCloudAndCloud.get(i);
			if (bunchOfInputs instanceof NonCloudInputs) {
				List<ClcUrlBean> urlBeans = ((NonCloudInputs) bunchOfInputs).getUrlBeans();
				WorkflowElement curInputElement = insertInputElement(modifier, urlBeans, newElementName, rank);
				recordInputObjectMetadataIfAnyOnInputElement(workflow, inputElement, curInputElement, urlBeans, inputObjectOffset, ctx);
				for (WorkflowConnection connection : workflowConnections) {
					WorkflowElement source = connection.getSource();
					if (!inputElement.equals(source)) {
						continue;
					}
					// Copies the original connection's target and priority onto the new input, so
					// each target receives the same inputs as before, split over several sources.
					modifier
							.beginConnection()
							.sourceInputElement(curInputElement)
							.sameTargetAndPriorityAs(connection)
							.finishConnection();
				}
				inputObjectOffset += urlBeans.size();
			} else if (bunchOfInputs instanceof CloudInputs) {
				List<ClcCloudObjectUrl> cloudObjectsUrls = ((CloudInputs) bunchOfInputs).getCloudObjects();
				Collection<ImportElement> importElements = importElementsProvider.getImportersFor(cloudObjectsUrls, newElementName, rank);
				for (ImportElement importElement: importElements) {
					// Each importer gets the metadata of those objects in this run that it
					// actually imports; a shared importer accumulates entries from several inputs.
					recordInputObjectMetadataIfAnyOnImporter(workflow, inputElement, importElement, cloudObjectsUrls, inputObjectOffset, ctx);
				}
				for (WorkflowConnection connection : workflowConnections) {
					WorkflowElement source = connection.getSource();
					if (!inputElement.equals(source)) {
						continue;
					}
					// With per-object importers, every one of them is connected to each original
					// target.
					for (ImportElement importElement: importElements) {
						WorkflowElement importerElement = importElement.getElement();
						modifier
								.beginConnection()
								.source(importerElement)
								.sourceChannelClassKey("imported-objects")
								.sourceType(ClcFormatImportAlgo.OUTPUT_CHANNEL_TYPE)
								.sameTargetAndPriorityAs(connection)
								.finishConnection();
					}
				}
				inputObjectOffset += cloudObjectsUrls.size();
			}
		}
		// Old connections are removed only after all replacements are connected, and the input
		// element itself last.
		for (WorkflowConnection connection : workflowConnections) {
			WorkflowElement source = connection.getSource();
			if (!inputElement.equals(source)) {
				continue;
			}
			modifier.removeConnection(connection);
		}
		modifier.removeInputElement(inputElement);
	}

	/**
	 * A null rank leaves the new input's rank unset; the parameter path always passes null.
	 */
	private WorkflowElement insertInputElement(WorkflowModifier modifier, List<ClcUrlBean> urlBeans, String name, Integer rank) {
		WorkflowModifier.InputElementAdder inputElementAdder = modifier
				.beginInput()
				.name(name)
				.inputs(urlBeans);
		if (rank != null) {
			inputElementAdder.rank(rank);
		}
		return inputElementAdder.finishInput();
	}

	private static boolean isAnyCloud(Collection<? extends BunchOfInputs> nonCloudAndCloud) {
		for (BunchOfInputs bunchOfInputs: nonCloudAndCloud) {
			if (bunchOfInputs instanceof CloudInputs) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads every URL listed on the input element and splits it into runs.
	 */
	private static List<? extends BunchOfInputs> getNonCloudAndCloudForInput(WorkflowElement inputElement, WorkflowRewriteContext ctx) {
		AlgoParametersAccessor algoParametersAccessor = ctx.getHandler().getAlgoParametersAccessor();
		AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(inputElement);
		InputWorkflowElementInterpreter interpreter = new InputWorkflowElementInterpreter(algoParameters);
		List<ClcUrlBean> values = interpreter.inputKey.getAll();

		return getNonCloudAndCloud(values);
	}

	/**
	 * A null value list gives no runs, and values that are not URL beans are skipped, so such
	 * parameters never count as cloud.
	 */
	private static List<? extends BunchOfInputs> getNonCloudAndCloudForParameter(String uniqueKey, Parameter<?> parameter) {
		List<?> values = parameter.getValues();
		if (values == null) {
			return Collections.emptyList();
		}
		List<ClcUrlBean> urlBeans = new ArrayList<>();
		for (Object value: values) {
			if (value instanceof ClcUrlBean) {
				urlBeans.add((ClcUrlBean) value);
			}
		}

		return getNonCloudAndCloud(urlBeans);
	}

	/**
	 * Splits URLs into maximal runs of consecutive non-cloud or cloud entries, keeping their
	 * order. Starting either kind of run flushes the other, so at most one list is non-empty after
	 * the loop and the two trailing checks never both add. Example: [a, c1, c2, b] gives
	 * NonCloud[a], Cloud[c1, c2], NonCloud[b]; an empty list gives no runs.
	 */
	private static List<? extends BunchOfInputs> getNonCloudAndCloud(List<ClcUrlBean> urlBeans) {
		List<ClcUrlBean> curBunchOfNonCloud = new ArrayList<>();
		List<ClcCloudObjectUrl> curBunchOfCloud = new ArrayList<>();
		List<BunchOfInputs> result = new ArrayList<>();
		for (ClcUrlBean urlBean: urlBeans) {
			ClcCloudObjectUrl cloudObjectUrl = tryGetCloudObjectUrl(urlBean);
			if (cloudObjectUrl != null) {
				if (!curBunchOfNonCloud.isEmpty()) {
					result.add(new NonCloudInputs(curBunchOfNonCloud));
					curBunchOfNonCloud = new ArrayList<>();
				}
				curBunchOfCloud.add(cloudObjectUrl);
			} else {
				if (!curBunchOfCloud.isEmpty()) {
					result.add(new CloudInputs(curBunchOfCloud));
					curBunchOfCloud = new ArrayList<>();
				}
				curBunchOfNonCloud.add(urlBean);
			}
		}
		if (!curBunchOfNonCloud.isEmpty()) {
			result.add(new NonCloudInputs(curBunchOfNonCloud));
		}
		if (!curBunchOfCloud.isEmpty()) {
			result.add(new CloudInputs(curBunchOfCloud));
		}
		return result;
	}

	/**
	 * For each parameter holding a cloud URL, creates inputs or importers named by parameter key
	 * and run index and connects them to this element's parameter channel with that key. The
	 * parameter is then replaced by an equivalent one with no values, so its data arrives only
	 * through those connections.
	 */
	private void rewriteForParametersOnElement(
			WorkflowElement element,
			ImportElementsProvider importElementsProvider,
			WorkflowRewriteContext ctx
	) {
		WorkflowRewriteHandler handler = ctx.getHandler();
		AlgoParametersAccessor algoParametersAccessor = handler.getAlgoParametersAccessor();
		AlgoParameters algoParameters = algoParametersAccessor.getAlgoParameters(element);
		Map<String, Parameter<?>> map = algoParameters.asMap();
		Map<String, Parameter<?>> replaceParameters = new HashMap<>();

		WorkflowModifier modifier = ctx.getModifier();
		for (Map.Entry<String, Parameter<?>> entry: map.entrySet()) {
			String uniqueKey = entry.getKey();
			Parameter<?> parameter = entry.getValue();
			List<? extends BunchOfInputs> nonCloudAndCloud = getNonCloudAndCloudForParameter(uniqueKey, parameter);
			if (!isAnyCloud(nonCloudAndCloud)) {
				continue;
			}
			// Parameter-fed elements get no rank.
			Integer rank = null;
			for (int i = 0; i < nonCloudAndCloud.size(); i++) {
				String newElementName = uniqueKey + "-" + i;
				String channelClassKey = uniqueKey;
				BunchOfInputs bunchOfInputs = nonCloudAndCloud.get(i);
				if (bunchOfInputs instanceof NonCloudInputs) {
					List<ClcUrlBean> urlBeans = ((NonCloudInputs) bunchOfInputs).getUrlBeans();
					WorkflowElement newInputElement = insertInputElement(modifier, urlBeans, newElementName, rank);
					modifier
							.beginConnection()
							.sourceInputElement(newInputElement)
							.target(element)
							.targetChannelClassKey(channelClassKey)
							.targetConnectedType(WorkflowHandler.ConnectedType.PARAMETER)
							.finishConnection();
				} else if (bunchOfInputs instanceof CloudInputs) {
					List<ClcCloudObjectUrl> cloudObjectUrls = ((CloudInputs) bunchOfInputs).getCloudObjects();
					Collection<ImportElement> importElements = importElementsProvider.getImportersFor(cloudObjectUrls, newElementName, rank);
					for (ImportElement importElement: importElements) {
						WorkflowElement importerElement = importElement.getElement();
						modifier
							.beginConnection()
							.source(importerElement)
							.sourceChannelClassKey("imported-objects")
							.sourceType(ClcFormatImportAlgo.OUTPUT_CHANNEL_TYPE)
							.target(element)
							.targetChannelClassKey(channelClassKey)
							.targetConnectedType(WorkflowHandler.ConnectedType.PARAMETER)
							.finishConnection();
					}
				}
			}
			// The cast assumes any parameter that yielded cloud URLs has a URL-bean value
			// definition.
			@SuppressWarnings("unchecked")
			ParameterValueDefinition<ClcUrlBean> valueDefinition = (ParameterValueDefinition<ClcUrlBean>) parameter.getValueDefinition();
			@SuppressWarnings("unchecked")
			Parameter<ClcUrlBean> newParameter = ParameterFactoryManager.getParameterFactory().createClcUrlParameter(
					parameter.getOption(), parameter.getShortDescription(), parameter.getLongDescription(), valueDefinition, parameter.isMandatory(), Collections.emptyList()
			);
			// Only parameters that had cloud URLs are collected; if none did, the element is not
			// modified at all.
			replaceParameters.put(uniqueKey, newParameter);
		}

		if (replaceParameters.size() > 0) {
			modifier
					.modifyElement(element)
					.modifyAlgoParameters(toModify -> {
						// Receives only the replaced parameters; other parameters are not in this
						// map.
						toModify.restoreFromMap(replaceParameters);
					});
		}
	}

	/**
	 * Builds a "clc_import" element, marked as a workflow input, importing the given URLs in
	 * order. The same list is later used as the key for sharing this importer.
	 */
	private WorkflowElement insertClcImporter(String name, List<ClcCloudObjectUrl> cloudObjectUrls, WorkflowRewriteContext ctx, Integer rank) {
		WorkflowModifier.AlgoElementAdder elementBuilder = ctx.getModifier().beginElement();
		elementBuilder.commandId("clc_import");

		ControlWorkflowAsserts.assertImportMarkedAsInput();
		elementBuilder.markAsInput();

		elementBuilder.name(name);
		elementBuilder.version(1.0);
		AlgoParameters algoParameters = new AlgoParameters();
		ClcFormatImportParameters importParams = ImportParameters.createClcFormatParameters(algoParameters);
		importParams.setToDefault();

		// If every URL is distinct, objects are neither copied nor kept as files. If any repeats,
		// copying is turned on, for example for [c1, c1], and keepFile stays at its default.
		Set<ClcCloudObjectUrl> distinct = new HashSet<>(cloudObjectUrls);
		if (distinct.size() == cloudObjectUrls.size()) {
			importParams.copyObjects.put(false);
			importParams.keepFile.put(false);
		} else {
			importParams.copyObjects.put(true);
		}

		List<ClcUrlBean> cloudFileUrls = new ArrayList<>(cloudObjectUrls.size());
		for (ClcCloudObjectUrl cloudObjectUrl: cloudObjectUrls) {
			// Each object URL is passed to the importer as the URL of its cloud file, with that
			// file's name.
			ClcCloudFileUrl cloudFileUrl = cloudObjectUrl.asCloudFileUrl();
			ClcUrlBean urlBean = ParameterFactoryManager.getParameterFactory()
					.createClcUrl(cloudFileUrl.getName(), cloudFileUrl.asString());
			cloudFileUrls.add(urlBean);
		}
		importParams.importObjectRefs.putAll(cloudFileUrls);
		if (rank != null) {
			WorkflowInputElementRanks.setRank(algoParameters, rank);
		}
		elementBuilder.algoParameters(algoParameters);

		WorkflowElement importElement = elementBuilder.finishElement();
		// Recorded here so the result can list every importer, whichever path created it.
		introducedImporters.add(importElement);
		return importElement;
	}

	/**
	 * Copies metadata positionally: object i of the new input gets what the original input had at
	 * inputObjectOffset + i. With offset 3 and two URLs, original indices 3 and 4 become indices 0
	 * and 1.
	 */
	private void recordInputObjectMetadataIfAnyOnInputElement(Workflow workflow, WorkflowElement inputElement, WorkflowElement newInputElement, List<ClcUrlBean> urlBeans, int inputObjectOffset, WorkflowRewriteContext ctx) {
		InputObjectMetadataMapping inputObjectMetadataMapping = getInputObjectMetadataMappingIfSet(workflow, ctx);
		// No metadata element, or none for this input, means nothing is copied and the builder
		// stays uncreated.
		if (inputObjectMetadataMapping == null) {
			return;
		}
		String inputElementName = inputElement.getName();
		if (!inputObjectMetadataMapping.hasAnyForInputElement(inputElementName)) {
			return;
		}
		InputObjectMetadataMappingBuilder builder = getOrCreateNewInputObjectMetadataMappingBuilder(workflow, ctx);
		InputObjectMetadataMappingBuilder.ForInputElementBuilder builderForNewInputElement = builder.beginForInputElement(newInputElement);

		for (int i = 0; i < urlBeans.size(); i++) {
			Collection<? extends MetadataColumnAndValue> columnAndValues = inputObjectMetadataMapping.getForInputObject(inputElementName, inputObjectOffset + i);
			InputObjectMetadataMappingBuilder.ForInputObjectBuilder builderForInputObject = builderForNewInputElement.beginForInputObject(i);
			for (MetadataColumnAndValue columnAndValue: columnAndValues) {
				builderForInputObject.setMetadataValue(columnAndValue.getColumnName(), columnAndValue.getColumnValue());
			}
			builderForInputObject.end();
		}
		builderForNewInputElement.endForInputElement();
	}

	/**
	 * Starts from a full copy of the existing mapping, so entries for untouched inputs survive.
	 * Callers only get here after finding a mapping, so the exception marks a broken precondition.
	 */
	private InputObjectMetadataMappingBuilder getOrCreateNewInputObjectMetadataMappingBuilder(Workflow workflow, WorkflowRewriteContext ctx) {
		if (newInputObjectMetadataMappingBuilder == null) {
			InputObjectMetadataMapping inputObjectMetadataMapping = getInputObjectMetadataMappingIfSet(workflow, ctx);
			if (inputObjectMetadataMapping == null) {
				throw new IllegalStateException("Only expected this to be called if there was metadata on inputs in the first place");
			}
			InputObjectMetadataMappingBuilder builder = InputObjectMetadataMappingFacade.newBuilder();
			builder.copyFrom(inputObjectMetadataMapping);
			newInputObjectMetadataMappingBuilder = builder;
		}
		return newInputObjectMetadataMappingBuilder;
	}

	/**
	 * Writes the rebuilt mapping into every "externally_set_metadata" element, although reading
	 * uses only the first one found.
	 */
	private void updateInputObjectMetadataIfModified(Workflow workflow, WorkflowRewriteContext ctx) {
		if (newInputObjectMetadataMappingBuilder == null) {
			return;
		}
		InputObjectMetadataMapping newInputObjectMetadataMapping = newInputObjectMetadataMappingBuilder.finish();

		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
		for (WorkflowElement element: elements) {
			if ("externally_set_metadata".equals(element.getCommandId())) {
				ctx.getModifier()
						.modifyElement(element)
						.modifyAlgoParameters(awareOfUrls -> {
							ExternallySetMetadataParameters params = new ExternallySetMetadataParameters(awareOfUrls);
							params.setInputObjectMetadataMapping(newInputObjectMetadataMapping);
						});
			}
		}
	}

	/**
	 * Merges this input run's metadata into the importer's per-object slots, matching objects by
	 * URL rather than by position, because a shared or per-object importer may not line up with
	 * the run. Example: importer URLs [c1, c2], run [c2] at offset 3: original object 3's columns
	 * go to slot 1.
	 */
	private void recordInputObjectMetadataIfAnyOnImporter(Workflow workflow, WorkflowElement inputElement, ImportElement importElement, List<ClcCloudObjectUrl> inputCloudObjectUrls, int inputObjectOffset, WorkflowRewriteContext ctx) {
		InputObjectMetadataMapping inputObjectMetadataMapping = getInputObjectMetadataMappingIfSet(workflow, ctx);
		if (inputObjectMetadataMapping == null) {
			return;
		}
		String inputElementName = inputElement.getName();
		if (!inputObjectMetadataMapping.hasAnyForInputElement(inputElementName)) {
			return;
		}
		WorkflowElement importerElement = importElement.getElement();
		List<ClcCloudObjectUrl> importerCloudObjectUrls = importElement.getCloudObjectUrls();
		String uniqueId = importerElement.getUniqueId();
		List<Collection<MetadataColumnAndValue>> perInputColumnAndValues = importerUniqueIdToPerInputColumnAndValues.get(uniqueId);
		// Slots are sized from the importer's own URL list on first use, so later inputs sharing
		// this importer add to the same slots.
		if (perInputColumnAndValues == null) {
			perInputColumnAndValues = new ArrayList<>(importerCloudObjectUrls.size());
			for (int i = 0; i < importerCloudObjectUrls.size(); i++) {
				perInputColumnAndValues.add(new ArrayList<>());
			}
			importerUniqueIdToPerInputColumnAndValues.put(uniqueId, perInputColumnAndValues);
		}

		for (int i = 0; i < inputCloudObjectUrls.size(); i++) {
			Collection<? extends MetadataColumnAndValue> columnAndValues = inputObjectMetadataMapping.getForInputObject(inputElementName, inputObjectOffset + i);
			ClcCloudObjectUrl inputCloudObjectUrl = inputCloudObjectUrls.get(i);
			// indexOf matches the first equal URL, so repeated URLs in one importer all go to the
			// first matching slot. URLs the importer does not hold are skipped.
			int indexAmongImporters = importerCloudObjectUrls.indexOf(inputCloudObjectUrl);
			if (indexAmongImporters >= 0) {
				Collection<MetadataColumnAndValue> addTo = perInputColumnAndValues.get(indexAmongImporters);
				for (MetadataColumnAndValue columnAndValue: columnAndValues) {
					boolean hasSameColumn = false;
					// The first value stored for a column wins; a later input supplying the same
					// column name for that object is ignored.
					for (MetadataColumnAndValue existing: addTo) {
						if (existing.getColumnName().equals(columnAndValue.getColumnName())) {
							hasSameColumn = true;
							break;
						}
					}
					if (!hasSameColumn) {
						addTo.add(columnAndValue);
					}
				}
			}
		}
	}

	private InputObjectMetadataMapping getInputObjectMetadataMappingIfSet(Workflow workflow, WorkflowRewriteContext ctx) {
		ExternallySetMetadataParameters params = getExternallySetMetadataParametersIfSet(workflow, ctx);
		if (params == null) {
			return null;
		}
		return getInputObjectMetadataMapping(params);
	}

	/**
	 * Protected so a subclass can supply the mapping differently; the default reads it from the
	 * parameters.
	 */
	protected InputObjectMetadataMapping getInputObjectMetadataMapping(ExternallySetMetadataParameters params) {
		return params.getInputObjectMetadataMapping();
	}

	/**
	 * Uses the first element with this command id; returns null when there is none, which disables
	 * all metadata handling.
	 */
	private ExternallySetMetadataParameters getExternallySetMetadataParametersIfSet(Workflow workflow, WorkflowRewriteContext ctx) {
		Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();
		for (WorkflowElement element: elements) {
			if ("externally_set_metadata".equals(element.getCommandId())) {
				AlgoParameters algoParameters = ctx.getHandler().getAlgoParametersAccessor().getAlgoParameters(element);
				return new ExternallySetMetadataParameters(algoParameters);
			}
		}
		return null;
	}

	private void checkCloudObjectRewriteSupported(Workflow workflow, WorkflowElement inputElement, WorkflowRewriteContext ctx) throws CloudObjectRewriteException {
		CloudObjectRewriteContributor.checkCloudObjectRewriteSupported(
				workflow,
				ctx.getHandler().getAlgoParametersAccessor()
		);
	}

	/**
	 * A URL that fails to parse, or parses to some other kind of URL, counts as non-cloud rather
	 * than failing the rewrite.
	 */
	private static ClcCloudObjectUrl tryGetCloudObjectUrl(ClcUrlBean urlBean) {
		String url = urlBean.getUrl();
		try {
			ClcUrl<?> clcUrl = ClcUrlFactory.createClcUrl(url);
			if (!(clcUrl instanceof ClcCloudObjectUrl)) {
				return null;
			}
			return (ClcCloudObjectUrl) clcUrl;
		} catch (InvalidClcUrlException e) {
			return null;
		}
	}

	@Override
	public CloudObjectRewriteResult getAdditionalRewriteResult() {
		return rewriteResult;
	}

	/**
	 * Inner class, so it reads the enclosing instance's live importer list and metadata map.
	 */
	private class CloudObjectRewriteResultImpl implements CloudObjectRewriteResult {
		private Map<String, ImporterMetadata> importerUniqueIdToMetadata = new HashMap<>();

		@Override
		public Collection<? extends WorkflowElement> getIntroducedImporters() {
			return introducedImporters;
		}

		@Override
		public boolean hasMetadataForImporter(WorkflowElement importerElement) {
			String uniqueId = importerElement.getUniqueId();
			return importerUniqueIdToPerInputColumnAndValues.containsKey(uniqueId);
		}

		@Override
		public ImporterMetadata getForImporter(WorkflowElement importerElement) throws IllegalArgumentException {
			String uniqueId = importerElement.getUniqueId();
			ImporterMetadata cached = importerUniqueIdToMetadata.get(uniqueId);
			if (cached != null) {
				return cached;
			}
			List<Collection<MetadataColumnAndValue>> perInputColumnAndValues = importerUniqueIdToPerInputColumnAndValues.get(uniqueId);
			if (perInputColumnAndValues == null) {
				throw new IllegalArgumentException("No metadata for " + uniqueId
						+ "; has for " + importerUniqueIdToPerInputColumnAndValues.keySet());
			}
			ImporterMetadataImpl metadata = new ImporterMetadataImpl(perInputColumnAndValues);
			importerUniqueIdToMetadata.put(uniqueId, metadata);
			return metadata;
		}
	}

	/**
	 * Read-only view over one importer's per-object slots; slot index equals the object's position
	 * in the importer's URL list.
	 */
	private class ImporterMetadataImpl implements CloudObjectRewriteResult.ImporterMetadata {
		private final List<Collection<MetadataColumnAndValue>> perInputColumnAndValues;
		private final Collection<String> columnNames;

		/**
		 * Column names are the union over all objects, in first-seen order, so an object may lack
		 * some of them.
		 */
		public ImporterMetadataImpl(List<Collection<MetadataColumnAndValue>> perInputColumnAndValues) {
			this.perInputColumnAndValues = perInputColumnAndValues;
			columnNames = new LinkedHashSet<>();
			for (Collection<? extends MetadataColumnAndValue> columnAndValues: perInputColumnAndValues) {
				for (MetadataColumnAndValue columnAndValue: columnAndValues) {
					columnNames.add(columnAndValue.getColumnName());
				}
			}
		}

		@Override
		public Collection<String> getColumnNames() {
			return columnNames;
		}

		@Override
		public Collection<? extends MetadataColumnAndValue> getForImportedObject(int index) {
			return perInputColumnAndValues.get(index);
		}
	}

	/**
	 * Decides importer granularity. A URL that appears in two or more different cloud runs gets
	 * its own single-object importer that every run reuses. Other runs get one importer for the
	 * whole run, reused whenever an equal run reappears.
	 */
	private class ImportElementsProvider {
		private final WorkflowRewriteContext ctx;
		/**
		 * URLs found in more than one distinct run. Repeats within a single run do not count.
		 */
		private Set<ClcCloudObjectUrl> cloudUrlsReferredInMultiple = new HashSet<>();
		/**
		 * Keyed by list contents, so equal runs from separate splits map to one importer; key
		 * lists must not be changed after insertion.
		 */
		private final Map<List<ClcCloudObjectUrl>, ImportElement> cloudObjectUrlsToImportElement = new HashMap<>();

		/**
		 * Runs are deduplicated first, so an identical run used twice marks nothing. Example: runs
		 * [c1, c2], [c2, c3], [c1, c2] dedupe to two, and only c2 is marked.
		 */
		public ImportElementsProvider(Collection<List<ClcCloudObjectUrl>> cloudUrlCombinations, WorkflowRewriteContext ctx) {
			this.ctx = ctx;
			Set<List<ClcCloudObjectUrl>> distinctCombinations = new LinkedHashSet<>(cloudUrlCombinations);
			Set<ClcCloudObjectUrl> visitedInPreviousCombination = new HashSet<>();
			for (List<ClcCloudObjectUrl> cloudUrls: distinctCombinations)  {
				Set<ClcCloudObjectUrl> distinctInThis = new LinkedHashSet<>(cloudUrls);
				for (ClcCloudObjectUrl cloudUrl: distinctInThis) {
					if (visitedInPreviousCombination.contains(cloudUrl)) {
						cloudUrlsReferredInMultiple.add(cloudUrl);
					}
				}
				visitedInPreviousCombination.addAll(distinctInThis);
			}
		}

		public Collection<ImportElement> getImportersFor(List<ClcCloudObjectUrl> cloudObjectUrls, String namePrefix, Integer rank) {
			// One shared URL makes the whole run per-object. For [c1, c2] with c2 marked, the
			// result is importers for [c1] and [c2], and the one for [c2] is also what [c2, c3]
			// gets.
			if (isAnyInMultiple(cloudObjectUrls)) {
				return getOrCreateImportersPerObject(cloudObjectUrls, namePrefix, rank);
			}
			// Returned as a one-element list so callers handle both cases the same way.
			ImportElement importElement = getOrCreateImporterFor(cloudObjectUrls, namePrefix, rank);
			return Collections.singletonList(importElement);
		}

		private boolean isAnyInMultiple(Collection<ClcCloudObjectUrl> cloudObjectUrls) {
			if (cloudUrlsReferredInMultiple.isEmpty()) {
				return false;
			}
			for (ClcCloudObjectUrl each: cloudObjectUrls) {
				if (cloudUrlsReferredInMultiple.contains(each)) {
					return true;
				}
			}
			return false;
		}

		private Collection<ImportElement> getOrCreateImportersPerObject(List<ClcCloudObjectUrl> cloudObjectUrls, String namePrefix, Integer rank) {
			Collection<ImportElement> result = new ArrayList<>(cloudObjectUrls.size());
			for (ClcCloudObjectUrl cloudObjectUrl: cloudObjectUrls) {
				// Singleton keys let a single-object importer be found again from any run
				// containing that URL.
				ImportElement importElement = getOrCreateImporterFor(Collections.singletonList(cloudObjectUrl), namePrefix, rank);
				result.add(importElement);
			}
			return result;
		}

		/**
		 * A reused importer keeps the name and rank of the call that created it.
		 */
		private ImportElement getOrCreateImporterFor(List<ClcCloudObjectUrl> cloudObjectUrls, String namePrefix, Integer rank) {
			ImportElement existing = cloudObjectUrlsToImportElement.get(cloudObjectUrls);
			if (existing != null) {
				return existing;
			}
			WorkflowElement element = insertClcImporter(namePrefix + " importer", cloudObjectUrls, ctx, rank);
			ImportElement importElement = new ImportElement(element, cloudObjectUrls);
			cloudObjectUrlsToImportElement.put(cloudObjectUrls, importElement);
			return importElement;
		}
	}

	/**
	 * Pairs an importer element with the exact URL list it imports; the list's order defines the
	 * metadata slot indices.
	 */
	private static class ImportElement {
		private final WorkflowElement element;
		private final List<ClcCloudObjectUrl> cloudObjectUrls;

		public ImportElement(WorkflowElement element, List<ClcCloudObjectUrl> cloudObjectUrls) {
			this.element = element;
			this.cloudObjectUrls = cloudObjectUrls;
		}

		public WorkflowElement getElement() {
			return element;
		}

		public List<ClcCloudObjectUrl> getCloudObjectUrls() {
			return cloudObjectUrls;
		}
	}

	/**
	 * Marker for one run produced by getNonCloudAndCloud; code tells the kinds apart with
	 * instanceof.
	 */
	private interface BunchOfInputs { }

	/**
	 * A run of URLs that are not cloud objects; they stay on a plain input element.
	 */
	private static class NonCloudInputs implements BunchOfInputs {
		private final List<ClcUrlBean> urlBeans;

		public NonCloudInputs(List<ClcUrlBean> urlBeans) {
			this.urlBeans = urlBeans;
		}

		public List<ClcUrlBean> getUrlBeans() {
			return urlBeans;
		}
	}

	/**
	 * A run of cloud object URLs that is replaced by importers.
	 */
	private static class CloudInputs implements BunchOfInputs {
		private final List<ClcCloudObjectUrl> cloudObjects;

		public CloudInputs(List<ClcCloudObjectUrl> cloudObjects) {
			this.cloudObjects = cloudObjects;
		}

		public List<ClcCloudObjectUrl> getCloudObjects() {
			return cloudObjects;
		}
	}
}

/*
 * Splits the inputs that reach the start of iterate control elements into ordered lists of iterate
 * units, one list per input receiver. Each input of a receiver tied to a control gets a grouping
 * from one of three sources: a predetermined definition, a nested one found upstream, or the
 * control's mode (simple, per input element or metadata columns). Those inputs are then batched by
 * group per control and channel. Batches become units only after all receivers are read, and each
 * primary-channel batch pulls its joined batch from every other channel. Metadata sources are
 * cached per control and channel, and all receivers must finally hold equal unit counts.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMap;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitOriginKey;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterException;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoaderException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class IterateUnitsSplitter<I extends IterateUnitsSplitInput> {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, IterateUnitsSplitter.class);

	/**
	 * Reached only through metadataValueSourceCache, so each source is loaded successfully at most
	 * once per control and channel.
	 */
	private final IterateMetadataValueSourceLoader<? extends MetadataValueSource> metadataValueSourceLoader;
	private final IterateUnitsSplitterInternalEnvironment<I> environment;
	/**
	 * Receives warnings about unexpected receivers or inputs, and is also handed to the result map
	 * created for each split.
	 */
	private final WarningReceiver warningReceiver;

	/**
	 * Shared by every splitInIterateUnits call on this instance, so a metadata source loaded in
	 * one call is reused by later calls with the same control and channel.
	 */
	private final MetadataValueSourceCache metadataValueSourceCache = new MetadataValueSourceCache();

	public IterateUnitsSplitter(IterateMetadataValueSourceLoader<? extends MetadataValueSource> metadataValueSourceLoader,
			IterateUnitsSplitterInternalEnvironment<I> environment, WarningReceiver warningReceiver) {
		this.metadataValueSourceLoader = metadataValueSourceLoader;
		this.environment = environment;
		this.warningReceiver = warningReceiver;
	}

	/**
	 * Returns a map from each input receiver to its iterate units. Receivers with an original
	 * control element are batched per control and channel and resolved after the loop, because
	 * joins between channels can only be matched once every channel's batches exist. Backchecking
	 * and other receivers are split immediately. Throws when groupings are inconsistent, when
	 * metadata cannot be read, or when receivers end up with different unit counts.
	 */
	public IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> splitInIterateUnits(
			IterateUnitsSplitInputReceiverMap<List<I>> startOfControlInputs) throws IterateUnitsSplitterException {
		IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> result = new DefaultIterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>>(
				warningReceiver);

		// first build up the batches of inputs from all channels
		ByControlAndChannelMap<InputBatchMap> controlElementToBatchInputs =
				new ByControlAndChannelMap<>();
		// Every receiver per control and channel, so each of them can be given the units built for
		// that channel.
		ByControlAndChannelMap<Collection<IterateUnitsSplitInputReceiver>> controlElementToInputReceivers =
				new ByControlAndChannelMap<>();
		for (IterateUnitsSplitInputReceiverMap.Entry<List<I>> entry : startOfControlInputs.getEntrySet()) {
			IterateUnitsSplitInputReceiver inputReceiver = entry.getInputReceiver();
			WorkflowElement originalControlElement = inputReceiver.getOriginalControlElement();
			List<I> inputs = entry.getValue();

			if (originalControlElement != null) {
				// The index is 0 in simple channel mode. In tandem mode it comes from the
				// receiver's channel class key, or is -1 when the receiver has none.
				int channelIndex = getIterateChannelIndex(inputReceiver, originalControlElement);

				// list of input receivers for creating actual iterate units at the end:
				Collection<IterateUnitsSplitInputReceiver> existingInputReceivers =
						controlElementToInputReceivers.get(originalControlElement, channelIndex);
				// A later receiver for the same control and channel is only recorded here. Its
				// inputs are not gathered again, and it gets the same units as the first receiver.
				if (existingInputReceivers != null) { // we already have started to collect inputs for this control
					existingInputReceivers.add(inputReceiver);
				} else {
					// we now do start to collect inputs for this control
					Collection<IterateUnitsSplitInputReceiver> appliesToInputReceivers = new ArrayList<>();
					appliesToInputReceivers.add(inputReceiver);
					controlElementToInputReceivers.put(originalControlElement, channelIndex, appliesToInputReceivers);

					// binned inputs for creating actual iterate units at the end:
					InputBatchMap batchToInputs = controlElementToBatchInputs.get(originalControlElement, channelIndex);
					if (batchToInputs == null) {
						batchToInputs = new InputBatchMap();
						controlElementToBatchInputs.put(originalControlElement, channelIndex, batchToInputs);
					}
					// Batching happens here, per receiver, so consistency errors between inputs of
					// one channel surface while this loop runs.
					gatherInputInBatches(inputReceiver, originalControlElement, channelIndex, inputs, batchToInputs);
					// An empty primary channel is flagged so that splitInBatches still treats this
					// channel as the one with joins and hands every receiver of the control an
					// empty list. Without the flag, units would be built from the other channels
					// alone.
					if (batchToInputs.isEmpty()) {
						IterateParameters iterateParams = getIterateParameters(originalControlElement);
						int primaryChannelIndex = iterateParams.metadataPrimaryIndex.get();
						if (primaryChannelIndex == channelIndex) {
							batchToInputs.markEmptyPrimary();
						}
					}
				}
			} else if (inputReceiver.isBackchecking()) {
				List<IterateUnit<I>> iterateUnits = splitInIterateUnitsBackcheck(inputs);
				result.putFor(inputReceiver, iterateUnits);
			} else {
				// Any receiver that is neither tied to a control element nor backchecking falls
				// back to one unit per input after a warning.
				warn("Unexpected input receiver - neither original iteration nor backcheck. Splitting as simple.");

				// simple:
				List<IterateUnit<I>> iterateUnits = splitInIterateUnitsSimple(inputReceiver, inputs);
				result.putFor(inputReceiver, iterateUnits);
			}
		}
		// Skipped when no receiver had a control element, in which case only the backcheck and
		// simple results remain.
		if (controlElementToBatchInputs.isNotEmpty()) {
			splitInBatches(controlElementToBatchInputs, controlElementToInputReceivers, result);
		}

		// Also covers backcheck and simple entries, so every receiver in one call, whatever its
		// kind, must agree on the unit count.
		checkSameNumberOfIterateUnits(result);

		return result;
	}

	/**
	 * Sorts the inputs by the environment's priorities before grouping. The first input of each
	 * group therefore decides the batch's initial grouping definition, and batches appear in the
	 * order their first members have after sorting.
	 */
	private void gatherInputInBatches(IterateUnitsSplitInputReceiver inputReceiver,
			WorkflowElement originalControlElement,
			int channelIndex,
			List<I> inputs,
			InputBatchMap target)
			throws IterateUnitsSplitterException {
		// Rebuilt from the control's algorithm parameters once per receiver, not once per input.
		IterateParameters iterateParams = getIterateParameters(originalControlElement);
		List<I> orderedInputs =	environment.sortByPriorities(inputs);
		for (I input : orderedInputs) {
			GroupAndJoins groupAndJoins = getGrouping(inputReceiver, originalControlElement, channelIndex, iterateParams, input);
			target.addInputCheckConsistentGroups(originalControlElement, groupAndJoins, input);
		}
	}

	//// determine grouping:

	private GroupAndJoins getGrouping(IterateUnitsSplitInputReceiver inputReceiver, WorkflowElement originalControlElement,
			int channelIndex, IterateParameters iterateParams, I input) throws IterateUnitsSplitterException {
		// Chooses the grouping source in a fixed order. A predetermined definition carried by the
		// input wins, then a nested predetermined found among an upstream input's groupings for
		// this channel, and only then the control's own iterate-units mode.
		PredeterminedIterateUnitDefinitionImpl predeterminedIterateInfo =
				(PredeterminedIterateUnitDefinitionImpl)input.getPredeterminedIterateUnitDefinition();
		if (predeterminedIterateInfo != null) {
			GroupAndJoins groupAndJoins = getConnectionBasedGrouping(
					originalControlElement, channelIndex, input, predeterminedIterateInfo);
			return groupAndJoins;
		} else {
			PredeterminedIterateUnitDefinitionImpl connectionBasedNested =
					tryGetConnectionBasedInNested(input, channelIndex);
			if (connectionBasedNested != null) {
				return getConnectionBasedGroupingInNested(originalControlElement, channelIndex, connectionBasedNested);
			} else {
				return getIterateControlConfigurationBasedGrouping(
						originalControlElement, channelIndex, iterateParams, input);
			}
		}
	}

	/**
	 * Definitions with both joins and nested levels take the first path and all others the second.
	 * Each result is built from the predetermined definition plus one batch join per predetermined
	 * join group.
	 */
	private GroupAndJoins getConnectionBasedGrouping(WorkflowElement originalControlElement,
			int channelIndex, I input, PredeterminedIterateUnitDefinitionImpl predeterminedIterateInfo)
			throws IterateUnitsSplitterException {
		if (predeterminedIterateInfo.hasJoins() && predeterminedIterateInfo.hasNested()) {
			return getConnectionBasedGroupingHavingJoinsAndNested(
					originalControlElement, channelIndex, predeterminedIterateInfo);
		} else {
			return getConnectionBasedGroupingFromPredetermined(
					originalControlElement, channelIndex, predeterminedIterateInfo);
		}
	}

	private GroupAndJoins getIterateControlConfigurationBasedGrouping(WorkflowElement originalControlElement,
			int channelIndex, IterateParameters iterateParams, I input) throws IterateUnitsSplitterException {
		// A mode other than the three handled throws IllegalArgumentException rather than the
		// checked splitter exception.
		IterateUnitsMode iterateUnitsMode = iterateParams.iterateUnitsMode.get();
		switch (iterateUnitsMode) {
		case SIMPLE:
			return getSimpleGrouping(originalControlElement, channelIndex, input);
		case PER_INPUT_ELEMENT:
			return getPerInputElementGrouping(originalControlElement, channelIndex, input);
		case METADATA:
			return getMetadataGrouping(originalControlElement, channelIndex, iterateParams, input);
		default:
			throw new IllegalArgumentException("Unsupported iterate units mode " + iterateUnitsMode);
		}
	}

	/**
	 * The group value comes from getSimpleGroupValue, so inputs whose values compare equal under
	 * the batch key end up in the same batch and unit.
	 */
	private GroupAndJoins getSimpleGrouping(WorkflowElement originalControlElement,
			int channelIndex, I input) throws IterateUnitsSplitterException {
		AbstractGroupValue groupValue = getSimpleGroupValue(input);
		IterateUnitGroupingDefinitionImpl groupingDefinition =
			IterateUnitGroupingDefinitionImpl.begin(originalControlElement, channelIndex).groupValue(groupValue).finish();
		return GroupAndJoins.withoutJoins(groupingDefinition);
	}

	/**
	 * The iterate unit name the environment reports is preferred. The object name is used only
	 * when that name is null.
	 */
	private AbstractGroupValue getSimpleGroupValue(I input) {
		// use the iterate unit name (if any) instead of the input name
		String iterateUnitName = environment.getIterateUnitName(input);
		if (iterateUnitName != null) {
			return PerIterateUnitNameGroupValue.byIterateUnitName(iterateUnitName);
		}
		try {
			String objectName = environment.getObjectName(input);
			return PerInputGroupValue.byInput(objectName);
		} catch (ObjectNameException e) {
			LOGGER.warn("Failed to get name for " + input + ", it will not show up in the result metadata", e);
			return PerInputGroupValue.failedToGetName(e);
		}
	}

	private GroupAndJoins getPerInputElementGrouping(WorkflowElement originalControlElement,
			int channelIndex, I input) throws IterateUnitsSplitterException {
		// Accepts only inputs that came straight from an original input element. Any other input
		// fails the split, and the message includes its origin description.
		if (!(input instanceof IterateUnitsSplitInput.OriginalInputSplitInput)) {
			String msg =
				"Got non-input element upstream in per-input element iteration mode: " +
				input.getOriginDescription();
			throw new IterateUnitsSplitterException(msg);
		}
		IterateUnitsSplitInput.OriginalInputSplitInput inputElementInput =
				(IterateUnitsSplitInput.OriginalInputSplitInput)input;
		String originalInputElementName = inputElementInput.getOriginalInputName();
		// The group value holds the original input name, so inputs from the same input element get
		// the same group value.
		PerInputElementGroupValue groupValue =
				new PerInputElementGroupValue(originalInputElementName);
		IterateUnitGroupingDefinitionImpl groupingDefinition =
				IterateUnitGroupingDefinitionImpl.begin(originalControlElement, channelIndex).groupValue(groupValue).finish();
		return GroupAndJoins.withoutJoins(groupingDefinition);
	}

	/**
	 * Reads this channel's grouping column and, for the primary channel only, one join value per
	 * other channel, then collects the remaining columns as auxiliary values. For example, with
	 * columns [Sample, Pair] and primary index 0: an input on channel 0 groups by its Sample value
	 * and joins channel 1 on its Pair value, while an input on channel 1 groups by its Pair value
	 * and has no joins.
	 */
	private GroupAndJoins getMetadataGrouping(WorkflowElement originalControlElement,
			int channelIndex, IterateParameters iterateParams, I input)
			throws IterateUnitsSplitterException {
		IterateUnitGroupingDefinitionImpl.Builder builder =
			IterateUnitGroupingDefinitionImpl.begin(originalControlElement, channelIndex);

		// first get group value from this channel's column:
		MetadataValueSource metadataValueSource = metadataValueSourceCache.getMetadataValueSource(
				originalControlElement, iterateParams, channelIndex);

		List<String> metadataColumns = iterateParams.metadataTableColumns.getAll();
		Collection<String> visitedColumns = new ArrayList<>();

		// metadataColumns holds one column per channel, and the entry at this channel's position
		// is the grouping column for its inputs.
		String groupColumn = metadataColumns.get(channelIndex);
		String value = getMetadataValue(metadataValueSource, input, groupColumn);
		// Records the columns used for grouping and joins so they can be left out of the auxiliary
		// values below.
		visitedColumns.add(groupColumn);
		MetadataGroupValue groupValue = new MetadataGroupValue(groupColumn, value);
		builder.groupValue(groupValue);

		// join groups:
		Collection<String> availableColumns = getAvailableColumns(metadataValueSource);
		List<InputBatchJoin> joins;
		int primaryChannel = iterateParams.metadataPrimaryIndex.get();
		// Only the primary channel carries joins. The list is sized one below the column count
		// because the channel's own column is skipped.
		if (primaryChannel == channelIndex) {
			joins = new ArrayList<InputBatchJoin>(metadataColumns.size() - 1);

			for (int joinChannelIndex = 0; joinChannelIndex < metadataColumns.size(); ++joinChannelIndex) {
				if (joinChannelIndex != channelIndex) {
					String joinColumn = metadataColumns.get(joinChannelIndex);
					String joinValue = getMetadataValue(metadataValueSource, input, joinColumn);
					visitedColumns.add(joinColumn);
					MetadataGroupValue joinGroupValue = new MetadataGroupValue(joinColumn, joinValue);
					joins.add(new InputBatchJoin(joinChannelIndex, joinGroupValue));
				}
			}
		} else {
			// Non-primary channels get no joins, and their batches are later found through the
			// primary channel's join values.
			joins = null;
		}

		// other columns in order (except from the groupings):
		Map<String, String> auxColumnToValue = new LinkedHashMap<>();
		for (String auxColumn : availableColumns) {
			// Grouping and join columns are skipped only when this assert flag returns true;
			// otherwise they repeat among the auxiliary values. For example, available columns
			// [Sample, Pair, Lane] with Sample and Pair visited yield only Lane when skipped.
			if (ControlWorkflowAsserts.assertDontIncludeGroupingColumnsAmongAuxiliary()) {
				if (visitedColumns.contains(auxColumn)) {
					continue;
				}
			}
			String auxValue = getMetadataValue(metadataValueSource, input, auxColumn);
			auxColumnToValue.put(auxColumn, auxValue);
		}
		// Auxiliary groupings are set on the builder only when at least one value was collected.
		if (auxColumnToValue.size() > 0) {
			AuxiliaryGroupings auxiliaryGroupings = new MapAuxiliaryGroupings(auxColumnToValue);
			builder.auxiliaryGroupings(auxiliaryGroupings);
		}

		IterateUnitGroupingDefinitionImpl groupingDefinition = builder.finish();
		if (joins != null) {
			return GroupAndJoins.withJoins(groupingDefinition, joins);
		} else {
			return GroupAndJoins.withoutJoins(groupingDefinition);
		}
	}

	/**
	 * Fails the split in three cases: the column is not among the source's columns, the
	 * environment throws while reading it, or it returns null. Any non-null value is returned as
	 * read.
	 */
	private String getMetadataValue(MetadataValueSource metadataValueSource, I input, String column)
			throws IterateUnitsSplitterException {
		Collection<String> availableColumns = getAvailableColumns(metadataValueSource);
		if (!availableColumns.contains(column)) {
			String msg =
				"Column " + column + " is not available in " + metadataValueSource.getSourceName() +
				", got " + availableColumns;
			throw new IterateUnitsSplitterException(msg);
		}
		String value;
		try {
			value = environment.getMetadataValue(metadataValueSource, input, column);
		} catch (MetadataValueException e) {
			throw new IterateUnitsSplitterException(e.getMessage(), e);
		}
		if (value == null) {
			String msg =
				"No value of " + column + " for " + input + " from " + metadataValueSource.getSourceName();
			throw new IterateUnitsSplitterException(msg);
		}
		return value;
	}

	/**
	 * Wraps a column-listing failure in the splitter exception and adds the source name to the
	 * message.
	 */
	private Collection<String> getAvailableColumns(MetadataValueSource metadataValueSource)
			throws IterateUnitsSplitterException {
		try {
			Collection<String> availableColumns = metadataValueSource.getAvailableColumns();
			return availableColumns;
		} catch (MetadataValueException e) {
			String msg =
				"Failed to get columns in " + metadataValueSource.getSourceName() + ": " + e.getMessage();
			throw new IterateUnitsSplitterException(msg, e);
		}
	}

	/**
	 * Builds the grouping definition from the predetermined one. Each predetermined join group
	 * becomes a batch join with the same channel index and group value, in the same order.
	 */
	private GroupAndJoins getConnectionBasedGroupingHavingJoinsAndNested(WorkflowElement originalControlElement,
			int channelIndex, PredeterminedIterateUnitDefinitionImpl predetermined)
			throws IterateUnitsSplitterException {
		IterateUnitGroupingDefinitionImpl groupingDefinition =
			IterateUnitGroupingDefinitionImpl.fromPredetermined(originalControlElement, channelIndex, predetermined);
		List<JoinGroup> predeterminedJoinGroups = predetermined.getJoinGroups();
		List<InputBatchJoin> joins = new ArrayList<InputBatchJoin>(predeterminedJoinGroups.size());
		for (JoinGroup predeterminedJoinGroup : predeterminedJoinGroups) {
			int joinChannelIndex = predeterminedJoinGroup.getJoinChannelIndex();
			AbstractGroupValue joinGroupValue = predeterminedJoinGroup.getJoinGroupValue();
			InputBatchJoin join = new InputBatchJoin(joinChannelIndex, joinGroupValue);
			joins.add(join);
		}
		return GroupAndJoins.withJoins(groupingDefinition, joins);
	}

	/**
	 * Used when the input carries no predetermined definition but one of its upstream groupings
	 * for this channel has a nested level. That level is then applied just like a predetermined
	 * definition on the input.
	 */
	private GroupAndJoins getConnectionBasedGroupingInNested(WorkflowElement originalControlElement,
			int channelIndex, PredeterminedIterateUnitDefinitionImpl predetermined) {
		// we have started doing connection-based grouping but we continue in a nested level where
		// the appearance is the same
		return getConnectionBasedGroupingFromPredetermined(originalControlElement, channelIndex, predetermined);
	}

	/**
	 * Joins come only from the predetermined join groups. A definition without join groups
	 * therefore produces an empty join list, and its batch counts as having no joins.
	 */
	private GroupAndJoins getConnectionBasedGroupingFromPredetermined(WorkflowElement originalControlElement,
			int channelIndex, PredeterminedIterateUnitDefinitionImpl predetermined) {
		IterateUnitGroupingDefinitionImpl groupingDefinition =
			IterateUnitGroupingDefinitionImpl.fromPredetermined(originalControlElement, channelIndex, predetermined);
		List<JoinGroup> predeterminedJoinGroups = predetermined.getJoinGroups();
		List<InputBatchJoin> joins = new ArrayList<InputBatchJoin>(predeterminedJoinGroups.size());
			for (JoinGroup predeterminedJoinGroup : predeterminedJoinGroups) {
			int joinChannelIndex = predeterminedJoinGroup.getJoinChannelIndex();
			AbstractGroupValue joinGroupValue = predeterminedJoinGroup.getJoinGroupValue();
			InputBatchJoin join = new InputBatchJoin(joinChannelIndex, joinGroupValue);
			joins.add(join);
		}
		return GroupAndJoins.withJoins(groupingDefinition, joins);
	}

	/**
	 * Returns null for non-upstream inputs and when no grouping on this channel has a nested
	 * predetermined level. When several have one, they must match in join channels and join values
	 * or an exception is thrown. The first found, in the set's iteration order, is returned.
	 */
	private PredeterminedIterateUnitDefinitionImpl tryGetConnectionBasedInNested(I input, int channelIndex) throws IterateUnitsSplitterException {
		if (!(input instanceof IterateUnitsSplitInput.UpstreamSplitInput)) {
			return null;
		}
		PredeterminedIterateUnitDefinitionImpl uniqueForNested = null;
		Set<IterateUnitGroupingDefinition> allIterateUnitGroupings =
				((IterateUnitsSplitInput.UpstreamSplitInput)input).getAllIterateUnitGroupings();
		for (IterateUnitGroupingDefinition groupingDefinition : allIterateUnitGroupings) {
			IterateUnitGroupingDefinitionImpl groupingImpl = (IterateUnitGroupingDefinitionImpl)groupingDefinition;
			// Groupings belonging to other channel indices are ignored.
			if (channelIndex != groupingImpl.getChannelIndex()) {
				continue;
			}

			PredeterminedIterateUnitDefinitionImpl predetermined =
					groupingImpl.getPredeterminedIterateUnitDefinition();
			if (predetermined == null) {
				continue;
			}

			PredeterminedIterateUnitDefinitionImpl forNested = predetermined.getForNested();
			if (forNested == null) {
				continue;
			}

			if (uniqueForNested != null) {
				checkPredeterminedAreEquivalent(uniqueForNested, forNested);
			} else {
				uniqueForNested = forNested;
			}
		}
		return uniqueForNested;
	}

	/**
	 * Each control element is handled on its own, so receivers of different controls never share
	 * batches.
	 */
	private void splitInBatches(ByControlAndChannelMap<InputBatchMap> controlElementToBatchInputs,
			ByControlAndChannelMap<Collection<IterateUnitsSplitInputReceiver>> controlElementToInputReceivers,
			IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> target)
			throws IterateUnitsSplitterException {
		Set<WorkflowElement> controlElements = controlElementToBatchInputs.getControlElements();
		for (WorkflowElement controlElement : controlElements) {
			ByChannelMap<InputBatchMap> channelToBatchInputs = controlElementToBatchInputs.getForControl(controlElement);
			ByChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelToInputReceivers =
					controlElementToInputReceivers.getForControl(controlElement);
			splitInBatches(controlElement, channelToBatchInputs, channelToInputReceivers, target);
		}
	}

	/**
	 * The primary channel is the one whose batch map reports joins. More than one such channel is
	 * an error, and none means every channel is split on its own.
	 */
	private void splitInBatches(WorkflowElement controlElement,
			ByChannelMap<InputBatchMap> channelToBatchInputs,
			ByChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelToInputReceivers,
			IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> target)
					throws IterateUnitsSplitterException {
		Set<Integer> channelIndicesHavingJoins = getChannelIndicesHavingJoins(channelToBatchInputs);
		if (channelIndicesHavingJoins.size() > 1) {
			String msg =
				"Expected exactly one channel with joins (i.e., primary) for " +
				controlElement.getName() + ": " + channelIndicesHavingJoins;
			throw new IterateUnitsSplitterException(msg);
		} else if (channelIndicesHavingJoins.size() == 1) {
			// The set holds exactly one element here, and it is the primary index.
			int primaryChannelIndex = channelIndicesHavingJoins.iterator().next();
			splitInBatchesWithJoins(controlElement, channelToBatchInputs, channelToInputReceivers, primaryChannelIndex, target);
		} else {
			splitInBatchesWithoutJoins(controlElement, channelToBatchInputs, channelToInputReceivers, target);
		}
	}

	/**
	 * Builds one unit per primary batch for every channel, so every receiver of this control gets
	 * exactly as many units as there are primary batches. Batches in other channels that no
	 * primary batch joins produce no unit.
	 */
	private void splitInBatchesWithJoins(WorkflowElement controlElement,
			ByChannelMap<InputBatchMap> channelToBatchInputs,
			ByChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelToInputReceivers,
			int primaryChannelIndex,
			IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> target)
			throws IterateUnitsSplitterException {
		Set<Integer> allChannelIndices = channelToBatchInputs.getChannels();

		InputBatchMap primaryBatchMap = channelToBatchInputs.get(primaryChannelIndex);
		// Returns without adding anything when no batch map exists for the primary index.
		if (primaryBatchMap == null) {
			return;
		}
		// An empty map can only be reported as having joins through markEmptyPrimary, since
		// otherwise at least one batch with joins is needed. Every receiver of every channel then
		// gets an empty list, which keeps the counts equal across the control's receivers.
		if (primaryBatchMap.isEmpty()) {
			// this happens when the primary iteration channel is empty
			for (int channelIndex : allChannelIndices) {
				Collection<IterateUnitsSplitInputReceiver> inputReceivers = channelToInputReceivers.get(channelIndex);
				for (IterateUnitsSplitInputReceiver inputReceiver : inputReceivers) {
					target.putFor(inputReceiver, Collections.<IterateUnit<I>>emptyList());
				}
			}
			return;
		}
		// Units follow the primary batches' first-seen order.
		List<InputBatch> primaryBatches = primaryBatchMap.getOrderedBatches();
		for (InputBatch primaryBatch : primaryBatches) {
			for (int channelIndex : allChannelIndices) {
				InputBatch batchForThisChannel;
				if (channelIndex == primaryChannelIndex) {
					batchForThisChannel = primaryBatch;
				} else {
					InputBatchMap batchMap = channelToBatchInputs.get(channelIndex);
					// getJoin throws when the primary batch has no join to this channel, so every
					// primary batch must name a group for every other channel present.
					InputBatchJoin join = primaryBatch.getJoin(channelIndex);
					// The lookup uses the join's group value as a batch key, which matches the key
					// this channel's batches were stored under. For example, a primary batch
					// joining channel 1 on P1 picks the channel-1 batch whose group value is P1.
					InputBatch joinedBatch = batchMap.tryGetJoinedBatch(controlElement, join);
					if (joinedBatch != null) {
						batchForThisChannel = joinedBatch;
					} else {
						// primary has a join group for this channel, but this channel has no such batch. We create an empty
						// (no-inputs) batch for the iterate unit for this channel
						AbstractGroupValue joinGroupValue = join.getJoinGroupValue();
						IterateUnitGroupingDefinitionImpl emptyGroupingDefinition =
								IterateUnitGroupingDefinitionImpl.begin(controlElement, channelIndex)
								.groupValue(joinGroupValue)
								.finish();
						GroupAndJoins groupAndJoins = GroupAndJoins.withoutJoins(emptyGroupingDefinition);
						batchForThisChannel = new InputBatch(groupAndJoins);
					}
				}
				IterateUnitGroupingDefinition groupingDefinition = batchForThisChannel.getGroupingDefinition();
				List<I> inputs = batchForThisChannel.getInputs();
				// The same unit instance is appended for each receiver of the channel.
				IterateUnit<I> iterateUnit = IterateUnitImpl.create(groupingDefinition, inputs);
				Collection<IterateUnitsSplitInputReceiver> inputReceivers = channelToInputReceivers.get(channelIndex);
				for (IterateUnitsSplitInputReceiver inputReceiver : inputReceivers) {
					// Lists are created per receiver on first use, and units are appended in
					// primary batch order.
					List<IterateUnit<I>> soFar = target.getFor(inputReceiver);
					if (soFar == null) {
						soFar = new ArrayList<IterateUnit<I>>();
						target.putFor(inputReceiver, soFar);
					}
					soFar.add(iterateUnit);
				}
			}
		}
	}

	/**
	 * Without joins each channel is split independently into one unit per batch, in first-seen
	 * order. The same list object is stored for every receiver of that channel.
	 */
	private void splitInBatchesWithoutJoins(WorkflowElement controlElement,
			ByChannelMap<InputBatchMap> channelToBatchInputs,
			ByChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelToInputReceivers,
			IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> target) {
		Set<Integer> allChannelIndices = channelToBatchInputs.getChannels();
		for (int channelIndex : allChannelIndices) {
			List<IterateUnit<I>> iterateUnits = new ArrayList<IterateUnit<I>>();
			InputBatchMap batchMap = channelToBatchInputs.get(channelIndex);
			List<InputBatch> batches = batchMap.getOrderedBatches();
			for (InputBatch batch : batches) {
				IterateUnitGroupingDefinition groupingDefinition = batch.getGroupingDefinition();
				List<I> inputs = batch.getInputs();
				IterateUnit<I> iterateUnit = IterateUnitImpl.create(groupingDefinition, inputs);
				iterateUnits.add(iterateUnit);
			}
			Collection<IterateUnitsSplitInputReceiver> inputReceivers = channelToInputReceivers.get(channelIndex);
			for (IterateUnitsSplitInputReceiver inputReceiver : inputReceivers) {
				target.putFor(inputReceiver, iterateUnits);
			}
		}
	}

	/**
	 * A channel counts as having joins when any of its batches has a join or when it was marked as
	 * an empty primary.
	 */
	private Set<Integer> getChannelIndicesHavingJoins(ByChannelMap<InputBatchMap> channelToBatchInputs) {
		Set<Integer> allChannelIndices = channelToBatchInputs.getChannels();
		Set<Integer> result = new HashSet<Integer>();
		for (int channelIndex : allChannelIndices) {
			InputBatchMap batchInputs = channelToBatchInputs.get(channelIndex);
			if (batchInputs.hasJoins()) {
				result.add(channelIndex);
			}
		}
		return result;
	}

	// splits in units based on identical predetermined grouping definitions (as there is no other
	// information available)

	private List<IterateUnit<I>> splitInIterateUnitsBackcheck(List<I> inputs) {
		// Groups inputs by their exact set of upstream grouping definitions, keeping first-seen
		// order; inputs that are not upstream inputs are warned about and skipped. For example,
		// inputs a, b and c with sets {G1}, {G2} and {G1} give two units: {G1} holding a and c
		// sorted by priority, then {G2} holding b.
		MapOfLists<Set<IterateUnitGroupingDefinition>, I> grouped =
				MapOfLists.createWrapping(new LinkedHashMap<>());
		for (I input : inputs) {
			if (!(input instanceof IterateUnitsSplitInput.UpstreamSplitInput)) {
				warn("Unexpected upstream dependency for backcheck beginning: " + input.getClass().getName());
				continue;
			}
			Set<IterateUnitGroupingDefinition> allIterateUnitGroupings =
					((IterateUnitsSplitInput.UpstreamSplitInput)input).getAllIterateUnitGroupings();
			grouped.add(allIterateUnitGroupings, input);
		}

		List<IterateUnit<I>> result = new ArrayList<IterateUnit<I>>();
		for (Set<IterateUnitGroupingDefinition> groupingDefinitions : grouped.asMap().keySet()) {
			Collection<I> inGrouping = grouped.get(groupingDefinitions);
			List<I> members = environment.sortByPriorities(inGrouping);
			IterateUnit<I> iterateUnit = IterateUnitImpl.fromDefinitions(groupingDefinitions, members);
			result.add(iterateUnit);
		}
		return result;
	}

	/**
	 * Produces one unit per input in priority order, each with a single grouping definition built
	 * from getSimpleGroupValue. No inputs are merged.
	 */
	private List<IterateUnit<I>> splitInIterateUnitsSimple(
			IterateUnitsSplitInputReceiver inputReceiver, List<I> inputs) {
		List<I> orderedInputs = environment.sortByPriorities(inputs);
		List<IterateUnit<I>> result = new ArrayList<IterateUnit<I>>(inputs.size());
		for (I input : orderedInputs) {
			AbstractGroupValue groupValue = getSimpleGroupValue(input);
			// Recomputed for each input, though both values depend only on the receiver.
			WorkflowElement originalControlElement = inputReceiver.getOriginalControlElement();
			int channelIndex = getIterateChannelIndex(inputReceiver, originalControlElement);
			IterateUnitGroupingDefinition groupingDefinition =
					IterateUnitGroupingDefinitionImpl.begin(originalControlElement, channelIndex)
					.groupValue(groupValue).finish();
			Set<IterateUnitGroupingDefinition> groupingDefinitions =
					Collections.singleton(groupingDefinition);
			result.add(IterateUnitImpl.fromDefinitions(groupingDefinitions, Collections.<I>singletonList(input)));
		}
		return result;
	}

	/**
	 * Maps each unit count to the last receiver seen with that count. More than one distinct count
	 * throws, naming one receiver per count. For example, A and B with 3 units and C with 2 give
	 * {3: B, 2: C} and an error. An empty result passes.
	 */
	private void checkSameNumberOfIterateUnits(
			IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> result)
					throws IterateUnitsSplitterException {
		Map<Integer, IterateUnitsSplitInputReceiver> countToRepresentative = new HashMap<>();
		for (IterateUnitsSplitInputReceiverMap.Entry<List<IterateUnit<I>>> entry : result.getEntrySet()) {
			IterateUnitsSplitInputReceiver inputReceiver = entry.getInputReceiver();
			List<IterateUnit<I>> iterateUnits = entry.getValue();
			countToRepresentative.put(iterateUnits.size(), inputReceiver);
		}
		if (countToRepresentative.size() > 1) {
			Collection<String> describeEntries = new ArrayList<>(countToRepresentative.size());
			for (Map.Entry<Integer, IterateUnitsSplitInputReceiver> entry : countToRepresentative.entrySet()) {
				IterateUnitsSplitInputReceiver inputReceiver = entry.getValue();
				int count = entry.getKey();
				describeEntries.add(count + " for " + inputReceiver.toStringForExceptions());
			}
			String msg = "Got distinct number of inputs to iterations: " + StringUtils.join(describeEntries, ", ");
			throw new IterateUnitsSplitterException(msg);
		}
	}

	//// helpers

	private int getIterateChannelIndex(IterateUnitsSplitInputReceiver inputReceiver, WorkflowElement originalControlElement) {
		// Simple mode maps every receiver of the control to channel 0. Any mode other than simple
		// or tandem throws IllegalArgumentException.
		IterateParameters iterateParams = getIterateParameters(originalControlElement);
		IterateChannelMode channelMode = iterateParams.getChannelMode();
		switch (channelMode) {
		case SIMPLE:
			return 0;
		case TANDEM:
			String toChannelClassKey = inputReceiver.getToIterateChannelClassKey();
			if (toChannelClassKey != null) {
				int channelIndex = TandemChannels.getInputChannelIndexByClassKey(toChannelClassKey);
				return channelIndex;
			} else {
				return -1;
			}
		default:
			throw new IllegalArgumentException("Unexpected channel-mode " + channelMode);
		}
	}

	/**
	 * Builds a new IterateParameters around the control's algorithm parameters on every call,
	 * without caching.
	 */
	private IterateParameters getIterateParameters(WorkflowElement originalControlElement) {
		AlgoParameters algoParameters = environment.getAlgoParametersAccessor().getAlgoParameters(originalControlElement);
		return new IterateParameters(algoParameters);
	}

	/**
	 * Compares two predetermined definitions position by position: the same number of join groups,
	 * the same channel at each position, and equivalent join group values. The assert call runs
	 * first, and lhs's group value appears only in messages.
	 */
	private static void checkPredeterminedAreEquivalent(
			PredeterminedIterateUnitDefinitionImpl lhs, PredeterminedIterateUnitDefinitionImpl rhs)
					throws IterateUnitsSplitterException {
		ControlWorkflowAsserts.assertConnectionBasedNestedAreExploded();

		GroupValue groupValue = lhs.getGroupValue();
		String groupName = groupValue.getValue();
		List<JoinGroup> lhsJoinGroups = lhs.getJoinGroups();
		List<JoinGroup> rhsJoinGroups = rhs.getJoinGroups();
		if (lhsJoinGroups.size() != rhsJoinGroups.size()) {
			String msg =
					"Different number of join groups for " + groupName + ": " + lhsJoinGroups.size() +
					" vs " + rhsJoinGroups.size();
			throw new IterateUnitsSplitterException(msg);
		}
		for (int i = 0; i < lhsJoinGroups.size(); ++i) {
			JoinGroup lhsJoinGroup = lhsJoinGroups.get(i);
			JoinGroup rhsJoinGroup = rhsJoinGroups.get(i);
			int lhsJoinChannelIndex = lhsJoinGroup.getJoinChannelIndex();
			int rhsJoinChannelIndex = rhsJoinGroup.getJoinChannelIndex();
			if (lhsJoinChannelIndex != rhsJoinChannelIndex) {
				String msg =
						"Different channels for joins for " + groupName + ": " + lhsJoinChannelIndex + " vs " +
						rhsJoinChannelIndex;
				throw new IterateUnitsSplitterException(msg);
			}
			AbstractGroupValue lhsJoinGroupValue = lhsJoinGroup.getJoinGroupValue();
			AbstractGroupValue rhsJoinGroupValue = rhsJoinGroup.getJoinGroupValue();
			if (!lhsJoinGroupValue.isEquivalentTo(rhsJoinGroupValue)) {
				String msg =
						"Ambiguous join groups for " + groupName + ": " + lhsJoinGroupValue + " vs " +
						rhsJoinGroupValue;
				throw new IterateUnitsSplitterException(msg);
			}
		}
	}

	/**
	 * Returns the auxiliary groupings of each predetermined level from the top down, so the size
	 * equals the nesting depth. Without a predetermined definition it returns an immutable empty
	 * list; otherwise it returns a mutable ArrayList, whose entries InputBatch replaces.
	 */
	private static List<AuxiliaryGroupings> getAuxiliaryGroupingOnPredetermined(IterateUnitGroupingDefinitionImpl groupingDefinition) {
		PredeterminedIterateUnitDefinitionImpl predetermined =
				groupingDefinition.getPredeterminedIterateUnitDefinition();
		if (predetermined == null) {
			return Collections.emptyList();
		}
		List<AuxiliaryGroupings> result = new ArrayList<AuxiliaryGroupings>();
		for (PredeterminedIterateUnitDefinitionImpl current = predetermined; current != null; current = current.getForNested()) {
			AuxiliaryGroupings auxiliaryGroupings = current.getAuxiliaryGroupings();
			result.add(auxiliaryGroupings);
		}
		return result;
	}

	static void assertAuxiliaryNotInNestedPredetermined() {
	}

	/**
	 * Routes warnings through warningReceiver with this class's logger.
	 */
	private void warn(String msg) {
		warningReceiver.warn(LOGGER, msg);
	}

	//// helpers

	private static class ByChannelMap<V> {
		/**
		 * getChannels returns the live key set of this HashMap.
		 */
		private final Map<Integer, V> map = new HashMap<>();

		public void put(int channelIndex, V value) {
			map.put(channelIndex, value);
		}

		public V get(int channelIndex) {
			return map.get(channelIndex);
		}

		public Set<Integer> getChannels() {
			return map.keySet();
		}

		@Override
		public String toString() {
			return map.toString();
		}
	}

	private static class ByControlAndChannelMap<V> {
		/**
		 * Two-level map from control element to its per-channel map. get returns null when either
		 * the control or the channel is missing.
		 */
		private final Map<WorkflowElement, ByChannelMap<V>> map = new HashMap<>();

		public boolean isNotEmpty() {
			return map.size() > 0;
		}

		public V get(WorkflowElement originalControlElement, int channelIndex) {
			ByChannelMap<V> forControl = map.get(originalControlElement);
			if (forControl == null) {
				return null;
			}
			V forChannel = forControl.get(channelIndex);
			return forChannel;
		}

		/**
		 * Creates the per-channel map on the first put for a control.
		 */
		public void put(WorkflowElement originalControlElement, int channelIndex, V value) {
			ByChannelMap<V> forControl = map.get(originalControlElement);
			if (forControl == null) {
				forControl = new ByChannelMap<V>();
				map.put(originalControlElement, forControl);
			}
			forControl.put(channelIndex, value);
		}

		public ByChannelMap<V> getForControl(WorkflowElement originalControlElement) {
			return map.get(originalControlElement);
		}

		public Set<WorkflowElement> getControlElements() {
			return map.keySet();
		}

		@Override
		public String toString() {
			return map.toString();
		}
	}

	private class InputBatchMap {
		/**
		 * LinkedHashMap keeps batches in the order their first inputs arrived, and
		 * getOrderedBatches, and hence the unit order, follows it.
		 */
		private final Map<InputBatchKey, InputBatch> map = new LinkedHashMap<>();
		/**
		 * Set only by markEmptyPrimary, and makes hasJoins true even without batches.
		 */
		private boolean emptyPrimary = false;

		public void addInputCheckConsistentGroups(WorkflowElement controlElement,
				GroupAndJoins groupAndJoins, I input) throws IterateUnitsSplitterException {
			// Checking one existing batch is enough: every later batch was checked against that
			// first one when created, so all share depth and join channels. This also ensures the
			// join lists compared in checkConsistentWith have equal length.
			if (map.size() > 0) {
				InputBatch anyExisting = map.values().iterator().next();
				anyExisting.checkCompatibleWith(controlElement, groupAndJoins);
			}

			InputBatchKey key = groupAndJoins.getKey();
			InputBatch batch = map.get(key);
			// A repeated key must agree on join group names and predetermined join groups. It also
			// narrows the batch's auxiliary values to those shared with the new input.
			if (batch != null) {
				batch.checkConsistentWith(controlElement, groupAndJoins);
				batch.retainCommonAuxiliaryColumns(groupAndJoins);
			} else {
				batch = new InputBatch(groupAndJoins);
				map.put(key, batch);
			}

			// The stored input is the rewritten one rather than the one grouped above: when a
			// nested level exists, its predetermined definition has moved one level down.
			I inputToAdd = replaceWithNextPredeterminedLevel(input);
			batch.addInput(inputToAdd);
		}

		/**
		 * Returns the input unchanged when it has no predetermined definition or no nested level.
		 * Otherwise the environment returns an input carrying the nested definition.
		 */
		private I replaceWithNextPredeterminedLevel(I input) {
			PredeterminedIterateUnitDefinitionImpl predetermined =
					(PredeterminedIterateUnitDefinitionImpl)input.getPredeterminedIterateUnitDefinition();
			if (predetermined == null) {
				return input;
			} else {
				PredeterminedIterateUnitDefinitionImpl forNested = predetermined.getForNested();
				if (forNested == null) {
					return input;
				} else {
					return environment.withPredeterminedIterateUnitDefinition(input, forNested);
				}
			}
		}

		/**
		 * Finds the batch by exact key only, and returns null when this channel has no batch for
		 * the join value.
		 */
		public InputBatch tryGetJoinedBatch(WorkflowElement controlElement, InputBatchJoin join)
				throws IterateUnitsSplitterException {
			InputBatchKey key = join.toInputBatchKey();
			InputBatch byExactMatch = map.get(key);
			return byExactMatch;
		}

		public List<InputBatch> getOrderedBatches() {
			// Returns a new list, so callers cannot change the map through it.
			return new ArrayList<InputBatch>(map.values());
		}

		public boolean hasJoins() {
			if (emptyPrimary) {
				return true;
			}
			for (InputBatch inputBatch : map.values()) {
				if (inputBatch.hasJoins()) {
					return true;
				}
			}
			return false;
		}

		public boolean isEmpty() {
			return map.isEmpty();
		}

		public void markEmptyPrimary() {
			this.emptyPrimary = true;
		}

		@Override
		public String toString() {
			return map.toString();
		}
	}

	private static class GroupAndJoins {
		/**
		 * Shared immutable empty list for groupings without joins.
		 */
		private static final List<InputBatchJoin> JOINS_NONE = Collections.emptyList();
		private static final IterateUnitsSplitOriginKey ORIGIN_IGNORE = null;

		private final IterateUnitGroupingDefinitionImpl groupingDefinition;
		private final List<InputBatchJoin> joins;

		public GroupAndJoins(IterateUnitGroupingDefinitionImpl groupingDefinition, List<InputBatchJoin> joins,
				IterateUnitsSplitOriginKey originKey) {
			this.groupingDefinition = groupingDefinition;
			this.joins = joins;
		}

		public IterateUnitGroupingDefinitionImpl getGroupingDefinition() {
			return groupingDefinition;
		}

		public List<InputBatchJoin> getJoins() {
			return joins;
		}

		/**
		 * The key depends only on the group value, not on joins or auxiliary values, so inputs
		 * with equal group values share a batch even when those other parts differ. The other
		 * parts are checked or merged in InputBatchMap.
		 */
		public InputBatchKey getKey() {
			return new GroupedInputBatchKey(groupingDefinition.getGroupValue());
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(groupingDefinition);
			if (joins.size() > 0) {
				sb.append(" with joins ").append(joins);
			}
			return sb.toString();
		}

		public static GroupAndJoins withoutJoins(
				IterateUnitGroupingDefinitionImpl groupingDefinition) {
			return new GroupAndJoins(groupingDefinition, JOINS_NONE, ORIGIN_IGNORE);
		}

		public static GroupAndJoins withJoins(
				IterateUnitGroupingDefinitionImpl groupingDefinition, List<InputBatchJoin> joins) {
			return new GroupAndJoins(groupingDefinition, joins, ORIGIN_IGNORE);
		}
	}

	private class InputBatch {
		private final GroupAndJoins groupAndJoins;
		/**
		 * Starts as the first input's auxiliary groupings and is narrowed by
		 * retainCommonAuxiliaryColumns as more inputs join.
		 */
		private AuxiliaryGroupings auxiliaryGroupings;
		private final List<I> inputs = new ArrayList<I>();
		/**
		 * Set once a narrowing removed a value, after which getGroupingDefinition restricts the
		 * definition to the surviving columns.
		 */
		private boolean notAllAuxiliaryColumnsWereUnique = false;

		/**
		 * One auxiliary map per predetermined nesting level, top down, each narrowed like
		 * auxiliaryGroupings.
		 */
		private List<AuxiliaryGroupings> predeterminedAuxiliaryColumnMaps;
		/**
		 * Per-level flags parallel to predeterminedAuxiliaryColumnMaps. The array length is fixed
		 * at construction to the number of levels.
		 */
		private final boolean[] notAllAuxiliaryColumnsWereUniqueOnPredetermined;

		public InputBatch(GroupAndJoins groupAndJoins) {
			this.groupAndJoins = groupAndJoins;

			IterateUnitGroupingDefinitionImpl groupingDefinition = groupAndJoins.getGroupingDefinition();
			this.auxiliaryGroupings = groupingDefinition.getAuxiliaryGroupings();
			this.predeterminedAuxiliaryColumnMaps =
					IterateUnitsSplitter.getAuxiliaryGroupingOnPredetermined(groupingDefinition);
			this.notAllAuxiliaryColumnsWereUniqueOnPredetermined = new boolean[predeterminedAuxiliaryColumnMaps.size()];
		}

		/**
		 * Linear search over the joins, throwing when there is no join for the requested channel.
		 */
		public InputBatchJoin getJoin(int joinChannelIndex) throws IterateUnitsSplitterException {
			List<InputBatchJoin> joins = groupAndJoins.getJoins();
			for (InputBatchJoin join : joins) {
				if (joinChannelIndex == join.getJoinChannelIndex()) {
					return join;
				}
			}
			String msg =
					"Missing join group for " + joinChannelIndex + " at " + toStringForException();
			throw new IterateUnitsSplitterException(msg);
		}

		public boolean hasJoins() {
			return groupAndJoins.getJoins().size() > 0;
		}

		public List<I> getInputs() {
			return inputs;
		}

		public void addInput(I input) {
			inputs.add(input);
		}

		/**
		 * Returns the stored definition untouched unless narrowing happened. Auxiliary narrowing
		 * restricts the top-level definition first; then, if predetermined levels exist, the
		 * predetermined chain is rebuilt bottom up.
		 */
		public IterateUnitGroupingDefinition getGroupingDefinition() {
			IterateUnitGroupingDefinitionImpl originalGroupingDefinition = groupAndJoins.getGroupingDefinition();
			IterateUnitGroupingDefinitionImpl result = originalGroupingDefinition;
			if (notAllAuxiliaryColumnsWereUnique) {
				Collection<String> uniqueAuxiliaryColumns = auxiliaryGroupings.getColumns();
				result = result.restrictToUniqueAuxiliaryColumnNames(uniqueAuxiliaryColumns);
			}
			if (predeterminedAuxiliaryColumnMaps.size() > 0) {
				// we need to do two things:
				// 1) pass over the predetermined nesting top-down while collecting all predetermineds
				// 2) process the predetermineds from the bottom up while replacing nested predetermineds

				// 1) collect the predetermineds in this iterate unit's nesting:
				List<PredeterminedIterateUnitDefinitionImpl> topDown =
						new ArrayList<PredeterminedIterateUnitDefinitionImpl>(predeterminedAuxiliaryColumnMaps.size());
				PredeterminedIterateUnitDefinitionImpl originalTopPredetermined =
						result.getPredeterminedIterateUnitDefinition();
				PredeterminedIterateUnitDefinitionImpl cur = originalTopPredetermined;
				// The walk must yield exactly as many levels as predeterminedAuxiliaryColumnMaps
				// has entries. A shorter or longer chain throws an unexpected exception.
				for (int i = 0; i < predeterminedAuxiliaryColumnMaps.size(); ++i) {
					topDown.add(cur);
					if (cur == null) {
						throw new IterateUnitsSplitterUnexpectedException(
								"Reached end of predetermined nesting earlier than expected");
					}
					cur = cur.getForNested();
				}
				if (cur != null) {
					throw new IterateUnitsSplitterUnexpectedException(
							"Reached end of predetermined nesting later than expected");
				}

				// 2) process the predetermineds from the bottom up, perhaps replacing nested predetermineds
				// along the way:
				PredeterminedIterateUnitDefinitionImpl tail = null;
				// Rebuilds from the deepest level up, with tail holding the rebuilt level below. A
				// level is replaced only when it is restricted or when its nested reference
				// differs by identity from tail. For example, with two levels where only level 1
				// was narrowed, level 1 becomes a new object, level 0 gets replaceNested, and the
				// top is replaced.
				for (int i = topDown.size() - 1; i >= 0; --i) {
					PredeterminedIterateUnitDefinitionImpl original = topDown.get(i);
					PredeterminedIterateUnitDefinitionImpl current = original;
					if (this.notAllAuxiliaryColumnsWereUniqueOnPredetermined[i]) {
						AuxiliaryGroupings curUnique = predeterminedAuxiliaryColumnMaps.get(i);
						Collection<String> auxiliaryColumnNames = curUnique.getColumns();
						current = current.restrictToUniqueAuxiliaryColumnNames(auxiliaryColumnNames);
					}
					PredeterminedIterateUnitDefinitionImpl currentForNested = current.getForNested();
					if (currentForNested != tail) {
						current = current.replaceNested(tail);
					}
					tail = current;
				}
				// An identity test at the top is enough because any change below forces a new
				// object at every level above it.
				if (tail != originalTopPredetermined) { // only test for change at top
					result = result.replacePredetermined(tail);
				}
			}
			return result;
		}

		/**
		 * Rejects a new grouping that differs from this batch in nesting depth, join count, or
		 * join channel at any position. Join values may differ here, since the two belong to
		 * different groups.
		 */
		public void checkCompatibleWith(WorkflowElement controlElement, GroupAndJoins incomingGroupAndJoins)
				throws IterateUnitsSplitterException {
			IterateUnitGroupingDefinitionImpl thisGroupingDefinition = groupAndJoins.getGroupingDefinition();
			IterateUnitGroupingDefinitionImpl thatGroupingDefinition = incomingGroupAndJoins.getGroupingDefinition();

			// grouping depth:
			int thisDepth = getGroupingDepth(thisGroupingDefinition);
			int thatDepth = getGroupingDepth(thatGroupingDefinition);
			if (thisDepth != thatDepth) {
				String msg =
						"Different nesting depths for " + controlElement.getName() + ": " +
						thisDepth + " in group " + thisGroupingDefinition.getGroupName() + " vs " +
						thatDepth + " in group " + thatGroupingDefinition.getGroupName();
				throw new IterateUnitsSplitterException(msg);
			}

			// number of join groups:
			List<InputBatchJoin> thisJoins = groupAndJoins.getJoins();
			List<InputBatchJoin> thatJoins = incomingGroupAndJoins.getJoins();
			int thisJoinCount = thisJoins.size();
			int thatJoinCount = thatJoins.size();
			if (thisJoinCount != thatJoinCount) {
				String msg =
						"Different number of join groups for " + controlElement.getName() + ": " +
						thisJoinCount + " in group " + thisGroupingDefinition.getGroupName() + " vs " +
						thatJoinCount + " in group " + thatGroupingDefinition.getGroupName();
				throw new IterateUnitsSplitterException(msg);
			}
			for (int i = 0; i < thisJoinCount; ++i) {
				InputBatchJoin thisJoin = thisJoins.get(i);
				InputBatchJoin thatJoin = thatJoins.get(i);
				int thisJoinChannelIndex = thisJoin.getJoinChannelIndex();
				int thatJoinChannelIndex = thatJoin.getJoinChannelIndex();
				if (thisJoinChannelIndex != thatJoinChannelIndex) {
					String msg =
							"Different channels for joins for " + controlElement.getName() + ": " +
							thisJoinChannelIndex + " in group " + thisGroupingDefinition.getGroupName() + " vs " +
							thatJoinChannelIndex + " in group " + thatGroupingDefinition.getGroupName();
					throw new IterateUnitsSplitterException(msg);
				}
			}
		}

		/**
		 * Returns 1 without a predetermined definition and otherwise the length of the nested
		 * chain. A single-level predetermined definition therefore counts the same as none.
		 */
		private int getGroupingDepth(IterateUnitGroupingDefinitionImpl groupingDefinition) {
			PredeterminedIterateUnitDefinitionImpl predetermined =
					groupingDefinition.getPredeterminedIterateUnitDefinition();
			if (predetermined == null) {
				return 1;
			}

			int depth = 0;
			for (PredeterminedIterateUnitDefinitionImpl current = predetermined; current != null; current = current.getForNested()) {
				++depth;
			}
			return depth;
		}

		// checks that the join group names and the predetermined definitions agree with the incoming grouping
		public void checkConsistentWith(WorkflowElement controlElement, GroupAndJoins incomingGroupAndJoins) throws IterateUnitsSplitterException {
			IterateUnitGroupingDefinitionImpl thisGroupingDefinition = groupAndJoins.getGroupingDefinition();

			// join group names:
			List<InputBatchJoin> thisJoins = groupAndJoins.getJoins();
			List<InputBatchJoin> thatJoins = incomingGroupAndJoins.getJoins();
			// Relies on checkCompatibleWith having run first, which guarantees both join lists
			// have equal length. Joins are compared by their group value strings.
			for (int i = 0; i < thisJoins.size(); ++i) {
				InputBatchJoin thisJoin = thisJoins.get(i);
				InputBatchJoin thatJoin = thatJoins.get(i);
				String thisJoinGroupName = thisJoin.getJoinGroupName();
				String thatJoinGroupName = thatJoin.getJoinGroupName();
				if (!thisJoinGroupName.equals(thatJoinGroupName)) {
					String msg =
							"Ambiguous join groups for " + controlElement.getName() + ": " +
							thisJoinGroupName + " vs " + thatJoinGroupName + " in " + thisGroupingDefinition.getGroupName();
					throw new IterateUnitsSplitterException(msg);
				}
			}

			// predetermined: same groups should have equivalent join groups; the auxiliary groupings are
			// handled in retainCommonAuxiliaryColumns
			PredeterminedIterateUnitDefinitionImpl thisPredetermined =
					thisGroupingDefinition.getPredeterminedIterateUnitDefinition();
			IterateUnitGroupingDefinitionImpl thatGroupingDefinition = incomingGroupAndJoins.getGroupingDefinition();
			PredeterminedIterateUnitDefinitionImpl thatPredetermined =
					thatGroupingDefinition.getPredeterminedIterateUnitDefinition();
			// Predetermined join groups are compared only when both sides have a predetermined
			// definition.
			if (thisPredetermined != null && thatPredetermined != null) {
				checkPredeterminedAreEquivalent(thisPredetermined, thatPredetermined);
			}
		}

		// retain values common across all available columns
		public void retainCommonAuxiliaryColumns(GroupAndJoins incomingGroupAndJoins) {
			// Narrows the top-level auxiliary values to those the incoming grouping has in common,
			// flagging the batch only when the merge changed something.
			IterateUnitGroupingDefinitionImpl thatGroupingDefinition = incomingGroupAndJoins.getGroupingDefinition();
			AuxiliaryGroupings thatAuxiliaryGroupings = thatGroupingDefinition.getAuxiliaryGroupings();
			AuxiliaryGroupings mergedAuxiliaryGroupings =
					AuxiliaryGroupingUtils.removeAuxiliaryValuesNotInCommon(auxiliaryGroupings, thatAuxiliaryGroupings);
			if (!mergedAuxiliaryGroupings.equals(auxiliaryGroupings)) {
				notAllAuxiliaryColumnsWereUnique = true;
				auxiliaryGroupings = mergedAuxiliaryGroupings;
			}

			// on predetermined:
			List<AuxiliaryGroupings> thatOnPredetermined =
					IterateUnitsSplitter.getAuxiliaryGroupingOnPredetermined(thatGroupingDefinition);
			// Mismatched depths are handled in only two shapes. If this batch has one
			// predetermined level and the input none, that level is narrowed against the batch's
			// already narrowed top-level values. In the reverse case, the top-level values are
			// narrowed against the input's single level. Any other mismatch throws.
			if (predeterminedAuxiliaryColumnMaps.size() != thatOnPredetermined.size()) {
				if (predeterminedAuxiliaryColumnMaps.size() == 1 && thatOnPredetermined.size() == 0) {
					AuxiliaryGroupings thisInPredetermined =
							predeterminedAuxiliaryColumnMaps.get(0);
					AuxiliaryGroupings mergedThisInPredetermined =
							AuxiliaryGroupingUtils.removeAuxiliaryValuesNotInCommon(
									thisInPredetermined, auxiliaryGroupings);
					if (!mergedThisInPredetermined.equals(thisInPredetermined)) {
						notAllAuxiliaryColumnsWereUniqueOnPredetermined[0] = true;
						predeterminedAuxiliaryColumnMaps.set(0, mergedThisInPredetermined);
					}
				} else {
					if (
							predeterminedAuxiliaryColumnMaps.size() != 0 ||
							thatOnPredetermined.size() != 1) {
						throw new IterateUnitsSplitterUnexpectedException(
							"Got different depths of auxiliary maps for predetermined: " +
							predeterminedAuxiliaryColumnMaps + " and then " +
							thatOnPredetermined);
					}
					AuxiliaryGroupings thatInPredetermined = thatOnPredetermined.get(0);
					AuxiliaryGroupings mergedWithThat =
							AuxiliaryGroupingUtils.removeAuxiliaryValuesNotInCommon(auxiliaryGroupings, thatInPredetermined);
					if (!mergedWithThat.equals(auxiliaryGroupings)) {
						notAllAuxiliaryColumnsWereUnique = true;
						auxiliaryGroupings = mergedWithThat;
					}
				}
			} else {
				// Equal depths are merged level by level, setting a level's flag only where a
				// value was removed.
				for (int i = 0; i < predeterminedAuxiliaryColumnMaps.size(); ++i) {
					AuxiliaryGroupings lhs = predeterminedAuxiliaryColumnMaps.get(i);
					AuxiliaryGroupings rhs = thatOnPredetermined.get(i);
					AuxiliaryGroupings curMerged =
							AuxiliaryGroupingUtils.removeAuxiliaryValuesNotInCommon(lhs, rhs);
					if (!curMerged.equals(lhs)) {
						notAllAuxiliaryColumnsWereUniqueOnPredetermined[i] = true;
						predeterminedAuxiliaryColumnMaps.set(i, curMerged);
					}
				}
			}
		}

		@Override
		public String toString() {
			return groupAndJoins.toString() + ": " + inputs;
		}

		public String toStringForException() {
			// Uses only the group value, to keep exception messages short.
			return groupAndJoins.getGroupingDefinition().getGroupValue().toString();
		}
	}

	/**
	 * Forces subclasses to define equality and hashing, since keys are looked up in
	 * InputBatchMap's LinkedHashMap.
	 */
	private static abstract class InputBatchKey {
		@Override
		public abstract int hashCode();

		@Override
		public abstract boolean equals(Object obj);
	}

	private static class GroupedInputBatchKey extends InputBatchKey {
		private final AbstractGroupValue groupValue;

		public GroupedInputBatchKey(AbstractGroupValue groupValue) {
			this.groupValue = groupValue;
		}

		@Override
		public int hashCode() {
			// Hashing and equality both go through getEquality, so two group values share a batch
			// exactly when their equality objects are equal.
			return groupValue.getEquality().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof GroupedInputBatchKey) {
				GroupedInputBatchKey that = (GroupedInputBatchKey)obj;
				AbstractGroupValue.BatchGroupEquality thisEquality = this.groupValue.getEquality();
				AbstractGroupValue.BatchGroupEquality thatEquality = that.groupValue.getEquality();
				return thisEquality.equals(thatEquality);
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return groupValue.getValue().toString();
		}
	}

	private static class InputBatchJoin {
		private final int joinChannelIndex;
		private final AbstractGroupValue joinGroupValue;

		public InputBatchJoin(int joinChannelIndex, AbstractGroupValue joinGroupValue) {
			this.joinChannelIndex = joinChannelIndex;
			this.joinGroupValue = joinGroupValue;
		}

		public int getJoinChannelIndex() {
			return this.joinChannelIndex;
		}

		/**
		 * The group value's string; checkConsistentWith compares joins by this name.
		 */
		public String getJoinGroupName() {
			return joinGroupValue.getValue();
		}

		public AbstractGroupValue getJoinGroupValue() {
			return this.joinGroupValue;
		}

		/**
		 * Built the same way as GroupAndJoins.getKey, which lets a primary join value find the
		 * other channel's batch with the same group value.
		 */
		public InputBatchKey toInputBatchKey() {
			return new GroupedInputBatchKey(joinGroupValue);
		}

		@Override
		public String toString() {
			return "join " + joinChannelIndex + " on " + joinGroupValue;
		}
	}

	//// cache:

	private class MetadataValueSourceCache {
		/**
		 * A failed load throws before the put, so it is not cached and is retried on the next
		 * request.
		 */
		private final Map<MetadataValueSourceCacheKey, MetadataValueSource> map = new HashMap<>();

		public MetadataValueSource getMetadataValueSource(WorkflowElement originalControlElement,
				IterateParameters iterateParams, int channelIndex) throws IterateUnitsSplitterException {
			// The key is the control plus the channel. iterateParams is not part of it, so the
			// first parameters seen for a pair decide the cached source.
			MetadataValueSourceCacheKey cacheKey = new MetadataValueSourceCacheKey(originalControlElement, channelIndex);
			MetadataValueSource cached = map.get(cacheKey);
			if (cached != null) {
				return cached;
			}

			String iterateName = originalControlElement.getName();
			MetadataValueSource metadataValueSource;
			try {
				metadataValueSource = metadataValueSourceLoader.getMetadataValueSource(iterateName, iterateParams, channelIndex);
			} catch (IterateMetadataValueSourceLoaderException e) {
				throw new IterateUnitsSplitterException(e.getMessage(), e);
			}
			map.put(cacheKey, metadataValueSource);
			return metadataValueSource;
		}
	}

	private static class MetadataValueSourceCacheKey {
		private final WorkflowElement originalControlElement;
		private final int channelIndex;

		public MetadataValueSourceCacheKey(WorkflowElement originalControlElement, int channelIndex) {
			this.originalControlElement = originalControlElement;
			this.channelIndex = channelIndex;
		}

		@Override
		public int hashCode() {
			// Uses the control element's hash and the channel index, matching equals.
			return Objects.hash(originalControlElement, channelIndex);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof MetadataValueSourceCacheKey) {
				MetadataValueSourceCacheKey that = (MetadataValueSourceCacheKey)obj;
				return this.originalControlElement.equals(that.originalControlElement) && this.channelIndex == that.channelIndex;
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return originalControlElement.getName() + "-" + channelIndex;
		}
	}
}

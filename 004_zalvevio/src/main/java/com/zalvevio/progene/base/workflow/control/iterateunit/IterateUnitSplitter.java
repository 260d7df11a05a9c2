/*
 * Groups the inputs that reach each iteration control element into iterate units and returns, for
 * every input receiver, the list of units it should iterate over. splitInputs collects receivers
 * by control element and channel, and only the first receiver of each channel splits its inputs.
 * Each split piece becomes a SplitUnit in one of three ways: from a definition carried by the
 * input, from the parent of a definition on matching upstream groupings, or through the element's
 * iterate-units mode. Pieces whose group keys are equal merge into one UnitGroup inside the
 * channel's JoinGroups. joinAllElements then pairs every group on the single primary channel with
 * the matching group on each other channel, or passes channels through unchanged when no channel
 * is primary. checkInputCounts finally rejects results in which receivers got different numbers of
 * units, and metadata sources are loaded once per element and channel through the instance-wide
 * MetadataCache.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.IterateChannelMode;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiver;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMap;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitOriginKey;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterException;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.progene.base.workflow.control.LogHandler;
import com.zalvevio.progene.base.workflow.metadata.MetadataBuildException;
import com.zalvevio.progene.base.workflow.metadata.MetadataRuntimeException;
import com.zalvevio.progene.base.workflow.metadata.MetadataSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataSourceLoader;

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

import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Turns iterate-dependencies into iterate-units
 */
public class IterateUnitSplitter<I extends IterateUnitsSplitInput> {

    private static final Logger LOG = ClcLogger.getLogger(ClcLogger.Core, IterateUnitSplitter.class);

    /**
     * Loader that MetadataCache calls only on a cache miss, passing the element name, the iterate
     * parameters and the channel index.
     */
    private final MetadataSourceLoader<? extends MetadataSource> metadataSource;
    private final IterateUnitOperations<I> operations;
    private final LogHandler logSink;
    /**
     * Held for the life of the splitter and never cleared, so a source loaded for an element and
     * channel in one splitInputs call is reused by later calls on the same instance.
     */
    private final MetadataCache metadataCache = new MetadataCache();

    /**
     * Creates a new splitter that will read metadata from the given {@code source}.
     *
     * @param source metadata source
     * @param operations additional operations
     * @param logSink log delegate
     */
    public IterateUnitSplitter(MetadataSourceLoader<? extends MetadataSource> source,
                               IterateUnitOperations<I> operations,
                               LogHandler logSink) {
        this.metadataSource = source;
        this.operations = operations;
        this.logSink = logSink;
    }

    /**
     * Splits input uits into iterate units based on their metadata.
     *
     * @param iterateUnits iteration units without any metadata information
     * @return iteration units with calculated groupings
     * @throws IterateUnitsSplitterException if a problem is encountered
     */
    public IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> splitInputs(
      IterateUnitsSplitInputReceiverMap<List<I>> iterateUnits) throws IterateUnitsSplitterException {
        // Filled in two places: directly in the loop for receivers without a control element, and
        // by joinAllElements for all other receivers.
        IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> rval = new IterateUnitsSplitInputReceiverMapImpl<>(logSink);

        // Both maps are keyed by the receiver's original control element and then by channel
        // index. joinGroups holds the unit groups built for a channel, and channelReceivers holds
        // every receiver feeding that channel.
        ElementChannelMap<JoinGroups> joinGroups = new ElementChannelMap<>();
        ElementChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelReceivers = new ElementChannelMap<>();

        for (IterateUnitsSplitInputReceiverMap.Entry<List<I>> entry : iterateUnits.getEntrySet()) {
            IterateUnitsSplitInputReceiver inputReceiver = entry.getInputReceiver();
            WorkflowElement element = inputReceiver.getOriginalControlElement();
            List<I> inputs = entry.getValue();

            if (element != null) {
                // Returns 0 in simple channel mode. In tandem mode it takes the index from the
                // receiver's channel class key, or -1 when the receiver has none.
                int channelIndex = channelIndexOf(inputReceiver, element);

                // Only the first receiver seen for an element and channel splits inputs. Later
                // receivers on that channel are only recorded, so they receive the same units as
                // the first one and their own inputs are never split.
                Collection<IterateUnitsSplitInputReceiver> receivers = channelReceivers.get(element, channelIndex);
                if (receivers != null) {
                    receivers.add(inputReceiver);
                }
                else {
                    receivers = new ArrayList<>();
                    receivers.add(inputReceiver);
                    channelReceivers.put(element, channelIndex, receivers);

                    // JoinGroups is created together with the receiver list, so it holds exactly
                    // one instance per element and channel.
                    JoinGroups jg = joinGroups.get(element, channelIndex);
                    if (jg == null) {
                        jg = new JoinGroups();
                        joinGroups.put(element, channelIndex, jg);
                    }

                    splitInto(inputReceiver, element, channelIndex, inputs, jg);

                    // with no groups at all, the primary channel is marked explicitly
                    if (jg.hasNoGroups()) {
                        IterateParameters parameters = parametersOf(element);
                        // When splitting produced no groups, hasJoins cannot find the primary from
                        // join entries, so the configured primary index is marked instead.
                        // joinChannel then gives every receiver of the element an empty unit list.
                        int primaryIndex = parameters.metadataPrimaryIndex.get();
                        if (primaryIndex == channelIndex) {
                            jg.markPrimary();
                        }
                    }
                }
            }
            // else, there was no prior iteration
            else {
                // Backcheck receivers bypass JoinGroups entirely: their inputs are grouped by the
                // full set of upstream groupings they carry.
                if (inputReceiver.isBackchecking()) {
                    rval.putFor(inputReceiver, backcheckUnits(inputs));
                }
                else {
                    // Any other receiver without a control element gets one single-input unit per
                    // split piece, with a logged notice.
                    logMessage("Unexpected input receiver - neither original iteration nor backcheck. Splitting as simple.");
                    rval.putFor(inputReceiver, simpleSplit(inputReceiver, inputs));
                }
            }
        }

        // Skipped when no receiver had a control element, because rval is already complete in that
        // case.
        if (joinGroups.hasChannels()) joinAllElements(joinGroups, channelReceivers, rval);

        // at this point, we should have exactly one count of inputs to the iterations
        // if there's more, then the bindings are ambiguous

        checkInputCounts(rval);

        return rval;
    }

    private void splitInto(IterateUnitsSplitInputReceiver receiver, WorkflowElement element, int channelIndex, List<I> inputs, JoinGroups joinGroups) throws IterateUnitsSplitterException {
        IterateParameters parameters = parametersOf(element);
        for (IterateUnitsSplitInput input : operations.splitInputs(inputs)) {
            SplitUnit unit = unitFor(receiver, element, channelIndex, parameters, (I) input);
            joinGroups.addInput(element, unit, (I) input);
        }
    }

    /**
     * Precedence: a definition attached to the input itself wins, then the parent definition found
     * on upstream groupings for this channel, and only then the element's configured iterate-units
     * mode.
     */
    private SplitUnit unitFor(IterateUnitsSplitInputReceiver receiver, WorkflowElement element, int channelIndex, IterateParameters parameters, I input) throws IterateUnitsSplitterException {
        // do we already have a split unit definition?
        PredeterminedIterateUnit predetermined = (PredeterminedIterateUnit) input.getPredeterminedIterateUnitDefinition();
        if (predetermined != null) {
            return predeterminedUnit(element, channelIndex, input, predetermined);
        }

        PredeterminedIterateUnit upstreamDefinition = upstreamDefinition(input, channelIndex);
        if (upstreamDefinition != null) return unitFromDefinition(element, channelIndex, upstreamDefinition);

        // is this a simple input
        return unitByMode(element, channelIndex, parameters, input);
    }

    /**
     * Either branch builds the grouping from the definition and copies each of its ChannelJoins
     * into a JoinEntry. This lets a predetermined unit carry joins and so act as the primary
     * channel in joinChannel.
     */
    private SplitUnit predeterminedUnit(WorkflowElement element, int channelIndex, I input, PredeterminedIterateUnit predetermined) throws IterateUnitsSplitterException {
        // the predetermined definition is used as-is
        if (predetermined.hasJoins() && predetermined.isJoinExploded()) return unitFromNesting(element, channelIndex, predetermined);
        else return buildNestedUnit(element, channelIndex, predetermined);
    }

    /**
     * The mode is read from the element's parameters for each input. An unknown mode raises
     * IllegalArgumentException, which reaches the caller of splitInputs unwrapped.
     */
    private SplitUnit unitByMode(WorkflowElement element,
                                 int channelIndex,
                                 IterateParameters parameters,
                                 I input) throws IterateUnitsSplitterException {
        IterateUnitsMode mode = parameters.iterateUnitsMode.get();
        switch (mode) {
            case SIMPLE:
                return simpleUnit(element, channelIndex, input);
            case PER_INPUT_ELEMENT:
                return perInputUnit(element, channelIndex, input);
            case METADATA:
                return metadataUnit(element, channelIndex, parameters, input);
            default:
                throw new IllegalArgumentException("Unsupported iterate units mode " + mode);
        }
    }

    /**
     * The group value is the input's described name, so pieces whose names produce equal group
     * keys end up in the same UnitGroup.
     */
    private SplitUnit simpleUnit(WorkflowElement element, int channelIndex, I input) throws IterateUnitsSplitterException {
        InputNameGroupValue inputName = inputName(input);
        GroupingDefinition unit = GroupingDefinition.builder(element, channelIndex).groupValue(inputName).build();
        return SplitUnit.of(unit);
    }

    /**
     * A naming failure does not stop the split. The piece gets a failure group value instead, and
     * the warning is written to this class's logger.
     */
    private InputNameGroupValue inputName(I input) {
        try {
            String name = operations.describe(input);
            return InputNameGroupValue.of(name);
        } catch (IterateUnitNameException e) {
            LOG.warn("Failed to get name for " + input + ", it will not show up in the result metadata", e);
            return InputNameGroupValue.ofFailure(e);
        }
    }

    // each input on its own
    private SplitUnit perInputUnit(WorkflowElement element, int channelIndex, I input) throws IterateUnitsSplitterException {
        String inputDescription;
        // Only pieces that come straight from a workflow input carry the original input name used
        // as the group value. Any other piece aborts the whole split with
        // IterateUnitsSplitterException.
        if (input instanceof IterateUnitsSplitInput.OriginalInputSplitInput) {
            inputDescription = ((IterateUnitsSplitInput.OriginalInputSplitInput) input).getOriginalInputName();
        }
        else {
            throw new IterateUnitsSplitterException("Got non-input element upstream in per-input element iteration mode: " + input.getOriginDescription());
        }

        InputElementGroupValue groupValue = new InputElementGroupValue(inputDescription);
        GroupingDefinition unit = GroupingDefinition.builder(element, channelIndex).groupValue(groupValue).build();
        return SplitUnit.of(unit);
    }

    /**
     * The group value comes from the metadata column configured for this channel. For example,
     * with configured columns [sample, lane] and channelIndex 1, the piece's lane value becomes
     * the group value.
     */
    private SplitUnit metadataUnit(WorkflowElement element, int channelIndex, IterateParameters parameters, I input) throws IterateUnitsSplitterException {
        // group based on joined metadata
        GroupingDefinition.Builder builder = GroupingDefinition.builder(element, channelIndex);

        // Looked up per element and channel, so all pieces on one channel share a single loaded
        // source.
        MetadataSource metadataSource = this.metadataCache.metadataFor(element, parameters, channelIndex);

        List<String> columns = parameters.metadataTableColumns.getAll();

        // determine group values for this input
        Collection<String> groupingColumns = new ArrayList<>();

        // The column list is indexed by channel, so it needs an entry for every channel index that
        // reaches here. Otherwise get throws IndexOutOfBoundsException.
        String groupColumn = columns.get(channelIndex);
        String groupingValue = columnValue(metadataSource, input, groupColumn);

        groupingColumns.add(groupColumn);
        builder.groupValue(new ColumnGroupValue(groupColumn, groupingValue));

        Collection<String> availableColumns = metadataColumns(metadataSource);
        List<JoinEntry> joins = null;

        // Only the primary channel records joins. Each other configured column i becomes a
        // JoinEntry for channel i, holding this piece's value in that column. For example, with
        // columns [sample, lane], primary 0 and a piece whose lane is L1, one join to channel 1 on
        // lane=L1 is added.
        if (parameters.metadataPrimaryIndex.get() == channelIndex) {
            // set joins
            joins = new ArrayList<>(columns.size() - 1);
            for (int i = 0; i < columns.size(); i++) {
                if (i == channelIndex) continue;

                String joinColumn = columns.get(i);
                String joinValue = columnValue(metadataSource, input, joinColumn);

                groupingColumns.add(joinColumn);
                ColumnGroupValue join = new ColumnGroupValue(joinColumn, joinValue);
                joins.add(new JoinEntry(i, join));
            }
        }

        // the rest of the columns to auxiliaries
        Map<String, String> auxiliaries = new LinkedHashMap<>();
        // Every column of the source becomes an ordered auxiliary value. Grouping columns are left
        // out only when the assert setting says so. Each lookup goes through columnValue, so a
        // column with no value for this piece fails the split.
        for (String auxColumn : availableColumns) {
            if (ControlWorkflowAsserts.assertDontIncludeGroupingColumnsAmongAuxiliary() && groupingColumns.contains(auxColumn)) {
                continue;
            }

            String auxValue = columnValue(metadataSource, input, auxColumn);
            auxiliaries.put(auxColumn, auxValue);
        }

        // With no auxiliary columns, the builder gets no auxiliary groupings rather than an empty
        // map.
        if (auxiliaries.size() > 0) builder.auxiliaryGroupings(new OrderedAuxiliaryGroupings(auxiliaries));

        GroupingDefinition unit = builder.build();

        // joins stays null on non-primary channels, giving a unit with no join entries. That
        // absence is how primaryChannels tells the primary apart.
        if (joins != null) {
            return SplitUnit.of(unit, joins);
        }
        else {
            return SplitUnit.of(unit);
        }

    }

    /**
     * Checks that the column exists in the source before resolving it. It fetches the column list
     * again on each call and turns both a MetadataBuildException and a null value into
     * IterateUnitsSplitterException.
     */
    private String columnValue(MetadataSource metadataSource, I input, String groupColumn) throws IterateUnitsSplitterException {
        Collection<String> availableColumns = metadataColumns(metadataSource);
        if (!availableColumns.contains(groupColumn)) {
            throw new IterateUnitsSplitterException("Column " + groupColumn + " is not available in " + metadataSource.getDisplayName() + ", got " + availableColumns);
        }

        String groupValue;
        try {
            groupValue = operations.resolveMetadata(metadataSource, input, groupColumn);
        } catch (MetadataBuildException e) {
            throw new IterateUnitsSplitterException(e.getMessage(), e);
        }

        // A missing value is an error, not an empty group value.
        if (groupValue == null) throw new IterateUnitsSplitterException("No value of " + groupColumn + " for " + input + " from " + metadataSource.getDisplayName());

        return groupValue;
    }

    /**
     * Wraps the checked build exception and adds the source's display name to the message.
     */
    private Collection<String> metadataColumns(MetadataSource source) throws IterateUnitsSplitterException {
        try {
            return source.getColumns();
        } catch (MetadataBuildException e) {
            throw new IterateUnitsSplitterException("Failed to get columns in " + source.getDisplayName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The grouping comes from GroupingDefinition.create with the definition itself. Each
     * ChannelJoin becomes a JoinEntry with the same channel and join value, in the same order.
     */
    private SplitUnit unitFromNesting(WorkflowElement element, int channelIndex, PredeterminedIterateUnit nesting) throws IterateUnitsSplitterException {
        GroupingDefinition unit = GroupingDefinition.create(element, channelIndex, nesting);

        List<ChannelJoin> joinList = nesting.getJoins();
        List<JoinEntry> joins = new ArrayList<>(joinList.size());
        for (ChannelJoin join : joinList) {
            int joinChannel = join.getChannelIndex();
            AbstractGroupValue joinValue = join.getJoinValue();

            joins.add(new JoinEntry(joinChannel, joinValue));
        }

        return SplitUnit.of(unit, joins);
    }


    /**
     * A parent definition found upstream is turned into a unit the same way as a predetermined
     * definition without exploded joins.
     */
    private SplitUnit unitFromDefinition(WorkflowElement element, int channelIndex, PredeterminedIterateUnit unit) {
        return buildNestedUnit(element, channelIndex, unit);
    }

    /**
     * The joins list is sized to the definition's join count and keeps its order, which
     * checkCompatible and checkJoins later compare position by position.
     */
    private SplitUnit buildNestedUnit(WorkflowElement element, int channelIndex, PredeterminedIterateUnit definition) {
        GroupingDefinition unit = GroupingDefinition.create(element, channelIndex, definition);

        List<ChannelJoin> nestingJoins = definition.getJoins();
        List<JoinEntry> joins = new ArrayList<>(nestingJoins.size());
        for (ChannelJoin nestingJoin : nestingJoins) {
            int joinChannel = nestingJoin.getChannelIndex();
            AbstractGroupValue joinValue = nestingJoin.getJoinValue();
            joins.add(new JoinEntry(joinChannel, joinValue));
        }

        return SplitUnit.of(unit, joins);
    }

    /**
     * Looks only at upstream groupings for this channel and collects the parent of each
     * predetermined definition. Groupings without a definition or without a parent are skipped.
     * The first parent found is returned, and each later one must pass checkNestingMatch against
     * it or the split fails. Returns null for non-upstream inputs or when nothing matched, which
     * sends unitFor on to the mode.
     */
    private PredeterminedIterateUnit upstreamDefinition(I input, int channelIndex) throws IterateUnitsSplitterException {
        PredeterminedIterateUnit nested = null;

        if (input instanceof IterateUnitsSplitInput.UpstreamSplitInput) {
            IterateUnitsSplitInput.UpstreamSplitInput upstream = (IterateUnitsSplitInput.UpstreamSplitInput) input;
            for (IterateUnitGroupingDefinition upstreamUnit : upstream.getAllIterateUnitGroupings()) {
                GroupingDefinition groupingDefinition = (GroupingDefinition) upstreamUnit;
                if (channelIndex != groupingDefinition.getChannelIndex()) continue;

                PredeterminedIterateUnit predeterminedDefinition = groupingDefinition.getPredeterminedDefinition();
                if (predeterminedDefinition != null && predeterminedDefinition.getParent() != null) {
                    // all parents found for this channel must match
                    PredeterminedIterateUnit parent = predeterminedDefinition.getParent();
                    if (nested != null) {
                        checkNestingMatch(nested, parent);
                    }
                    else {
                        nested = parent;
                    }
                }
            }
        }

        return nested;
    }

    /**
     * Elements are handled independently. channelReceivers has a map for every element in
     * joinGroups because both maps are filled in the same branch of splitInputs.
     */
    private void joinAllElements(ElementChannelMap<JoinGroups> joinGroups, ElementChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelReceivers, IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> rval) throws IterateUnitsSplitterException {
        for (WorkflowElement element : joinGroups.elements()) {
            joinElement(element, joinGroups.channelMap(element), channelReceivers.channelMap(element), rval);
        }
    }

    /**
     * At most one channel may carry joins. For example, channels 0 and 1 both holding units with
     * join entries fail here with the set [0, 1].
     */
    private void joinElement(WorkflowElement element, ChannelMap<JoinGroups> jgs, ChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelReceivers, IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> rval) throws IterateUnitsSplitterException {
        Set<Integer> primaryChannels = primaryChannels(jgs);

        if (primaryChannels.size() > 1) {
            throw new IterateUnitsSplitterException("Expected exactly one channel with joins (i.e., primary) for " + element.getName() + ": " + primaryChannels);
        }

        if (primaryChannels.size() == 1) {
            // one primary
            joinChannel(element, jgs, channelReceivers, primaryChannels.iterator().next(), rval);
        }
        else {
            // no primary
            passThroughElement(element, jgs, channelReceivers, rval);
        }
    }

    /**
     * For each primary group, in first-seen order, adds one unit per channel to every receiver of
     * that channel. Every receiver therefore ends up with one unit per primary group, and the k-th
     * units of all channels belong together.
     */
    private void joinChannel(WorkflowElement element, ChannelMap<JoinGroups> jgs, ChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelReceivers, int primaryChannel, IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> rval) throws IterateUnitsSplitterException {
        Set<Integer> allChannels = jgs.channels();

        JoinGroups groups = jgs.get(primaryChannel);

        if (groups == null) return;

        // Reachable only through markPrimary, because otherwise a primary needs at least one group
        // with joins.
        if (groups.hasNoGroups()) {
            // no joins, just add empty
            for (Integer ch : allChannels) {
                for (IterateUnitsSplitInputReceiver r : channelReceivers.get(ch)) {
                    rval.putFor(r, Collections.emptyList());
                }
            }
            return;
        }

        for (UnitGroup unitGroup : groups.entries()) {
            for (int channelIndex : allChannels) {
                UnitGroup unt;

                if (channelIndex == primaryChannel) {
                    unt = unitGroup;
                }
                else {
                    // join
                    JoinGroups otherGroup = jgs.get(channelIndex);
                    // joinFor throws when the primary group has no join for this channel, so every
                    // primary group must name a partner on every other channel.
                    JoinEntry join = unitGroup.joinFor(channelIndex);
                    // Finds the partner by a key built from the join value, using the same
                    // equality that grouped that channel's pieces.
                    UnitGroup joinUnit = otherGroup.joinEntry(element, join);

                    if (joinUnit == null) {
                        // no matching group on the other channel, add one without inputs
                        AbstractGroupValue value = join.grouping();
                        // The placeholder takes the join value as its group value and has no
                        // inputs, which keeps this channel aligned with the primary.
                        SplitUnit unitDefinition = SplitUnit.of(GroupingDefinition.builder(element, channelIndex).groupValue(value).build());

                        unt = new UnitGroup(unitDefinition);
                    }
                    else {
                        unt = joinUnit;
                    }
                }

                // definition() rebuilds the grouping from the group's merged state on each call. A
                // partner group matched by several primary groups therefore yields a separate unit
                // each time.
                IterateUnitGroupingDefinition definition = unt.definition();
                List<I> inputs = unt.inputs();
                IterateUnitImpl<I> unit = IterateUnitImpl.of(definition, inputs);

                // Each receiver's list is created on first use, and every receiver on the channel
                // gets the same unit object appended.
                for (IterateUnitsSplitInputReceiver inputReceiver : channelReceivers.get(channelIndex)) {
                    List<IterateUnit<I>> iterateUnits = rval.getFor(inputReceiver);
                    if (iterateUnits == null) {
                        iterateUnits = new ArrayList<>();
                        rval.putFor(inputReceiver, iterateUnits);
                    }

                    iterateUnits.add(unit);
                }
            }
        }
    }

    /**
     * With no primary, each channel's groups become units independently, in first-seen order.
     * Every receiver of a channel is given the same list instance.
     */
    private void passThroughElement(WorkflowElement element, ChannelMap<JoinGroups> jgs, ChannelMap<Collection<IterateUnitsSplitInputReceiver>> channelReceivers, IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> rval) {
        for (int channelIndex : jgs.channels()) {
            List<IterateUnit<I>> allUnits = new ArrayList<>();
            JoinGroups groupings = jgs.get(channelIndex);
            for (UnitGroup unitGroup : groupings.entries()) {
                allUnits.add(IterateUnitImpl.of(unitGroup.definition(), unitGroup.inputs()));
            }

            for (IterateUnitsSplitInputReceiver inputReceiver : channelReceivers.get(channelIndex)) {
                rval.putFor(inputReceiver, allUnits);
            }
        }
    }

    /**
     * A channel counts as primary when any of its groups has join entries, or when it was marked
     * primary in splitInputs. Channels without groups contribute nothing.
     */
    private Set<Integer> primaryChannels(ChannelMap<JoinGroups> channelMap) {

        Set<Integer> allChannels = channelMap.channels();
        Set<Integer> primaryChannels = new HashSet<>();
        for (int channelIndex : allChannels) {
            JoinGroups groups = channelMap.get(channelIndex);
            if (groups.hasJoins()) primaryChannels.add(channelIndex);
        }

        return primaryChannels;
    }

    /**
     * Inputs with an equal set of upstream groupings form one unit, and the LinkedHashMap keeps
     * units in first-seen order. Non-upstream inputs are logged and dropped. Splitting runs per
     * unit after grouping, unlike splitInto.
     */
    private List<IterateUnit<I>> backcheckUnits(List<I> inputs) {

        MultiValueMap<Set<IterateUnitGroupingDefinition>, I> groups =
          MultiValueMap.multiValueMap(new LinkedHashMap<Set<IterateUnitGroupingDefinition>, Collection<I>>());

        for (IterateUnitsSplitInput input : inputs) {
            if (!(input instanceof IterateUnitsSplitInput.UpstreamSplitInput)) {
                logMessage("Unexpected upstream dependency for backcheck beginning: " + input.getClass().getName());
                continue;
            }

            Set<IterateUnitGroupingDefinition> groupingDefinitions = ((IterateUnitsSplitInput.UpstreamSplitInput) input).getAllIterateUnitGroupings();
            // The set itself is the map key, so grouping depends on the set's equals and hashCode.
            groups.put(groupingDefinitions, (I) input);
        }

        List<IterateUnit<I>> units = new ArrayList<>();
        for (Set<IterateUnitGroupingDefinition> unitGroupingDefinition : groups.keySet()) {
            Collection<I> unitInputs = groups.getCollection(unitGroupingDefinition);
            List<I> splitInputs = operations.splitInputs(unitInputs);
            // The grouping set becomes the unit's definitions as it is, with the unit's split
            // inputs.
            units.add(IterateUnitImpl.ofCollection(unitGroupingDefinition, splitInputs));
        }

        return units;
    }

    /**
     * Produces one unit per split piece, each holding only that piece and named the same way
     * simpleUnit names it. There is no JoinGroups merging and there are no joins.
     */
    private List<IterateUnit<I>> simpleSplit(IterateUnitsSplitInputReceiver inputReceiver, List<I> inputs) {

        List<I> splitInputs = operations.splitInputs(inputs);

        List<IterateUnit<I>> rval = new ArrayList<>(inputs.size());
        for (I input : splitInputs) {
            InputNameGroupValue inputName = inputName(input);

            WorkflowElement element = inputReceiver.getOriginalControlElement();

            IterateUnit<I> iterateUnit = IterateUnitImpl.ofCollection(
              Collections.singleton(GroupingDefinition.builder(element, channelIndexOf(inputReceiver, element))
                                                      .groupValue(inputName)
                                                      .build()),
              Collections.singletonList(input)
            );

            rval.add(iterateUnit);
        }

        return rval;
    }

    /**
     * Every receiver must end with the same number of units. For example, receivers A, B and C
     * with 3, 3 and 2 units give the counts {3, 2} and throw, naming one receiver per count.
     */
    private void checkInputCounts(IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> iterateUnits) throws IterateUnitsSplitterException {
        Map<Integer, IterateUnitsSplitInputReceiver> counts = new HashMap<>();
        for (IterateUnitsSplitInputReceiverMap.Entry<List<IterateUnit<I>>> entry : iterateUnits.getEntrySet()) {
            IterateUnitsSplitInputReceiver inputReceiver = entry.getInputReceiver();
            List<IterateUnit<I>> inputs = entry.getValue();

            // Keyed by count, so a later receiver with the same count replaces the earlier one,
            // and only one receiver per distinct count appears in the message.
            counts.put(inputs.size(), inputReceiver);
        }

        if (counts.size() > 1) {
            Collection<String> singles = new ArrayList<>(counts.size());
            for (Map.Entry<Integer, IterateUnitsSplitInputReceiver> entry : counts.entrySet()) {
                IterateUnitsSplitInputReceiver iterateUnitsSplitInputReceiver = entry.getValue();
                int count = entry.getKey();

                singles.add(count + " for " + iterateUnitsSplitInputReceiver.toStringForExceptions());
            }

            throw new IterateUnitsSplitterException("Got distinct number of inputs to iterations: " + StringUtils.join(singles, ", "));
        }
    }

    private int channelIndexOf(IterateUnitsSplitInputReceiver inputReceiver, WorkflowElement element) {
        IterateChannelMode iterateChannelMode = parametersOf(element).getChannelMode();
        switch (iterateChannelMode) {
            case SIMPLE:
                return 0;
            case TANDEM:
                String iterateChannelClass = inputReceiver.getToIterateChannelClassKey();
                if (iterateChannelClass != null) {
                    return TandemChannels.getInputChannelIndexByClassKey(iterateChannelClass);
                }
                else {
                    // A tandem receiver without a class key gets -1, and that value is then used
                    // as its channel key like any other.
                    return -1;
                }
            default:
                throw new IllegalArgumentException("Unexpected channel-mode " + iterateChannelMode);
        }
    }

    /**
     * Builds a fresh IterateParameters wrapper on each call from the element's algorithm
     * parameters.
     */
    private IterateParameters parametersOf(WorkflowElement element) {
        AlgoParameters parameters = operations.getParameters().getAlgoParameters(element);
        return new IterateParameters(parameters);
    }

    /**
     * Two definitions match when they have the same number of joins and, position by position, the
     * same channel and join values that report sameAs. Join order therefore matters, and only
     * group1's group value appears in the messages.
     */
    private static void checkNestingMatch(PredeterminedIterateUnit group1, PredeterminedIterateUnit group2) throws IterateUnitsSplitterException {
        ControlWorkflowAsserts.assertConnectionBasedNestedAreExploded();

        String groupValue1 = group1.getGroupValue().getValue();

        List<ChannelJoin> joins1 = group1.getJoins();
        List<ChannelJoin> joins2 = group2.getJoins();

        if (joins1.size() != joins2.size()) {
            throw new IterateUnitsSplitterException("Different number of join groups for " + groupValue1 + ": " + joins1.size() + " vs " + joins2.size());
        }

        // check joins
        for (int i = 0; i < joins1.size(); i++) {
            ChannelJoin channelJoin1 = joins1.get(i);
            ChannelJoin channelJoin2 = joins2.get(i);

            int channelIndex1 = channelJoin1.getChannelIndex();
            int channelIndex2 = channelJoin2.getChannelIndex();
            if (channelIndex1 != channelIndex2) {
                throw new IterateUnitsSplitterException("Different channels for joins for " + groupValue1 + ": " + channelIndex1 + " vs " + channelIndex2);
            }

            AbstractGroupValue join1 = channelJoin1.getJoinValue();
            AbstractGroupValue join2 = channelJoin2.getJoinValue();

            if (!join1.sameAs(join2)) {
                throw new IterateUnitsSplitterException("Ambiguous join groups for " + groupValue1 + ": " + join1 + " vs " + join2);
            }
        }
    }

    /**
     * Flattens the unit's auxiliary groupings into a plain map using GroupingUtils.
     */
    private static Map<String, String> auxiliaryOf(GroupingDefinition unit) {
        return GroupingUtils.toMap(unit.getAuxiliaryGroupings());
    }

    /**
     * Returns one auxiliary map per level of the predetermined chain, starting at the unit's own
     * definition and following parents. A definition with one parent gives two maps. The list is
     * empty when there is no definition, and that empty list gives UnitGroup zero nesting levels.
     */
    private static List<Map<String, String>> nestingMapsOf(GroupingDefinition inputUnit) {
        PredeterminedIterateUnit predetermined = inputUnit.getPredeterminedDefinition();
        if (predetermined == null) return Collections.emptyList();

        List<Map<String, String>> rval = new ArrayList<>();
        while (predetermined != null) {
            rval.add(mapOfAuxiliary(predetermined));
            predetermined = predetermined.getParent();
        }

        return rval;
    }

    /**
     * A HashMap is used, so the order of auxiliary columns is not kept at this level.
     */
    private static Map<String, String> mapOfAuxiliary(PredeterminedIterateUnit predetermined) {
        Map<String, String> map = new HashMap<>();
        collectAuxiliary(predetermined, map);
        return map;
    }

    private static void collectAuxiliary(PredeterminedIterateUnit predetermined, Map<String, String> rval) {

        GroupingUtils.fillMap(predetermined.getAuxiliaryGroupings(), rval);

        noop();
    }

    static void noop() {

    }

    /**
     * Delegates to GroupingUtils.removeUnchanged. mergeAuxiliary uses its boolean result to set
     * nestingChanged and joinFlags.
     */
    private static boolean sameAuxiliary(Map<String, String> auxiliary1, Map<String, String> auxiliary2) {
        return GroupingUtils.removeUnchanged(auxiliary1, auxiliary2);
    }

    /**
     * Sends messages through the supplied LogHandler, tagged with this class's logger.
     */
    private void logMessage(String message) {
        logSink.log(LOG, message);
    }

    //<editor-fold desc="inner classes">
    private static class ElementChannelKey {
        /**
         * Key for MetadataCache, combining the element with a channel index.
         */
        private final WorkflowElement element;
        private final int index;

        public ElementChannelKey(WorkflowElement element, int index) {
            this.element = element;
            this.index = index;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, so equal keys hash alike in the cache's HashMap.
            return Objects.hash(element, index);
        }

        @Override
        public boolean equals(Object o) {
            // instanceof also returns false for null, so equals never dereferences a null
            // argument.
            if (!(o instanceof ElementChannelKey)) {
                return false;
            }

            return element.equals(((ElementChannelKey) o).element) && index == ((ElementChannelKey) o).index;
        }

        @Override
        public String toString() {
            return element.getName() + "-" + index;
        }
    }

    /**
     * Map of channel to value
     */
    private static class ChannelMap<V> {

        /**
         * Backed by a HashMap, so channels() returns keys in hash order rather than insertion
         * order.
         */
        private final Map<Integer, V> values = new HashMap<>();

        public void put(int channelIndex, V jg) {
            values.put(channelIndex, jg);
        }

        public V get(int channelIndex) {
            return values.get(channelIndex);
        }

        /**
         * Returns the live key set. Callers iterate it directly and must not put while iterating.
         */
        public Set<Integer> channels() {
            return values.keySet();
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }

    private static class ElementChannelMap<V> {

        /**
         * Element-level map keyed by WorkflowElement equals and hashCode, with one ChannelMap
         * created on the first put for an element.
         */
        private final Map<WorkflowElement, ChannelMap<V>> channelMaps = new HashMap<>();

        public boolean hasChannels() {
            return channelMaps.size() > 0;
        }

        /**
         * Returns null when either the element or the channel is absent.
         */
        public V get(WorkflowElement element, int channelIndex) {
            ChannelMap<V> map = channelMaps.get(element);
            if (map == null) return null;

            return map.get(channelIndex);
        }

        public void put(WorkflowElement element, int channelIndex, V value) {
            ChannelMap<V> map = channelMaps.get(element);
            if (map == null) {
                map = new ChannelMap<>();
                channelMaps.put(element, map);
            }

            map.put(channelIndex, value);
        }

        /**
         * Returns null for an element that was never put.
         */
        public ChannelMap<V> channelMap(WorkflowElement element) {
            return channelMaps.get(element);
        }

        public Set<WorkflowElement> elements() {
            return channelMaps.keySet();
        }

        @Override
        public String toString() {
            return channelMaps.toString();
        }
    }


    /**
     * Non-static, so it can reach the outer splitter's loader.
     */
    private class MetadataCache {

        private final Map<ElementChannelKey, MetadataSource> cache;

        public MetadataCache() {
            cache = new HashMap<>();
        }

        /**
         * Only successful loads are cached. A failed load throws before put, so a later call for
         * the same key tries again. On a hit, the parameters argument is ignored.
         */
        public MetadataSource metadataFor(WorkflowElement element, IterateParameters parameters, int channelIndex) throws IterateUnitsSplitterException {
            ElementChannelKey key = new ElementChannelKey(element, channelIndex);
            MetadataSource metadataSource = cache.get(key);

            if (metadataSource != null) return metadataSource;

            String elementName = element.getName();

            try {
                // Loads by element name, while the cache key uses the element object and the
                // channel.
                metadataSource = IterateUnitSplitter.this.metadataSource.loadSource(elementName, parameters, channelIndex);
            } catch (MetadataRuntimeException e) {
                throw new IterateUnitsSplitterException(e.getMessage(), e);
            }

            cache.put(key, metadataSource);

            return metadataSource;
        }
    }

    /**
     * Forces subclasses to define equals and hashCode, because keys index the LinkedHashMap in
     * JoinGroups.
     */
    private static abstract class GroupKey {

        @Override
        public abstract int hashCode();

        @Override
        public abstract boolean equals(Object o);
    }

    /**
     * Pairs a grouping with its join entries toward other channels. The grouping's group value
     * decides which UnitGroup receives the input.
     */
    private static class SplitUnit {
        /**
         * Shared empty list for units without joins. It is immutable, so adding to it would throw.
         */
        private final static List<JoinEntry> EMPTY_JOINS = Collections.emptyList();
        private final static IterateUnitsSplitOriginKey NO_ORIGIN_KEY = null;

        private final GroupingDefinition unit;
        private final List<JoinEntry> joins;

        public SplitUnit(GroupingDefinition unit, List<JoinEntry> joins, IterateUnitsSplitOriginKey originKey) {
            this.unit = unit;
            this.joins = joins;
        }

        public GroupingDefinition unit() {
            return unit;
        }

        public List<JoinEntry> joins() {
            return joins;
        }

        /**
         * Creates a new key on each call. Lookups rely on key equality, not identity.
         */
        public GroupKey groupKey() {

            return new GroupingValueKey(unit.getGroupValue());
        }

        @Override
        public String toString() {
            StringBuilder rval = new StringBuilder();
            rval.append(unit);
            // Joins are printed only when present.
            if (joins.size() > 0) rval.append(" with joins ").append(joins);

            return rval.toString();
        }

        public static SplitUnit of(GroupingDefinition unit) {
            return new SplitUnit(unit, EMPTY_JOINS, NO_ORIGIN_KEY);
        }

        public static SplitUnit of(GroupingDefinition unit, List<JoinEntry> joins) {
            return new SplitUnit(unit, joins, NO_ORIGIN_KEY);
        }
    }



    /**
     * Holds one channel's unit groups, keyed by group value in first-seen order, plus the flag set
     * when the channel is marked primary.
     */
    private class JoinGroups {

        private final Map<GroupKey, UnitGroup> joinGroups;
        private boolean primaryMarked;

        public JoinGroups() {
            this.joinGroups = new LinkedHashMap<>();
            primaryMarked = false;
        }

        /**
         * Each unit is first checked against the first group for nesting depth, join count and
         * join channels. It then merges into the group with the same key, after checking join
         * values and merging auxiliary state, or opens a new group. The stored input is lifted one
         * nesting level by resolveInput.
         */
        public void addInput(WorkflowElement element, SplitUnit unpacked, I input) throws IterateUnitsSplitterException {
            // Comparing only with the first group is enough, because every earlier unit passed the
            // same check against it.
            if (joinGroups.size() > 0) {
                // test that they're structurally the same
                UnitGroup unitGroup = joinGroups.values().iterator().next();
                unitGroup.checkCompatible(element, unpacked);
            }

            // look up joins
            GroupKey groupKey = unpacked.groupKey();
            UnitGroup unitGroup = joinGroups.get(groupKey);
            if (unitGroup != null) {
                unitGroup.checkJoins(element, unpacked);
                unitGroup.mergeAuxiliary(unpacked);
            }
            else {
                unitGroup = new UnitGroup(unpacked);
                joinGroups.put(groupKey, unitGroup);
            }

            // now, we need to unpack one level of the PredefinedIterateDefinition, if present
            input = resolveInput(input);

            unitGroup.addInput(input);
        }

        /**
         * Removes one level of nesting: an input whose definition has a parent is re-wrapped by
         * operations with that parent. Inputs with no definition, or with a top-level one, are
         * returned unchanged.
         */
        private I resolveInput(I input) {
            PredeterminedIterateUnit inputDefinition = (PredeterminedIterateUnit) input.getPredeterminedIterateUnitDefinition();
            if (inputDefinition == null) return input;

            PredeterminedIterateUnit parent = inputDefinition.getParent();
            if (parent == null) return input;

            return operations.withDefinition(input, parent);
        }

        /**
         * Looks up the partner group by the join's key, and returns null when this channel has no
         * group for that value.
         */
        public UnitGroup joinEntry(WorkflowElement element, JoinEntry join) throws IterateUnitsSplitterException {
            GroupKey groupKey = join.key();
            return joinGroups.get(groupKey);
        }

        /**
         * Returns a copy of the groups, so callers cannot change the map by editing the list.
         */
        public List<UnitGroup> entries() {
            return new ArrayList<>(joinGroups.values());
        }

        /**
         * True when marked primary or when any group carries joins, which is the test
         * primaryChannels uses.
         */
        public boolean hasJoins() {
            if (primaryMarked) return true;

            for (UnitGroup unitGroup : joinGroups.values()) {
                if (unitGroup.hasJoins()) return true;
            }

            return false;
        }

        public boolean hasNoGroups() {
            return this.joinGroups.isEmpty();
        }

        public void markPrimary() {
            this.primaryMarked = true;
        }

        @Override
        public String toString() {
            return joinGroups.toString();
        }
    }


    /**
     * Gathers the inputs for one group value. It records whether merged units differed at the top
     * level (nestingChanged) or at each nesting level (joinFlags), so definition() can trim
     * auxiliary columns.
     */
    private class UnitGroup {
        private final SplitUnit definition;
        /**
         * Taken from the first unit of the group. Later units are only compared with it, never
         * merged into it.
         */
        private final Map<String, String> auxiliaryValues;
        private final List<I> inputs;
        /**
         * One flag per nesting level of the first unit. A set flag restricts that level's
         * definition in definition().
         */
        private final boolean[] joinFlags;

        private boolean nestingChanged;
        private List<Map<String, String>> nestingMaps;

        public UnitGroup(SplitUnit definition) {
            this.definition = definition;

            GroupingDefinition grouping = definition.unit();

            this.inputs = new ArrayList<>();
            this.nestingChanged = false;
            this.auxiliaryValues = auxiliaryOf(grouping);

            this.nestingMaps = nestingMapsOf(grouping);

            // Sized by the first unit's nesting depth. mergeAuxiliary indexes it only at depths
            // this size allows.
            this.joinFlags = new boolean[nestingMaps.size()];
        }

        /**
         * Returns the first join for the channel in list order, and throws when there is none.
         */
        public JoinEntry joinFor(int channelIndex) throws IterateUnitsSplitterException {
            for (JoinEntry join : this.definition.joins()) {
                if (channelIndex == join.channel()) return join;
            }

            throw new IterateUnitsSplitterException("Missing join group for " + channelIndex + " at " + groupValue());
        }

        public boolean hasJoins() {
            return this.definition.joins().size() > 0;
        }

        public List<I> inputs() {
            return inputs;
        }

        public void addInput(I input) {
            inputs.add(input);
        }

        /**
         * Rebuilt on each call. When nestingChanged is set, the top-level grouping is restricted
         * to this group's auxiliary columns. The predetermined chain must be exactly
         * nestingMaps.size() levels long; it is then rebuilt from the root down, restricting
         * flagged levels and relinking parents. With two levels and joinFlags [false, true], the
         * parent level is restricted and the child is re-parented onto it.
         */
        public IterateUnitGroupingDefinition definition() {

            GroupingDefinition grouping = this.definition.unit();
            // setup auxiliary
            if (nestingChanged) {
                // keep only the auxiliary columns of this group
                grouping = grouping.restrictToColumns(auxiliaryValues.keySet());
            }

            if (nestingMaps.size() > 0) {
                List<PredeterminedIterateUnit> predeterminedDefinitions = new ArrayList<>(nestingMaps.size());
                PredeterminedIterateUnit originalDefinition = grouping.getPredeterminedDefinition();

                PredeterminedIterateUnit def = originalDefinition;
                for (int i = 0; i < nestingMaps.size(); i++) {
                    predeterminedDefinitions.add(def);
                    // A chain shorter than nestingMaps fails here, and one longer fails at the
                    // check after the loop.
                    if (def == null)
                        throw new IterateUnitMessageException("Reached end of predetermined nesting earlier than expected");
                    def = def.getParent();
                }

                if (def != null) throw new IterateUnitMessageException("Reached end of predetermined nesting later than expected");

                // build a chain
                PredeterminedIterateUnit replacement = null;
                for (int i = predeterminedDefinitions.size() - 1; i >= 0; i--) {
                    PredeterminedIterateUnit predeterminedDefinition = predeterminedDefinitions.get(i);

                    // if nesting has changed for this level, restrict it to the auxiliary columns of that level
                    if (joinFlags[i]) {
                        predeterminedDefinition = predeterminedDefinition.withAuxiliaryColumns(nestingMaps.get(i).keySet());
                    }

                    // withParent is called only when the parent object differs, so unchanged
                    // levels keep their objects and the identity check below can tell that nothing
                    // changed.
                    if (predeterminedDefinition.getParent() != replacement) {
                        predeterminedDefinition = predeterminedDefinition.withParent(replacement);
                    }

                    replacement = predeterminedDefinition;
                }

                if (replacement != originalDefinition) {
                    grouping = grouping.withPredefinedDefinition(replacement);
                }
            }

            return grouping;
        }

        public void checkCompatible(WorkflowElement element, SplitUnit unpacked) throws IterateUnitsSplitterException {
            GroupingDefinition mine = this.definition.unit();
            GroupingDefinition theirs = unpacked.unit();

            // Units on one channel must have equal nesting depths, and equal join counts and
            // channels in the same order.
            int myDepth = depthOf(mine);
            int theirDepth = depthOf(theirs);

            if (myDepth != theirDepth) {
                throw new IterateUnitsSplitterException("Different nesting depths for " + element.getName() + ": " + myDepth + " in group " + mine.getGroupName() + " vs " + theirDepth + " in group " + theirs.getGroupName());
            }

            List<JoinEntry> myJoins = this.definition.joins();
            List<JoinEntry> theirJoins = unpacked.joins();
            int myNJoins = myJoins.size();
            int theirNJoins = theirJoins.size();
            if (myNJoins != theirNJoins) {
                throw new IterateUnitsSplitterException("Different number of join groups for " + element.getName() + ": " + myNJoins + " in group " + mine.getGroupName() + " vs " + theirNJoins + " in group " + theirs.getGroupName());
            }

            for (int i = 0; i < myJoins.size(); i++) {
                JoinEntry myJoin = myJoins.get(i);
                JoinEntry thJoin = theirJoins.get(i);

                int myChnl = myJoin.channel();
                int thChnl = thJoin.channel();
                if (myChnl != thChnl) {
                    throw new IterateUnitsSplitterException("Different channels for joins for " + element.getName() + ": " + myChnl + " in group " + mine.getGroupName() + " vs " + thChnl + " in group " + theirs.getGroupName());
                }
            }
        }

        /**
         * Counts the levels of the chain. A unit without a definition counts as depth 1, the same
         * as a single definition without a parent.
         */
        private int depthOf(GroupingDefinition unit) {
            PredeterminedIterateUnit predeterminedDefinition = unit.getPredeterminedDefinition();
            if (predeterminedDefinition == null) return 1;

            int rval = 0;
            PredeterminedIterateUnit d = predeterminedDefinition;
            while (d != null) {
                rval++;
                d = d.getParent();
            }

            return rval;
        }

        /**
         * Join values must be equal strings, position by position. Pairing by index relies on
         * checkCompatible having already matched counts and channels. Nesting is compared only
         * when both units carry a predetermined definition.
         */
        public void checkJoins(WorkflowElement element, SplitUnit candidate) throws IterateUnitsSplitterException {
            GroupingDefinition thisUnit = this.definition.unit();
            List<JoinEntry> myJoins = this.definition.joins();
            List<JoinEntry> snJoins = candidate.joins();
            for (int i = 0; i < myJoins.size(); i++) {
                JoinEntry myJoin = myJoins.get(i);
                JoinEntry sneakyJoin = snJoins.get(i);

                String myValue = myJoin.groupingValue();
                String snValue = sneakyJoin.groupingValue();

                if (!myValue.equals(snValue)) {
                    throw new IterateUnitsSplitterException("Ambiguous join groups for " + element.getName() + ": " + myValue + " vs " + snValue + " in " + thisUnit.getGroupName());
                }
            }

            PredeterminedIterateUnit myDefinition = thisUnit.getPredeterminedDefinition();
            PredeterminedIterateUnit candidateDefinition = candidate.unit().getPredeterminedDefinition();
            if (myDefinition == null || candidateDefinition == null) return;

            checkNestingMatch(myDefinition, candidateDefinition);
        }

        /**
         * Compares the incoming unit's auxiliary maps with this group's: the top-level maps may
         * set nestingChanged, and the per-level maps may set joinFlags. Allowed shapes are equal
         * depths; one level here against none incoming, which compares level 0 with the incoming
         * top-level map; or none here against one incoming. Any other pair of depths throws.
         */
        public void mergeAuxiliary(SplitUnit unpacked) {
            GroupingDefinition unit = unpacked.unit();

            // auxiliary
            Map<String, String> snMap = auxiliaryOf(unit);
            if (sameAuxiliary(this.auxiliaryValues, snMap)) {
                nestingChanged = true;
            }

            List<Map<String, String>> theirNestings = nestingMapsOf(unit);

            if (this.nestingMaps.size() == theirNestings.size() ||
              (this.nestingMaps.size() == 1 && theirNestings.size() == 0)) {
                if (this.nestingMaps.size() == theirNestings.size()) {

                    for (int i = 0; i < this.nestingMaps.size(); i++) {
                        Map<String, String> myMap = this.nestingMaps.get(i);
                        Map<String, String> snMap1 = theirNestings.get(i);
                        if (sameAuxiliary(myMap, snMap1)) {
                            this.joinFlags[i] = true;
                        }
                    }
                }
                else {
                    Map<String, String> snMap1 = this.nestingMaps.get(0);
                    if (sameAuxiliary(snMap1, snMap)) {
                        this.joinFlags[0] = true;
                    }
                }
            }
            else if (this.nestingMaps.size() == 0 && theirNestings.size() == 1) {
                Map<String, String> snMap1 = theirNestings.get(0);
                if (sameAuxiliary(this.auxiliaryValues, snMap1)) {
                    nestingChanged = true;
                }
            }
            else {
                throw new IterateUnitMessageException("Got different depths of auxiliary maps for predetermined: " + nestingMaps + " and then " + theirNestings);
            }
        }


        @Override
        public String toString() {
            return definition.toString() + ": " + inputs;
        }

        public String groupValue() {
            return definition.unit().getGroupValue().toString();
        }
    }

    /**
     * A group key whose equality and hash come from the group value's getEquality, so different
     * value objects with equal equality merge.
     */
    private static class GroupingValueKey extends GroupKey {
        private final AbstractGroupValue grouping;

        public GroupingValueKey(AbstractGroupValue grouping) {

            this.grouping = grouping;
        }

        @Override
        public int hashCode() {
            return grouping.getEquality().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GroupingValueKey)) return false;

            GroupingValueKey key2 = (GroupingValueKey) obj;

            return grouping.getEquality().equals(key2.grouping.getEquality());
        }

        @Override
        public String toString() {
            // Shows the raw group value, which is what appears when JoinGroups is printed.
            return grouping.getValue().toString();
        }
    }

    /**
     * A channel index plus the group value that the partner group on that channel must have.
     */
    private static class JoinEntry {

        private final int channel;
        private final AbstractGroupValue grouping;

        public JoinEntry(int channel, AbstractGroupValue grouping) {

            this.channel = channel;
            this.grouping = grouping;
        }

        public int channel() {
            return channel;
        }

        /**
         * The string value that checkJoins compares with equals.
         */
        public String groupingValue() {
            return grouping.getValue();
        }

        public AbstractGroupValue grouping() {
            return grouping;
        }

        /**
         * Built the same way as SplitUnit.groupKey, so a join lookup finds the partner channel's
         * group with the matching group value.
         */
        public GroupKey key() {
            return new GroupingValueKey(grouping);
        }

        @Override
        public String toString() {
            return "join " + channel + " on " + grouping;
        }
    }
    //</editor-fold>

}

/*
 * Wraps an algorithm as an editable workflow node. innerAdapt fetches the algorithm from the
 * adapter, attaches the element's parameters to it and records its validity state and version;
 * later calls read channels, keys and names from that algorithm. Input and output handler lists
 * are built lazily from the algorithm's channels and sorted modifying-first when any handler
 * modifies. For dynamic-channel algorithms they are rebuilt on channel changes, which fires a
 * change event. Connection checks describe each connection from this element's side and ask the
 * algorithm to align its parameters, while export swaps in workflow-specific long descriptions for
 * parameters.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.RepostOutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.algorithm.parameter.ParameterFactoryManager;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.channel.ChannelModificationEvent;
import com.zalvevio.api.clc.base.workflow.channel.ChannelModificationListener;
import com.zalvevio.api.clc.base.workflow.channel.DynamicChannelAlgo;
import com.zalvevio.api.clc.base.workflow.control.branch.BranchingAlgoMarker;
import com.zalvevio.api.clc.base.workflow.forward.ForwardingAlgoMarker;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowElementHavingCustomizedExport;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.progene.base.workflow.util.WorkflowProgeneBaseTool;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;
import com.zalvevio.progene.base.workflow.editor.ElementState;
import com.zalvevio.progene.base.workflow.event.WorkflowChannelChangeEvent;
import com.zalvevio.progene.base.workflow.util.WorkflowWorkbenchBaseTool;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AlgoWorkflowElement is an EditableWorkflowElement implementation for Algo's.
 * It also contains information about the algo's parameters.
 * 
 */
public class AlgoWorkflowElement extends AbstractWorkflowElement implements
    WorkflowElementHavingCustomizedExport {

    private static final long serialVersionUID = 8067949965200031005L;

    /**
     * The wrapped algorithm, assigned by innerAdapt from the adapter; it stays null when the
     * adapter resolves nothing, and many methods then return empty or false results.
     */
    private Algo algo;
    /**
     * Cached handlers built from the algorithm's input channels; transient, so they are not
     * serialised and are rebuilt by the getter when the cache holds nothing.
     */
    private transient List<EditableWorkflowHandler> inputHandlers;
    private transient List<EditableWorkflowHandler> outputHandlers;
    /**
     * Remembers which algorithm instance already received a channel listener, so
     * setParametersChanged registers at most one listener per algorithm instance.
     */
    private Algo addedChannelListenerFor = null;

    private static final Predicate<InputChannel<?>> INPUT_PREDICATE =
        new Predicate<InputChannel<?>>() {

            @Override
            public boolean isSatisfiedBy(final InputChannel<?> t) {
                // Accepts only optional input channels, those whose multiplicity lower bound is
                // zero; isInput uses it to decide whether every input may stay unconnected.
                return t.getMultiplicity().getLowerBound().intValue() == 0;
            }

        };

    public AlgoWorkflowElement() {
        // NOP;
    }

    /** {@inheritDoc} 
     */
    @Override
    protected ParameterWorkflowElementValue getWriteReplaceValue() {
        return new ParameterWorkflowElementValue();
    }

    /**
     * Return the parameters of the workflow element changed to give the user
     * better understanding of what the parameter value really changes. See
     * {@link com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey}
     * for more information.
     * 
     * @return the parameters of the workflow element adjusted compared to the
     *         stored parameter values {@link #getParameters()}..
     */
    @Override
    public WorkflowElementBeanParameter getParametersForExport() {
        // Without an algorithm there are no interpreters to consult, so the stored parameters are
        // exported unchanged.
        if (algo == null) {
            return getParameters();
        } else {
            Map<String, Parameter<?>> map = algoParameters.asMap();
            Collection<? extends AlgoParametersInterpreter> interpreters =
                algo.getInterpreters(algoParameters);
            for (final AlgoParametersInterpreter interpreter : interpreters) {
                Collection<Key<?>> keyObjects = interpreter.getKeyObjects();
                for (final Key<?> key : keyObjects) {
                    WorkflowSettingsForKey workflowSettings =
                        key.getWorkflowSettings();
                    // A key keeps its stored parameter when it has no workflow settings, no
                    // workflow description, or no parameter under its unique key.
                    if (workflowSettings == null) {
                        continue;
                    }
                    String description = workflowSettings.getDescription();
                    if (description == null) {
                        continue;
                    }
                    String uniqueKey = key.getUniqueKey();
                    Parameter<?> parameter = map.get(uniqueKey);
                    if (parameter == null) {
                        continue;
                    }
                    // The parameter is copied with only its long description replaced by the
                    // workflow description, and the copy is stored under the same unique key, so
                    // the map keeps its size.
                    final Parameter<?> withModifiedDescription =
                        ParameterFactoryManager.getParameterFactory().
                            copyParameter(parameter).longDescription(description).finish();
                    map.put(uniqueKey, withModifiedDescription);
                }
            }
            // The adjusted map becomes the exported bean; keys that no interpreter touched keep
            // their original parameters.
            WorkflowElementBeanParameterInternal parameters =
                WorkflowElementBeanParameterInternal.createFrom(map);
            return parameters;
        }
    }

    @Override
    public boolean isInput() {
        // An element the superclass already marks as input stays one regardless of its algorithm.
        if (super.isInput()) {
            return true;
        }
        if (algo != null) {
            // Any parameter handler rules the element out as an input node, even when its channels
            // alone would qualify.
            if (!getParameterHandlers().isEmpty()) {
                return false;
            }
            // It is incorrect to consider all algorithms with no inputs to be input nodes; output nodes are however really a
            // special case.
            if (algo.getInputChannels().isEmpty()) {
                // With no input channels, the element is an input only if it has at least one
                // output; for example 0 inputs and 2 outputs gives true, while 0 and 0 gives
                // false.
                return algo.getOutputChannels().size() > 0;
            } else {
                // With input channels, the element is an input only if all of them are optional;
                // lower bounds 0 and 1 give false.
                return IterableTools.satisfyAll(algo.getInputChannels(),
                    INPUT_PREDICATE);
            }
        } else {
            return false;
        }

    }

    @Override
    public boolean isOutput() {
        // Besides the superclass flag, an element is an output when its algorithm has inputs but
        // no outputs; an algorithm with neither channel kind is therefore neither input nor
        // output.
        return super.isOutput()
            || ((algo != null)
                && algo.getOutputChannels().isEmpty() && algo
                .getInputChannels().size() > 0);
    }

    /**
     * Retrieves the algo from the adapter and initialises its parameters and
     * the stored version.
     */
    @Override
    protected void innerAdapt() {
        // A null result marks the element UNKNOWN and skips parameter setup, validity check and
        // version recording.
        algo = (Algo) adapter.retrieve(this);
        if (algo == null) {
            valid = ElementState.UNKNOWN;
            return;
        } else {
            // Defaults replace only missing or empty parameters, so stored non-empty values
            // survive re-adaptation.
            if ((algoParameters == null) || algoParameters.asMap().isEmpty()) {
                algoParameters = algo.createNewDefaultParameterObject();
            }
            // Parameters are attached before checkValidity and before the version is read from the
            // algorithm.
            algo.setParameters(algoParameters);
            checkValidity();
            // Version 0 means none is stored yet; the first adaptation records the algorithm's
            // version, and later checks compare against it.
            if (version == 0) {
                version = algo.getVersion();
            }
        }
    }

    /**
     * Check if there is something wrong with this Algo: the version number
     * and whether the algo is enabled for workflows.
     */
    @Override
    public void checkValidity() {
        // Requires a non-null algorithm and an adapter that is a WorkflowElementAdapter. A version
        // mismatch is reported before the workflow-enabled check, so a wrong version hides
        // incompatibility.
        valid = ElementState.VALID;
        if (version != 0 && algo.getVersion() != version) {
            valid = ElementState.WRONG_VERSION;
        } else if (!((WorkflowElementAdapter) adapter).isWorkflowEnabled(algo)) {
            valid = ElementState.WORKFLOW_INCOMPATIBLE;
        }
    }

    /**
     * Returns how many more connections the input channel matching inputRef needs: its lower bound
     * minus the incoming count, never below zero.
     */
    @Override
    public final int missingIncomingConnections(
        Collection<EditableWorkflowConnection> incoming,
        EditableWorkflowHandler inputRef) {
        if (algo == null) {
            return 0;
        }
        // Input nodes never have incoming connections
        if (isInput()) {
            return 0;
        }
        // This indicates that something is wrong anyway so no problem count.
        if (algo.getInputChannels().isEmpty()
            && !algo.getOutputChannels().isEmpty()) {
            return 0;
        }
        // The channel is located through an identity filter on inputRef; when nothing matches, an
        // IllegalArgumentException is thrown rather than a count returned.
        InputChannel<?> inChannel =
            findInputChannel(algo.getInputChannels(), inputRef);
        if (inChannel == null) {
            throw new IllegalArgumentException(
                "No input channel found for " + inputRef);
        } else {
            // With a lower bound of 2 and one incoming connection the result is 1; three incoming
            // connections give 0.
            return checkSize(inChannel.getMultiplicity().getLowerBound(),
                incoming.size());
        }
    }

    private int checkSize(int expected, int actual) {
        // Flooring at zero keeps surplus connections from producing a negative count.
        return Math.max(0, expected - actual);
    }

    /**
     * Name of the contained Algo.classKey;
     */
    @Override
    public final String getCommandId() {
        // Gives an empty string rather than null when no algorithm is present.
        return (algo == null) ? "": algo.getClassKey();
    }

    @Override
    public List<EditableWorkflowHandler> getInputHandlers() {
        if (algo == null) {
            return Collections.emptyList();
        }
        // The list is built from the algorithm's input channels on first use and reused while it
        // holds handlers; the channel listener replaces it when channels change.
        if (Null.isEmpty(inputHandlers)) {
            inputHandlers = getHandlers(algo.getInputChannels());
        }
        return inputHandlers;
    }

    @Override
    public List<EditableWorkflowHandler> getOutputHandlers() {
        if (algo == null) {
            return Collections.emptyList();
        }
        if (Null.isEmpty(outputHandlers)) {
            outputHandlers = getHandlers(algo.getOutputChannels());
        }
        return outputHandlers;
    }

    /**
     * Checks whether the given channel is a repost channel...
     * 
     * @return true, if the given channel class key is reposted
     */
    public boolean isRepostOutputChannel(final String channelClassKey) {
        if (algo == null) {
            return false;
        }
        // Selects the output channel whose class key equals the given one; when none matches,
        // instanceof on null yields false.
        OutputChannel<?> channel =
            IterableTools.filter(algo.getOutputChannels(),
                given -> channelClassKey.equals(given.getClassKey()));
        return channel instanceof RepostOutputChannel<?>;
    }

    private List<EditableWorkflowHandler> getHandlers(
        final Collection<? extends Channel<?>> channelKeys) {
        List<EditableWorkflowHandler> asHandler =
            WorkflowWorkbenchBaseTool.channelsAsHandler(channelKeys);
        // Sorting happens only when at least one handler modifies; otherwise the order from
        // channelsAsHandler is kept, and any sort is done in place on that list.
        if (IterableTools.satisfyAny(asHandler, HAS_MODIFYING)) {
            Collections.sort(asHandler, MODIFYING_FIRST);
        }
        return asHandler;
    }

    private static final Predicate<EditableWorkflowHandler> HAS_MODIFYING =
        new Predicate<EditableWorkflowHandler>() {

            @Override
            public boolean isSatisfiedBy(
                final EditableWorkflowHandler t) {
                return t.isModifying();
            }
        };

    /**
     * Puts modifying handlers first and orders each group by class key. For example B(modifying,
     * key z), C(not, key a) and A(not, key b) sort as B, C, A.
     */
    private static final Comparator<EditableWorkflowHandler> MODIFYING_FIRST =
        new Comparator<EditableWorkflowHandler>() {

            @Override
            public int compare(
                final EditableWorkflowHandler o1,
                final EditableWorkflowHandler o2) {
                if (o1.isModifying() && !o2.isModifying()) {
                    return -1;
                } else if (!o1.isModifying() && o2.isModifying()) {
                    return 1;
                } else {
                    return o1.getClassKey().compareTo(o2.getClassKey());
                }
            }
        };

    /**
     * Check that the connections represent possible configurations of the
     * contained Algo. In practice this corresponds to setting the
     * internally contained Algo parameters properly.
     */
    @Override
    public final void checkConnections(
        final Collection<EditableWorkflowConnection> connections,
        final Target<String> problems) {
        // Nothing is aligned for an invalid element or when there are no connections.
        if (!isValid()) {
            return;
        }
        if (connections.isEmpty()) {
            return;
        }

        // Parameters are reattached first so that alignment acts on this element's current
        // parameter object.
        algo.setParameters(algoParameters);
        // Collecting into a set merges duplicate descriptions, and connections whose handler
        // cannot be described map to null and are dropped.
        Set<ChannelDescription<?>> usedChannels =
            CreateSet.from(
                IterableTools.getMappedAndNullFilteredList(connections,
                    connectionToDescription));
        algo.alignParametersToChannelUse(usedChannels, problems);
    }

    private final transient Mapper<EditableWorkflowConnection, ChannelDescription<?>> connectionToDescription =
        new Mapper<EditableWorkflowConnection, ChannelDescription<?>>() {

            @Override
            public ChannelDescription<?> getMappingOf(
                final EditableWorkflowConnection element) {
                WorkflowHandler relevantHandler;
                EditableWorkflowElement source = element.getSource();
                // Reference comparison decides the side: outgoing connections use their output
                // handler and incoming ones their input handler, so each connection is described
                // by this element's own channel.
                if (AlgoWorkflowElement.this == source) {
                    relevantHandler = element.getOutputReference();

                } else {
                    relevantHandler = element.getInputReference();

                }
                return toDescription(relevantHandler);
            }

        };

    public boolean isPassThrough() {
        return algo instanceof PassThroughAlgoMarker;
    }

    public boolean isPassThroughOutputChannel(final String outputChannelClassKey) {
        if (algo instanceof PassThroughAlgoMarker) {
            return ((PassThroughAlgoMarker) algo)
                .isPassThroughOutputChannel(outputChannelClassKey);
        }
        return false;
    }

    public boolean isTandemPassThrough() {
        if (algo instanceof PassThroughAlgoMarker) {
            return ((PassThroughAlgoMarker) algo).isTandem();
        }
        return false;
    }

    @Override
    protected void setParametersChanged() {
        super.setParametersChanged();
        if ((algo != null) && (algoParameters != null)) {
            // Parameters are reattached only when the algorithm holds a different object, judged
            // by reference.
            if (algo.getParameters() != algoParameters) {
                algo.setParameters(algoParameters);
            }
            // The listener is tied to the current algorithm instance; after re-adaptation yields a
            // new instance, that instance gets its own listener.
            if ((algo instanceof DynamicChannelAlgo)
                && (addedChannelListenerFor != algo)) {
                DynamicChannelAlgo chAlgo = (DynamicChannelAlgo) algo;
                chAlgo.addChannelModificationListener(
                    new AlgoWorkflowElementChannelListener());
                addedChannelListenerFor = algo;
            }
        }
    }

    private class AlgoWorkflowElementChannelListener implements
        ChannelModificationListener {

        @Override
        public void onChannelModifications(
            final ChannelModificationEvent e) {
            // The old lists are kept so the event can report the handlers before and after the
            // change.
            List<EditableWorkflowHandler> oldInputHandlers = inputHandlers;
            List<EditableWorkflowHandler> oldOutputHandlers = outputHandlers;
            // Both lists are rebuilt eagerly from the algorithm's current channels, using the same
            // modifying-first sorting as the getters.
            inputHandlers =
                AlgoWorkflowElement.this
                    .getHandlers(algo.getInputChannels());
            outputHandlers =
                AlgoWorkflowElement.this.getHandlers(algo.getOutputChannels());
            WorkflowChannelChangeEvent elementEvent =
                new WorkflowChannelChangeEvent(AlgoWorkflowElement.this, oldInputHandlers, inputHandlers,
                    oldOutputHandlers, outputHandlers);
            // The event is fired only after both handler lists have been replaced.
            fireEvent(elementEvent);
        }

    }

    public boolean isForwarding() {
        return algo instanceof ForwardingAlgoMarker;
    }

    /*
     * Returns true if the wrapped algorithm has the branched type or subtype
     */
    public boolean isBranching() {
        return algo instanceof BranchingAlgoMarker;
    }

    /*
     * Returns the algo name of the wrapped algorithm
     */
    public String getAlgoName() {
        if (algo == null) {
            return "";
        } else {
            return algo.getName();
        }
    }

    private InputChannel<?> findInputChannel(
        final List<? extends InputChannel<? extends ClcObject>> list,
        final WorkflowHandler ref) {
        // The filter compares channels with the handler through an identity filter, and the result
        // is cast to InputChannel.
        return (InputChannel<?>) IterableTools.filter(list,
            FilterTools.identityFilter(ref));
    }

    /**
     * Converts the given handler to a {@link ChannelDescription}
     *
     * @param handler the handler to convert
     * @return the description, or null if the handler or its type is not available
     */
    public static ChannelDescription<?> toDescription(
        final WorkflowHandler handler) {
        // A null handler, a type whose class cannot be loaded, or a null type all give null
        // instead of a description.
        if (handler == null) {
            return null;
        }
        Class<?> asType;
        try {
            // Only the handler's first type decides the channel's class.
            asType =
                WorkflowBaseTool.asType(WorkflowProgeneBaseTool.firstType(handler));
        } catch (final ClassNotFoundException e) {
            return null;
        }
        if (asType == null) {
            return null;
        }
        // Name, description, class key and multiplicity are copied from the handler, and the
        // multiplicity is cast to Multiplicity.
        return new ChannelDescription(handler.getName(),
            handler.getDescription(), asType,
            handler.getClassKey(), (Multiplicity) handler.getMultiplicity());
    }

    @Override
    protected Collection<Key<?>> getKeys() {
        if (algo == null) {
            return CreateList.of();
        } else {
            // Keys reflect the element's current parameters, whereas getDefaultKeys builds them
            // from a fresh default parameter object.
            return Keys.getAllKeys(algo, algoParameters);
        }
    }

    @Override
    protected Collection<Key<?>> getDefaultKeys() {
        if (algo == null) {
            return CreateList.of();
        } else {
            return Keys.getAllKeys(algo, algo.createNewDefaultParameterObject());
        }
    }

    /**
     * Displays the original algorithm name if it differs from the element name.
     */
    @Override
    public final String toString() {
        String asString = super.toString();

        String algoName = getAlgoName();
        // The note is appended only for a non-empty algorithm name that differs from the element
        // text after trimming; element "My step" and algorithm "Trim" gives "My step (Original
        // name: Trim)".
        if (algoName != null && algoName.length() > 0 && !algoName.trim().equals(asString.trim())) {
            asString += " (Original name: " + algoName + ")";
        }
        return asString;
    }
}

/*
 * Wraps an Algo fetched from the adapter as a workflow element and keeps the algo's parameters,
 * version check and validity in step with the element. Most members return an empty, false, zero
 * or "" result until innerAdapt has set a non-null algo. Input and output roles come from the
 * algo's channel lists. Handler lists are built lazily from the channels, with modifying handlers
 * sorted first, and are rebuilt when a channel-modifying algo reports a change. checkConnections
 * turns each connection into a description of the handler at its other end, so the algo can align
 * its parameters to how its channels are used.
 */
package com.zalvevio.plugins.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.Channel;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.RepostOutputChannel;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.math.misc.Predicate;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.FilterTools;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.progene.base.workflow.WorkflowElementPossiblyPassThrough;
import com.zalvevio.api.progene.base.workflow.util.WorkflowProgeneBaseTool;
import com.zalvevio.data.workflow.ParameterWorkflowElementValue;
import com.zalvevio.progene.base.workflow.channel.ChannelChanges;
import com.zalvevio.progene.base.workflow.channel.ChannelListener;
import com.zalvevio.progene.base.workflow.channel.ChannelModifyingAlgo;
import com.zalvevio.progene.base.workflow.ClcObjectTyped;
import com.zalvevio.progene.base.workflow.ElementHandlersEvent;
import com.zalvevio.progene.base.workflow.PassThroughUtils;
import com.zalvevio.progene.base.workflow.editor.ElementValidState;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class AlgoWorkflowElement extends AbstractWorkflowElement implements WorkflowElementPossiblyPassThrough {
    private static final long serialVersionUID = 8067949965200031005L;
    /**
     * Set by innerAdapt; it stays null while the adapter cannot retrieve an algo, which is why
     * nearly every member checks it first.
     */
    private Algo algo;
    /**
     * Cache rebuilt whenever it is null or empty, which includes the first use after
     * deserialization, since the field is transient.
     */
    private transient List<EditableWorkflowHandler> inputHandlers;
    private transient List<EditableWorkflowHandler> outputHandlers;
    
    /**
     * Remembers which algo instance already got a ChannelChangeListener, so repeated parameter
     * changes register only one listener per instance. A replaced algo gets a new one.
     */
    private Algo addedChannelListenerFor = null;
    /**
     * An input channel counts as optional when its multiplicity's lower bound is 0.
     */
    private final static Predicate<InputChannel<?>> INPUT_PREDICATE = new Predicate<InputChannel<?>>() {
        @Override
        public boolean isSatisfiedBy(InputChannel<?> item) {
            return item.getMultiplicity().getLowerBound() == 0;
        }
    };

    /**
     * Picks the output reference when this element is the connection's source, otherwise the input
     * reference. It yields null when the type class cannot be resolved, and checkConnections drops
     * those nulls.
     */
    private final transient Mapper<EditableWorkflowConnection, ChannelDescription<?>> connectionToDescription = new Mapper<EditableWorkflowConnection, ChannelDescription<?>>() {

        @Override
        public ChannelDescription<?> getMappingOf(EditableWorkflowConnection source) {
            EditableWorkflowHandler opposite;
            if (AlgoWorkflowElement.this == source.getSource()) {
                opposite = source.getOutputReference();
            } else {
                opposite = source.getInputReference();
            }
            try {
                return describeHandler(opposite);
            } catch (ClassNotFoundException e) {
                // the handler's type class could not be resolved
                return null;
            }
        }

        // Returns null when there is no handler or when its first type does not resolve to a
        // class.
        private ChannelDescription describeHandler(WorkflowHandler opposite) throws ClassNotFoundException {
            if (opposite == null) return null;
            Class type = WorkflowBaseTool.asType(WorkflowProgeneBaseTool.firstType(opposite));
            if (type == null) return null;
            return new ChannelDescription(opposite.getName(), opposite.getDescription(), type, opposite.getClassKey(), opposite.getMultiplicity());
        }
    };

    private static final Predicate<EditableWorkflowHandler> HAS_MODIFYING = new Predicate<EditableWorkflowHandler>() {
        @Override
        public boolean isSatisfiedBy(EditableWorkflowHandler item) {
            return item.isModifying();
        }
    };

    /**
     * Orders modifying handlers before non-modifying ones and breaks ties by class key. For
     * example, non-modifying "a" and modifying "b" sort as b, a, while two modifying handlers "b"
     * and "a" sort as a, b.
     */
    private static final Comparator<EditableWorkflowHandler> MODIFYING_FIRST = new Comparator<EditableWorkflowHandler>() {

        @Override
        public int compare(EditableWorkflowHandler o1, EditableWorkflowHandler o2) {
            if (o1.isModifying() && !o2.isModifying()) {
                return -1;
            } else if (!o1.isModifying() && o2.isModifying()) {
                return 1;
            }
            return o1.getClassKey().compareTo(o2.getClassKey());
        }
    };

    @Override
    protected ParameterWorkflowElementValue getWriteReplaceValue() {
        return new ParameterWorkflowElementValue();
    }

    /**
     * Beyond the superclass rule, an element is an input only when it has an algo and no parameter
     * handlers, and the algo either has no inputs but at least one output or has only optional
     * inputs. One input with lower bound 0 qualifies, while one with lower bound 1 does not.
     */
    @Override
    public boolean isInput() {
        if (super.isInput()) return true;
        if (algo == null) return false;
        if (!getParameterHandlers().isEmpty()) return false;
        if (algo.getInputChannels().isEmpty()) return algo.getOutputChannels().size() > 0;
        return IterableTools.satisfyAll(algo.getInputChannels(), INPUT_PREDICATE);
    }

    /**
     * An algo with no output channels and at least one input channel is an output element.
     */
    @Override
    public boolean isOutput() {
        if (super.isOutput()) return true;
        if (algo == null) return false;
        if (!algo.getOutputChannels().isEmpty()) return false;
        return algo.getInputChannels().size() > 0;
    }

    /**
     * Default parameters replace the stored ones only when there are none or their map is empty,
     * so saved values survive re-adapting. The version is recorded after setValidity when it is
     * still 0.0, so the first adapt cannot produce WRONG_VERSION.
     */
    @Override
    protected void innerAdapt() {
        algo = (Algo) adapter.retrieve(this);
        if (algo == null) {
            valid = ElementValidState.UNKNOWN;
            return;
        }
        if (algoParameters == null || algoParameters.asMap().isEmpty()) {
            algoParameters = algo.createNewDefaultParameterObject();
        }
        algo.setParameters(algoParameters);
        setValidity();
        if (version == 0.0) version = algo.getVersion();
    }

    /**
     * Starts at VALID. A version mismatch returns early, so it takes precedence over workflow
     * incompatibility. A stored version of 0.0 skips the version comparison.
     */
    private void setValidity() {
        this.valid = ElementValidState.VALID;
        if (version != 0.0 && algo.getVersion() != version) {
            valid = ElementValidState.WRONG_VERSION;
            return;
        }
        if (!((WorkflowElementAdapter) adapter).isWorkflowEnabled(algo)) {
            valid = ElementValidState.WORKFLOW_INCOMPATIBLE;
        }
    }

    /**
     * Only non-input elements that have input channels, or that lack output channels, count
     * missing connections. All others report 0.
     */
    @Override
    public final int missingIncomingConnections(Collection<EditableWorkflowConnection> connections, EditableWorkflowHandler target) {
        if (algo == null) return 0;
        if (!isInput() && (!algo.getInputChannels().isEmpty() || algo.getOutputChannels().isEmpty())) {
            // A target that matches none of the algo's input channels is an error, not zero.
            InputChannel<?> channel = findInputChannel(algo.getInputChannels(), target);
            if (channel != null) {
                int min = channel.getMultiplicity().getLowerBound();
                // For example, a lower bound of 2 with 1 connection gives 1 missing, and 3
                // connections give 0.
                return checkSize(min, connections.size());
            }
            throw new IllegalArgumentException("No input channel found for " + target);
        }
        return 0;
    }

    private int checkSize(int min, int size) {
        // Clamped at 0, so surplus connections never produce a negative count.
        return Math.max(0, min - size);
    }

    @Override
    public final String getCommandId() {
        if (algo == null) return "";
        return algo.getClassKey();
    }

    @Override
    public List<EditableWorkflowHandler> getInputHandlers() {
        if (algo == null) return Collections.emptyList();
        if (Null.isEmpty(inputHandlers)) {
            inputHandlers = getHandlers(algo.getInputChannels());
        }
        return inputHandlers;
    }

    @Override
    public List<EditableWorkflowHandler> getOutputHandlers() {
        if (algo == null) return Collections.emptyList();
        if (Null.isEmpty(outputHandlers)) {
            outputHandlers = getHandlers(algo.getOutputChannels());
        }
        return outputHandlers;
    }

    /**
     * The first output channel whose class key equals the given key is checked, and the result is
     * true only when that channel is a RepostOutputChannel.
     */
    public boolean isRepostOutputChannel(final String classKey) {
        if (algo == null) return false;
        final OutputChannel<?> channel = IterableTools.filter(algo.getOutputChannels(), new Predicate<Channel<?>>() {
            @Override
            public boolean isSatisfiedBy(Channel<?> input) {
                return classKey.equals(((OutputChannel<?>) input).getClassKey());
            }
        });
        return channel instanceof RepostOutputChannel;
    }

    private List<EditableWorkflowHandler> getHandlers(Collection<? extends Channel<?>> channels) {
        List<EditableWorkflowHandler> temp = PassThroughUtils.toHandlers(channels);
        // Sorting happens only when at least one handler is modifying, so lists with none keep the
        // channel order.
        if (IterableTools.satisfyAny(temp, HAS_MODIFYING)) {
            Collections.sort(temp, MODIFYING_FIRST);
        }
        return temp;
    }

    @Override
    public final void checkConnections(Collection<EditableWorkflowConnection> connections, Target<String> reporter) {
        // Parameters are pushed to the algo before aligning so it works on the element's current
        // values. The Set merges equal descriptions from several connections.
        if (!isValid() || connections.isEmpty()) return;
        algo.setParameters(algoParameters);
        final Set<ChannelDescription<?>> descriptions = CreateSet.from(IterableTools.getMappedAndNullFilteredList(connections, connectionToDescription));
        algo.alignParametersToChannelUse(descriptions, reporter);
    }

    @Override
    public boolean isPassThrough() {
        return algo instanceof ClcObjectTyped;
    }

    @Override
    public boolean isTandemPassThrough() {
        // Tandem pass-through additionally requires the ClcObjectTyped algo to accept ClcObject
        // input.
        if (algo instanceof ClcObjectTyped) {
            return ((ClcObjectTyped) algo).supportsClcObjectInput();
        }
        return false;
    }

    @Override
    protected void setParametersChanged() {
        super.setParametersChanged();
        if (algo == null) return;
        if (algoParameters == null) return;
        // The check compares object identity, so the parameters are re-attached only when the algo
        // holds a different object.
        if (algo.getParameters() != algoParameters) {
            algo.setParameters(algoParameters);
        }
        
        if (algo instanceof ChannelModifyingAlgo && addedChannelListenerFor != algo) {
            ((ChannelModifyingAlgo) algo).addListener(new ChannelChangeListener());
            addedChannelListenerFor = algo;
        }
    }
    
    
    public String getAlgoName() {
        if (algo == null) return "";
        return algo.getName();
    }

    private InputChannel<?> findInputChannel(List<? extends InputChannel<? extends ClcObject>> channels, WorkflowHandler target) {
        // Finds the input channel the identity filter matches against the target handler, or the
        // filter's result when nothing matches.
        return IterableTools.filter(channels, FilterTools.<InputChannel<?>>identityFilter(target));
    }

    @Override
    protected Collection<Key<?>> getKeys() {
        if (algo == null) return CreateList.of();
        return Keys.getAllKeys(algo, algoParameters);
    }

    @Override
    protected Collection<Key<?>> getDefaultKeys() {
        if (algo == null) return CreateList.of();
        // Keys come from a fresh default parameter object, not from algoParameters, so they
        // reflect defaults rather than edits.
        return Keys.getAllKeys(algo, algo.createNewDefaultParameterObject());
    }

    @Override
    public final String toString() {
        String tmpTxt = super.toString();
        String algoName = getAlgoName();
        if (algoName != null && algoName.length() > 0) {
            // The comparison ignores surrounding whitespace. For example, the text "My step" with
            // algo name "Trim" becomes "My step (Original name: Trim)", while "Trim " stays
            // unchanged.
            if (!algoName.trim().equals(tmpTxt.trim())) {
                tmpTxt += " (Original name: " + algoName + ')';
            }
        }
        return tmpTxt;
    }

    /**
     * Listener that reacts to channel changes of the algo.
     */
    private class ChannelChangeListener implements ChannelListener {

        @Override
        public void onChannelsChanged(ChannelChanges changes) {
            // Rebuild handlers and fire an event with the old and new handlers.
            List<EditableWorkflowHandler> oldInputHandlers = inputHandlers;
            // The old lists may still be null if no handlers were requested before the change.
            // Both lists are rebuilt unconditionally so the event carries the before and after
            // state.
            List<EditableWorkflowHandler> oldOutputHandlers = outputHandlers;
            inputHandlers = getHandlers(algo.getInputChannels());
            outputHandlers = getHandlers(algo.getOutputChannels());
            ElementHandlersEvent event = new ElementHandlersEvent(AlgoWorkflowElement.this, oldInputHandlers, inputHandlers, 
                    oldOutputHandlers, outputHandlers);
            fireEvent(event);
        }
    }
}

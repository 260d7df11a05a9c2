/*
 * Defines the Iterate workflow control element, which does no computation itself and instead
 * exposes a configurable number of paired input and output channels. The constructor adds one
 * default input and one default output channel, which match the singleton definitions in
 * currentInputs and currentOutputs. When parameters are set, parametersSet reads the tandem count
 * through an IterateParameters interpreter and derives the wanted definitions for each side. It
 * then rebuilds only the side whose channel identifiers changed, while the channel event count is
 * raised.
 */
package com.zalvevio.progene.base.workflow.control.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.forward.ForwardingAlgoMarker;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IterateAlgo
extends ChannelModifyingControlAlgo
implements WorkflowControlAlgoMarker,
ForwardingAlgoMarker,
PassThroughAlgoMarker {
    public static long algoVersionUID = 7189765958615065877L;
    public static final String NAME = "Iterate";
    public static final double VERSION = 1.0;
    public static final String CLASS_KEY = "workflow_control_iterate";
    /**
     * These use index 0 keys, so the single default channel has the same class key as the first
     * channel of any multi-channel list.
     */
    private static final String INPUT_CHANNEL_CLASS_KEY_SINGLETON = TandemChannels.getInputChannelClassKey(0);
    private static final String OUTPUT_CHANNEL_CLASS_KEY_SINGLETON = TandemChannels.getOutputChannelClassKey(0);
    public static final ChannelDescription<ClcObject> INPUT_CHANNEL = ChannelDescription.create("Inputs", PassThroughAlgoMarker.CHANNEL_CLASS, INPUT_CHANNEL_CLASS_KEY_SINGLETON);
    public static final ChannelDescription<ClcObject> OUTPUT_CHANNEL = ChannelDescription.create("Outputs", PassThroughAlgoMarker.CHANNEL_CLASS, OUTPUT_CHANNEL_CLASS_KEY_SINGLETON);
    /**
     * These shared lists are returned for a count of 1, so parametersSet sees equal lists and
     * skips any rebuild while the count stays at 1.
     */
    private static final List<ChannelDefinition> SINGLE_INPUT = Collections.singletonList(new ChannelDefinition(INPUT_CHANNEL.getClassKey(), INPUT_CHANNEL.getName()));
    private static final List<ChannelDefinition> SINGLE_OUTPUT = Collections.singletonList(new ChannelDefinition(OUTPUT_CHANNEL.getClassKey(), OUTPUT_CHANNEL.getName()));
    /**
     * Holds the definitions last applied to the channels; each is replaced only after that side
     * has been rebuilt.
     */
    private List<ChannelDefinition> currentInputs = SINGLE_INPUT;
    private List<ChannelDefinition> currentOutputs = SINGLE_OUTPUT;
    public IterateAlgo(ApplicationContext aContext) {
        super(aContext);
        this.addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        this.addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    protected IterateParameters getInterpreter(AlgoParameters aParameters) {
        return new IterateParameters(aParameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor aCallableExecutor) throws AlgoException, InterruptedException {
        // Always fails with a warning-level exception that names the element.
        throw new AlgoWarningException(this.getName() + " is not supposed to be run directly");
    }

    @Override
    public String getClassKey() {
        return "workflow_control_iterate";
    }

    @Override
    public String getName() {
        return "Iterate";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    protected void parametersSet() {
        super.parametersSet();
        // A new interpreter is built from the current parameters on each call, so the count read
        // below reflects the latest settings.
        IterateParameters interpreter = this.getInterpreter(this.getParameters());
        List<ChannelDefinition> newInputs = this.determineInputChannels(interpreter);
        List<ChannelDefinition> newOutputs = this.determineOutputChannels(interpreter);
        // Plain list equality is a cheap first test; when both sides match, nothing is rebuilt and
        // no channel event is raised.
        if (!(this.currentInputs.equals(newInputs) && this.currentOutputs.equals(newOutputs))) {
            // The count is raised once around both rebuilds and lowered in the finally block, so
            // it goes back down even if a rebuild throws.
            this.increaseChannelEventCount();
            try {
                // Each side is compared and rebuilt on its own. Going from a count of 1 to 3
                // rebuilds both sides, while lists that differ but have equal identifiers leave
                // that side and its stored definitions unchanged.
                if (!this.areChannelIdentifiersEqual(this.currentInputs, newInputs)) {
                    this.rebuildInputChannels(newInputs);
                    this.currentInputs = newInputs;
                }
                if (!this.areChannelIdentifiersEqual(this.currentOutputs, newOutputs)) {
                    this.rebuildOutputChannels(newOutputs);
                    this.currentOutputs = newOutputs;
                }
            }
            finally {
                this.decreaseChannelEventCount();
            }
        }
    }

    @Override
    public boolean isTandem() {
        return true;
    }

    private List<ChannelDefinition> determineInputChannels(IterateParameters interpreter) {
        // Keys and names come from TandemChannels by index: a count of 3 gives indices 0, 1 and 2,
        // and a count of 0 gives an empty list.
        int count = interpreter.tandemInputOutputCount.get();
        if (1 == count) {
            return SINGLE_INPUT;
        }
        ArrayList<ChannelDefinition> result = new ArrayList<ChannelDefinition>(count);
        for (int loop = 0; loop < count; ++loop) {
            String classKey = TandemChannels.getInputChannelClassKey(loop);
            String name = TandemChannels.getInputChannelName(loop);
            ChannelDefinition channelDefinition = new ChannelDefinition(classKey, name);
            result.add(channelDefinition);
        }
        return result;
    }

    private List<ChannelDefinition> determineOutputChannels(IterateParameters interpreter) {
        // Mirrors determineInputChannels, so both sides are built from the same count.
        int count = interpreter.tandemInputOutputCount.get();
        if (1 == count) {
            return SINGLE_OUTPUT;
        }
        ArrayList<ChannelDefinition> result = new ArrayList<ChannelDefinition>(count);
        for (int loop = 0; loop < count; ++loop) {
            String classKey = TandemChannels.getOutputChannelClassKey(loop);
            String name = TandemChannels.getOutputChannelName(loop);
            ChannelDefinition channelDefinition = new ChannelDefinition(classKey, name);
            result.add(channelDefinition);
        }
        return result;
    }
}

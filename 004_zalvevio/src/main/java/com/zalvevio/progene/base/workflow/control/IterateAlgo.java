/*
 * Workflow control element whose channels are tandem input/output pairs sized by the
 * tandemInputOutputCount parameter; it cannot be run directly, and calculate always throws. The
 * constructor installs one default pair. parametersSet recomputes the wanted channel definitions
 * after every parameter change and rebuilds only the side that differs. It keeps the current
 * definitions in the inputs and outputs fields for the next comparison.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.TandemChannels;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.control.algo.ChannelModifyingControlAlgo;
import com.zalvevio.progene.base.workflow.ClcObjectTyped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IterateAlgo
        extends ChannelModifyingControlAlgo
        implements HiddenAlgo, ClcObjectTyped {

    public static long serialVersionUID = 7189765958615065877L;


    public static final String ITERATE_NAME = "Iterate";

    public static final double VERSION = 1.0;

    public static final String CLASS_KEY = "workflow_control_iterate";

    /**
     * Tandem index 0, so the default single channels use the same class keys as the first channel
     * of a larger tandem set.
     */
    private static final String INPUT_CLASS_KEY = TandemChannels.getInputChannelClassKey(0);

    private static final String OUTPUT_CLASS_KEY = TandemChannels.getOutputChannelClassKey(0);

    public static final ChannelDescription<ClcObject> INPUT_CHANNEL = ChannelDescription.create(
            "Inputs",
            objectClass,
            INPUT_CLASS_KEY);

    public static final ChannelDescription<ClcObject> OUTPUT_CHANNEL = ChannelDescription.create(
            "Outputs",
            objectClass,
            OUTPUT_CLASS_KEY);

    /**
     * Returned as-is when the count is 1, so the stored definitions compare equal to a freshly
     * computed one-channel result.
     */
    private static final List<ChannelDefinition> DEFAULT_INPUTS =
            Collections.singletonList(new ChannelDefinition(INPUT_CHANNEL.getClassKey(), INPUT_CHANNEL.getName()));

    private static final List<ChannelDefinition> DEFAULT_OUTPUTS =
            Collections.singletonList(new ChannelDefinition(OUTPUT_CHANNEL.getClassKey(), OUTPUT_CHANNEL.getName()));

    public IterateAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }


    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // Interprets parameters as IterateParameters, the same type parametersSet reads the
        // channel count from.
        return parseParameters(parameters);
    }
    protected IterateParameters parseParameters(AlgoParameters parameters) {
        return new IterateParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler output,
                          CallableExecutor executor)
            throws AlgoException, InterruptedException {
        // Always fails with a warning naming this element.
        throw new AlgoWarningException(getName() + " is not supposed to be run directly");
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    public String getName() {
        return ITERATE_NAME;
    }

    public double getVersion() {
        return VERSION;
    }

    /**
     * Last published input definitions; starts as the defaults that match the channels added in
     * the constructor.
     */
    private List<ChannelDefinition> inputs = DEFAULT_INPUTS;

    private List<ChannelDefinition> outputs = DEFAULT_OUTPUTS;

    /**
     * After each parameter change, recomputes the channel specs and republishes only the side
     * whose specs differ. If both sides are equal, it returns before increaseChannelEventCount.
     */
    @Override
    protected void parametersSet() {
        super.parametersSet();
        // Parameters are parsed afresh here, after the base class has handled the change.
        IterateParameters parameters = parseParameters(getParameters());
        List<ChannelDefinition> inputs = inputChannelsFor(parameters);
        List<ChannelDefinition> outputs = outputChannelsFor(parameters);
        // List.equals compares definitions element by element, so a new list with equal entries
        // counts as unchanged.
        if (this.inputs.equals(inputs) && this.outputs.equals(outputs)) {
            return;
        }
        // decreaseChannelEventCount runs even if publishing throws. A spec field is replaced only after its
        // publish returns.
        increaseChannelEventCount();
        try {
            // The rebuild decision uses areChannelIdentifiersEqual rather than equals. When it
            // reports the lists as equal, that side keeps both its old channels and its old stored
            // definitions.
            if (!areChannelIdentifiersEqual(this.inputs, inputs)) {
                rebuildInputChannels(inputs);
                this.inputs = inputs;
            }
            if (!areChannelIdentifiersEqual(this.outputs, outputs)) {
                rebuildOutputChannels(outputs);
                this.outputs = outputs;
            }
        } finally {
            decreaseChannelEventCount();
        }
    }

    @Override
    public boolean supportsClcObjectInput() {
        return true;
    }

    private List<ChannelDefinition> inputChannelsFor(IterateParameters parameters) {
        // Example: a count of 3 gives definitions for tandem indices 0, 1 and 2; a count of 0
        // gives an empty list, and a negative count makes the ArrayList constructor throw
        // IllegalArgumentException.
        int channelCount = parameters.tandemInputOutputCount.get();
        if (1 == channelCount) {
            return DEFAULT_INPUTS;
        }
        List<ChannelDefinition> channels = new ArrayList<ChannelDefinition>(channelCount);
        for (int i = 0; i < channelCount; i++) {
            String classKey = TandemChannels.getInputChannelClassKey(i);
            String name = TandemChannels.getInputChannelName(i);
            channels.add(new ChannelDefinition(classKey, name));
        }
        return channels;
    }

    private List<ChannelDefinition> outputChannelsFor(IterateParameters parameters) {
        // Mirrors inputChannelsFor with output keys and names, so both sides are computed from the
        // same count.
        int channelCount = parameters.tandemInputOutputCount.get();
        if (1 == channelCount) {
            return DEFAULT_OUTPUTS;
        }
        List<ChannelDefinition> channels = new ArrayList<ChannelDefinition>(channelCount);
        for (int i = 0; i < channelCount; i++) {
            String classKey = TandemChannels.getOutputChannelClassKey(i);
            String name = TandemChannels.getOutputChannelName(i);
            channels.add(new ChannelDefinition(classKey, name));
        }
        return channels;
    }
}

/*
 * Workflow control element that reads every object from its single input channel, calls
 * createObject() on each one and posts the results, in input order, as one batch to its single
 * output channel. The channels come from shared constants in CopyAlgoConstants, and the getters
 * report fixed key, name and version values.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.CopyAlgoConstants;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.ClcObjectTyped;

import java.util.ArrayList;
import java.util.Collection;

public class CopyAlgo
        extends Algo
        implements ClcObjectTyped,HideAlgoFromCommandLineTools {
    public static final String CLASS_KEY = "workflow_control_copy";
    public static final double VERSION = 1.0;
    public static final String NAME = "Copy";
    public static long serialVersionUID = 0L;

    private static final ChannelDescription<ClcObject> INPUT_CHANNEL = CopyAlgoConstants.INPUT_CHANNEL;
    private static final ChannelDescription<ClcObject> OUTPUT_CHANNEL = CopyAlgoConstants.OUTPUT_CHANNEL;

    /**
     * Registers exactly one input and one output channel; calculate reads from and posts to the
     * channels built from these same descriptions.
     */
    public CopyAlgo(ApplicationContext context) {
        super(context);
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }


    /**
     * Adds no parameters of its own and hands back the base interpreter.
     */
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return super.getInterpreter(params);
    }

    public String getClassKey() {
        return CLASS_KEY;
    }

    public String getName() {
        return NAME;
    }

    public double getVersion() {
        return VERSION;
    }

    @Override
    public void calculate(OutputHandler outputForRun, CallableExecutor callableExecutor)
            throws AlgoException, InterruptedException {
        // Results are gathered first and posted once after the loop, so the output receives
        // nothing until every input has been read; with no inputs an empty collection is posted.
        Collection<ClcObject> copies = new ArrayList<ClcObject>();
        KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
        while (iterator.hasNext()) {
            ClcObject clcObject = iterator.next();
            ClcObject copy = clcObject.createObject();
            copies.add(copy);
        }
        post(OUTPUT_CHANNEL, outputForRun, copies);
    }

}

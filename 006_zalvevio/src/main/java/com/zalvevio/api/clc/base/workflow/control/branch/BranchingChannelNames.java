package com.zalvevio.api.clc.base.workflow.control.branch;

/**
 * It is possible to rename the channels in the GUI so the name here is just a default name if a workflow is created.
 * Unlike class keys, changing the channel names does not invalidate user-defined workflows.
 */
public class BranchingChannelNames {

    /**
     * The visible GUI name of the {@link BranchingChannelClassKeys#PASS_OUTPUT} channel.
     */
    public static final String PASS_OUTPUT = "Pass";

    /**
     * The visible GUI name of the {@link BranchingChannelClassKeys#FAIL_OUTPUT} channel.
     */
    public static final String FAIL_OUTPUT = "Fail";
}

package com.zalvevio.api.clc.base.workflow.control.branch;

/**
 * Class keys for the channels is used to refer to the channels in user-defined workflows.
 * This is static so they are not changed, will survive restarts etc.
 */
public class BranchingChannelClassKeys {

    /**
     * A class key for the channel that is used to (pass through and) output input objects where the condition is true.
     */
    public static final String PASS_OUTPUT = "pass-output";

    /**
     * A class key for the channel that is used to (pass through and) output input objects where the condition is false.
     */
    public static final String FAIL_OUTPUT = "fail-output";
}

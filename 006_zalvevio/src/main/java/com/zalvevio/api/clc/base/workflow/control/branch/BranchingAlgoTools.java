/*
 * Shared helpers for branching algorithms: one posts a batch of objects to an output channel with
 * forwarding output info, the other builds workflow settings for keys that define channels.
 */
package com.zalvevio.api.clc.base.workflow.control.branch;

import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.parameter.keys.WorkflowSettingsForKey;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

public class BranchingAlgoTools {

    public static <T extends ClcObject> void postOutput(OutputChannel<T> outputChannel, Collection<? extends T> toPost) {
        // One OutputInfo is built per call and applied to every object in toPost, marking each as
        // forwarded with the objectForwardedOnlyMoveIntermediate option.
        OutputInfo outputInfo = OutputInfo.begin()
                .objectForwardedOnlyMoveIntermediate()
                .finish();
        OutputChannels.postAll(outputChannel, toPost, outputInfo);
    }

    public static WorkflowSettingsForKey getWorkflowSettingsForChannelDefiningKeys() {
        // A new settings object is built on each call, with ignoreAtRuntime set to true.
        return WorkflowSettingsForKey.begin()
                .ignoreAtRuntime(true)
                .finish();
    }
}

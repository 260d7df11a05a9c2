/*
 * Class key, version and display name of the workflow control Copy algorithm, plus its input and
 * output channel descriptions, both of which carry ClcObject values.
 */
package com.zalvevio.api.clc.base.workflow.control;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.free.datatypes.ClcObject;

public class CopyAlgoConstants {

	public static final String CLASS_KEY = "workflow_control_copy";
	public static final double VERSION = 1.0;
	public static final String NAME = "Copy";

	public static final ChannelDescription<ClcObject> INPUT_CHANNEL = ChannelDescription.create("Input", ClcObject.class, "input");
	// Must be the exact same type as INPUT_CHANNEL.
	public static final ChannelDescription<ClcObject> OUTPUT_CHANNEL = ChannelDescription.create("Output", ClcObject.class, "output");
}

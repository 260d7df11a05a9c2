/*
 * Marker interface that tags an algorithm with both the hide-from-command-line and forwarding
 * marker interfaces at once.
 */
package com.zalvevio.api.clc.base.workflow.control.branch;

import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.clc.base.workflow.forward.ForwardingAlgoMarker;

public interface BranchingAlgoMarker extends HideAlgoFromCommandLineTools, ForwardingAlgoMarker {

}

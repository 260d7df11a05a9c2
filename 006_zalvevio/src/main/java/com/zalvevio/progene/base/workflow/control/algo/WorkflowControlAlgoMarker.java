/*
 * Marks workflow control algorithms such as Iterate; it adds nothing beyond
 * HideAlgoFromCommandLineTools.
 */
package com.zalvevio.progene.base.workflow.control.algo;

import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;

public interface WorkflowControlAlgoMarker
extends HideAlgoFromCommandLineTools {
}

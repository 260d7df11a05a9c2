package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;

/**
 * Marker interface for workflow control elements that are hidden from the
 * command line tools.
 */
public interface HiddenAlgo extends HideAlgoFromCommandLineTools {
}

package com.zalvevio.api.base.algorithm.parameter;

/**
 * Marker interface for algorithms that should be hidden from the command line tools.
 */
public interface HideAlgoFromCommandLineTools {}

package com.zalvevio.api.free.algorithms;

import com.zalvevio.api.free.algorithms.framework.CreateObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.InputObjectsAlgorithm;

/**
 * Joins the input sequences into one. Created by {@link FreeAlgorithmFactory}.
 */
public interface JoinSequencesAlgorithm extends GuiAlgorithm, InputObjectsAlgorithm, CreateObjectsAlgorithm {
}

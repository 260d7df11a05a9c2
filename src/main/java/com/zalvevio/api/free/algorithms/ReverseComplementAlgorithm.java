package com.zalvevio.api.free.algorithms;

import com.zalvevio.api.free.algorithms.framework.CreateObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.InputObjectsAlgorithm;

/**
 * Makes the reverse complement of the input sequences. Created by {@link FreeAlgorithmFactory}.
 */
public interface ReverseComplementAlgorithm extends GuiAlgorithm, InputObjectsAlgorithm, CreateObjectsAlgorithm {
}

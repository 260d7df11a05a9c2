package com.zalvevio.api.free.algorithms;

import com.zalvevio.api.free.algorithms.framework.CreateObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.InputObjectsAlgorithm;

/**
 * Makes a phylogenetic tree of each input alignment. Created by {@link FreeAlgorithmFactory}.
 */
public interface TreeConstructionAlgorithm extends GuiAlgorithm, InputObjectsAlgorithm, CreateObjectsAlgorithm {
}

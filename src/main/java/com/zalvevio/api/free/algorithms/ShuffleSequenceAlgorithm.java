package com.zalvevio.api.free.algorithms;

import com.zalvevio.api.free.algorithms.framework.CreateObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.GuiAlgorithm;
import com.zalvevio.api.free.algorithms.framework.InputObjectsAlgorithm;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;

/**
 * Makes shuffled copies of the input sequences; the inputs are guarded against changes while it runs. Created by {@link FreeAlgorithmFactory}.
 */
public interface ShuffleSequenceAlgorithm extends GuiAlgorithm, InputObjectsAlgorithm, CreateObjectsAlgorithm, PermissionController {
}

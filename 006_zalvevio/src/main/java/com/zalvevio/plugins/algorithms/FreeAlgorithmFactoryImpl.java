/*
 * Supplies the plugin's concrete algorithm for each of four operations that the factory interface
 * asks for: tree construction, shuffling, reverse complement and joining sequences. Each method
 * builds a new instance bound to the given workbench manager, so every call returns a fresh
 * algorithm with its own state. Nothing is cached between calls.
 */
package com.zalvevio.plugins.algorithms;

import com.zalvevio.algorithms.tree.FreeTreeConstructionAlgorithm;
import com.zalvevio.api.free.algorithms.FreeAlgorithmFactory;
import com.zalvevio.api.free.algorithms.JoinSequencesAlgorithm;
import com.zalvevio.api.free.algorithms.ReverseComplementAlgorithm;
import com.zalvevio.api.free.algorithms.ShuffleSequenceAlgorithm;
import com.zalvevio.api.free.algorithms.TreeConstructionAlgorithm;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.algorithms.shuffle.FreeShuffleSequenceAlgorithm;

public class FreeAlgorithmFactoryImpl implements FreeAlgorithmFactory  {
    public TreeConstructionAlgorithm createTreeConstructionAlgorithm(WorkbenchManager manager) {
        TreeConstructionAlgorithm algo = new FreeTreeConstructionAlgorithm(manager);
        return algo;
    }

    @Override
    public ShuffleSequenceAlgorithm createShuffleSequenceAlgorithm(WorkbenchManager manager) {
        return new FreeShuffleSequenceAlgorithm(manager);
    }

    public ReverseComplementAlgorithm createReverseComplementAlgorithm(WorkbenchManager manager) {
        return new FreeReverseComplementAlgorithm(manager);
    }

    @Override
    public JoinSequencesAlgorithm createJoinSequencesAlgorithm(WorkbenchManager manager) {
        return new FreeJoinSequencesAlgorithm(manager);
    }

}

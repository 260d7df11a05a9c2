/*
 * Derives a sample name from the algo's first input object by taking the base part of that
 * object's name, and yields null when the algo has no inputs.
 */
package com.zalvevio.api.clc.workflow.sample;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.free.datatypes.ClcObject;

public class FirstInputObjectSampleNameSource implements SampleNameSource {
    private final Algo algo;

    public FirstInputObjectSampleNameSource(Algo algo) {
        this.algo = algo;
    }

    @Override
    public String getSampleName() {
        KnownEndIterator<? extends ClcObject> inputs = algo.getInputObjectsIterator();
        // With a count below one, next() is never called, and null signals that no sample name is
        // available.
        if (inputs.getElementCount() < 1) {
            return null;
        }

        // Use the base part of the first input's name
        return AlgoOutputNamingTools.extractBaseString(inputs.next().getName());
    }
}

/*
 * A sample that can also iterate over its tag sequences, either all or selected indices.
 */
package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

import java.util.Iterator;

public interface TagBasedRnaSeqSample extends ExperimentalSample {
    Iterator<BasicSequence> getTags(int[] indices);
    Iterator<BasicSequence> getTags();
}

package com.zalvevio.api.main.base.data.experiment;

import java.util.Set;

/**
 *
 * An interface used for algorithms that work on a selectable sample data, for example
 * if an algorithm can choose to work using the original expression values, or the trasformed or normalized values.
 *
 */
public interface SampleDataAlgorithm {
    SampleData getSampleData();
    /**
     * Chooses whether the algorithm works on original, transformed or normalized values.
     */
    void setDataToUse(SampleData dataToUse);
    Set<SampleData> getAvailableSampleData();
}

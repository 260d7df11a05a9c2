package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.process.Activity;

/**
 *
 * Some samples can have arbitrary properties like SNV information. In order to
 * be able to work on the metadata efficiently it should be promoted into columns.
 * This interface is used as a callback, so that a program can ask the objects
 * in the input tree to promote their samples into experiment columns.
 *
 */
public interface SetupExperimentColumnPromotion {

    /**
     * Declared to throw InterruptedException, so a caller must be ready for promotion to stop part
     * way.
     */
    void promoteSamplesOf(Experiment experiment, Activity activity) throws InterruptedException;
    
}

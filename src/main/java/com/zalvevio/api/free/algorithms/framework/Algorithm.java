package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * A calculation run from the workbench by an {@link AlgorithmAction}. What it works on and what it
 * gives back is told by the sub interfaces it implements ({@link InputObjectsAlgorithm},
 * {@link CreateObjectsAlgorithm}, {@link ModifyObjectsAlgorithm}, ...).
 */
public interface Algorithm {

    /**
     * Puts the settings of the algorithm back to their defaults.
     */
    void setToDefault();

    /**
     * Runs the calculation.
     *
     * @throws AlgorithmException if the algorithm can not proceed, or has something to tell the user
     * @throws InterruptedException if the run was stopped
     */
    void calculate() throws PersistenceException, AlgorithmException, InterruptedException;
}

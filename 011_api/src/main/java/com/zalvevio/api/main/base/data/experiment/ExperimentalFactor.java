package com.zalvevio.api.main.base.data.experiment;

import java.util.List;

/**
 * A factor of an Experiment; each of its groups names it back through getFactor.
 */
public interface ExperimentalFactor extends Experimental {

    /**
     * All groups of this factor
     * @return the groups
     */
    public List<ExperimentalGroup> getGroups();

    /**
     * All samples of this factor
     * @return the samples of this factor
     */
    public List<ExperimentalSample> getSamples();

    /**
     * @return the row count
     */
    public int getRowCount();

}

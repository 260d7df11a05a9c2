package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Common base of the objects that belong to an experiment.
 */
public interface Experimental extends ClcObject {

   /**
    * @return the parent experiment
    */
   public Experiment getExperiment();

}

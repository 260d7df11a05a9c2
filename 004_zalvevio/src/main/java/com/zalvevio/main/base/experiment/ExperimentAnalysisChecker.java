/*
 * Reports whether any Experiment among the objects has an analysis column keyed by the given
 * analysis type. Other objects are ignored, and the first match returns true.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

import java.util.Set;

public class ExperimentAnalysisChecker {
    public static boolean containsAnalysis(ClcObject[] objects, StatisticalAnalysisEnum statisticalAnalysisEnum) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof Experiment) {
                // The key set is cast through a raw Set so it can be iterated as AnalysisKey.
                for (AnalysisKey analysisKey : (Set<AnalysisKey>) (Set) ((Experiment) objects[i]).getAnalysisColumns().keySet()) {
                    if (analysisKey.getAnalysisEnum().equals(statisticalAnalysisEnum))
                        return true;
                }
            }
        }

        return false;
    }
}

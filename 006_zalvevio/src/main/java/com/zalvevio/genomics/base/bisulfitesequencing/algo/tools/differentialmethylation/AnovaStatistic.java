package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.inference.OneWayAnova;

public class AnovaStatistic implements WindowStatistic {

    private final OneWayAnova oneWayAnova;


    public AnovaStatistic() {
        oneWayAnova = new OneWayAnova();
    }


    @Override
    public DifferentiallyMethylatedRegion calculate(Window window) {

        List<double[]> groupData = new ArrayList<double[]>(2);
        groupData.add(window.getCaseMethylationLevelMeans());
        groupData.add(window.getControlMethylationLevelMeans());
        double pValue;
        int caseSampleCount = window.getCaseSampleCount();
        int controlSampleCount = window.getControlSampleCount();
        // One-way ANOVA needs at least two values in each group, so windows with fewer case or
        // control samples get no test.
        if (caseSampleCount >= 2 && controlSampleCount >= 2) {
            pValue = oneWayAnova.anovaPValue(groupData);
        } else {
            // A p-value of -1 marks "not computed"; the caller drops any window whose p-value is
            // below 0.
            pValue = -1d;
        }
        return new DifferentiallyMethylatedRegion(
                window.getInterval(),
                window.getGroupCount(),
                caseSampleCount,
                window.getCaseCoverageSum(),
                window.getCaseMethylatedCoverageSum(),
                controlSampleCount,
                window.getControlCoverageSum(),
                window.getControlMethylatedCoverageSum(),
                pValue);
    }
}

/*
 * Carries the two outputs of SeedCounter.countSeeds: the seed table with one entry per reference
 * seed, and the report elements built from the same counts.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTable;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.List;

public class SeedCounterResults {
    
    private SmallRnaSeedTable smallRnaSeedTable;
    private List<ReportElement> reportElements;

    public SeedCounterResults(SmallRnaSeedTable smallRnaSeedTable, List<ReportElement> reportElements) {
        this.smallRnaSeedTable = smallRnaSeedTable;
        this.reportElements = reportElements;
    }

    public SmallRnaSeedTable getSmallRnaSeedTable() {
        return this.smallRnaSeedTable;
    }
    
    /**
     * As filled by countSeeds, this list holds a single element, the seeds report section.
     */
    public List<ReportElement> getReportElements() {
        return this.reportElements;
    }
}

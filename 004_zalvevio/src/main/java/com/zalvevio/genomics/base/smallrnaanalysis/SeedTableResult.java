/*
 * Holds a small RNA seed table together with its list of report elements; the list is stored as
 * given and returned by the getter, and no setters are offered.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTable;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.List;

public class SeedTableResult
{
    private SmallRnaSeedTable seedTable;
    
    private List<ReportElement> reports;

    public SeedTableResult(final SmallRnaSeedTable seedTable, final List<ReportElement> reports)
    {
        this.seedTable = seedTable;
        this.reports = reports;
    }

    public SmallRnaSeedTable getSeedTable()
    {
        return seedTable;
    }

    public List<ReportElement> getReports()
    {
        return reports;
    }

}

package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems;

/**
 * Data item made by SampleReportFactory.createClcObjectUrlDataItem from a single link.
 */
public interface ClcObjectUrlDataItem {

    /**
     * Get the CLC url of the object
     *
     * @return the CLC url of the object
     */
    public String getClcUrl();

}

package com.zalvevio.api.clc.report.combine;

/**
 * A common interface for content of a table's {@code units} field.
 */
public interface SectionDataUnits
{
    /**
     * Get a caption for these units.
     * 
     * @return a caption for these units.
     */
    public String getCaption();
}

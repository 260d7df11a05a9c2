package com.zalvevio.api.free.datatypes.bioinformatics.samplereport;

public interface SampleReportTypedData {
    /**
     * The reportType of the data. This is used to find a matching data presenter.
     * @return the type of the data
     */
    public SampleReportItemType getReportType();

    /**
     * Get data as a given data type
     *
     * @param clz data type
     */
    <T> T getData(Class<T> clz);

    /**
     * The class the data is held as, useful for choosing the class to pass to getData.
     */
    Class<?> getDataType();
}

/*
 * Integer menu location constants for the quality control menu entries, numbered one to four.
 */
package com.zalvevio.framework.action.menulocations;

public class QualityControlMenuLocations {

    public static final int QC_TARGETED_SEQUENCING = 1;
    public static final int TARGET_REGION_COVERAGE = 2;
    public static final int MAPPING_REPORT = 3;
    public static final int COVERAGE_ANALYSIS = 4;
}

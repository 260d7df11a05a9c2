package com.zalvevio.api.clc.report.combine;

/**
 * The class SectionComputations is used as container for the output from a SectionBuilder of computations
 */
public class SectionComputations {

    /**
     * Holds both results exactly as given, without copying. Either may be null, so readers must
     * check each getter.
     */
    private final SectionData sectionData;

    private final SectionOutliers outliers;

    /**
     * Creates a SectionComputations
     * @param sectionData is the (computed) SectionData or null
     * @param outliers is the (computed) SectionOutliers or null
     */
    public SectionComputations(SectionData sectionData, SectionOutliers outliers) {
        this.sectionData = sectionData;
        this.outliers = outliers;
    }

    /**
     * Getter for the (computed) SectionData
     * @return the (computed) SectionData or null
     */
    public SectionData getSectionData() {
        return sectionData;
    }

    /**
     * Getter for the (computed) SectionOutliers
     * @return the (computed) SectionOutliers or null
     */
    public SectionOutliers getOutliers() {
        return outliers;
    }
}

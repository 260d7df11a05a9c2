package com.zalvevio.data.bioinformatics.rnaseq;

import java.util.List;

/**
 * What every saved form of an expression browser gives back when it is restored. Arrays of
 * statistics are indexed [feature][comparison], totals and RPKMs [feature][track], metadata
 * values [group][track] and annotation values [feature][annotation].
 */
public interface ExpressionBrowserValueIF {

    List<String> getNames();

    @SuppressWarnings("rawtypes")
    List getChromosomes();

    @SuppressWarnings("rawtypes")
    List getRegions();

    @SuppressWarnings("rawtypes")
    List getIdentifiers();

    String getExpressionView();

    String getAnnotationNameUsedForMapping();

    List<String> getStatisticalComparisonNames();

    double[][] getMaxGroupMeans();

    double[][] getFoldChanges();

    double[][] getLogFoldChanges();

    double[][] getpValues();

    double[][] getFdrPValues();

    double[][] getBonferroniPValues();

    List<String> getAnnotationNames();

    Object[][] getAnnotationValues();

    Class<?>[] getAnnotationTypes();

    List<String> getMetadataGroups();

    String[][] getMetadataValues();

    List<String> getExpressionTrackNames();

    double[][] getTotalCounts();

    double[][] getRpkms();
}

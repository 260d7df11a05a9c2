/*
 * Carries the same saved fields and getters as ExpressionBrowserValue, plus three lists that give,
 * for each statistical comparison, its factor and its left and right factor values. Only the
 * shared fields can be reached through ExpressionBrowserValueIF. The three extra lists have no
 * getter there, so reading them needs this concrete type or direct access to the public fields.
 */
package com.zalvevio.data.bioinformatics.rnaseq;

import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;

/**
 * Saved state of an expression browser: the first form plus, per statistical comparison, its factor and its left and right factor values (null where a comparison has none).
 */
@SuppressWarnings("rawtypes")
public class ExpressionBrowserValue2 extends CLCObjectImplValue implements ExpressionBrowserValueIF {

    private static final long serialVersionUID = 1L;

    public List<String> names;
    /**
     * These are raw lists, so their element type is not fixed here, and readers must cast each
     * element to whatever the writer stored.
     */
    public List chromosomes;
    public List regions;
    public List identifiers;
    public String expressionView;
    public String annotationNameUsedForMapping;
    public List<String> statisticalComparisonNames;
    /**
     * Following the interface, each statistics array is indexed [feature][comparison], so with two
     * entries in statisticalComparisonNames each row holds two values.
     */
    public double[][] maxGroupMeans;
    public double[][] foldChanges;
    public double[][] logFoldChanges;
    public double[][] pValues;
    public double[][] fdrPValues;
    public double[][] bonferroniPValues;
    public List<String> annotationNames;
    public Object[][] annotationValues;
    public Class<?>[] annotationTypes;
    public List<String> metadataGroups;
    public String[][] metadataValues;
    public List<String> expressionTrackNames;
    public double[][] totalCounts;
    public double[][] rpkms;
    /**
     * These three lists are read per comparison, so entry i in each belongs to the comparison
     * named at index i of statisticalComparisonNames.
     */
    public List<String> statisticalComparisonFactors;
    public List<String> statisticalComparisonLeftFactorValues;
    public List<String> statisticalComparisonRightFactorValues;

    /**
     * Each getter returns the field's own reference rather than a copy, so writing into a returned
     * array or list changes this saved state.
     */
    public List<String> getNames() {
        return names;
    }

    public List getChromosomes() {
        return chromosomes;
    }

    public List getRegions() {
        return regions;
    }

    public List getIdentifiers() {
        return identifiers;
    }

    public String getExpressionView() {
        return expressionView;
    }

    public String getAnnotationNameUsedForMapping() {
        return annotationNameUsedForMapping;
    }

    public List<String> getStatisticalComparisonNames() {
        return statisticalComparisonNames;
    }

    public double[][] getMaxGroupMeans() {
        return maxGroupMeans;
    }

    public double[][] getFoldChanges() {
        return foldChanges;
    }

    public double[][] getLogFoldChanges() {
        return logFoldChanges;
    }

    public double[][] getpValues() {
        return pValues;
    }

    public double[][] getFdrPValues() {
        return fdrPValues;
    }

    public double[][] getBonferroniPValues() {
        return bonferroniPValues;
    }

    public List<String> getAnnotationNames() {
        return annotationNames;
    }

    public Object[][] getAnnotationValues() {
        return annotationValues;
    }

    public Class<?>[] getAnnotationTypes() {
        return annotationTypes;
    }

    public List<String> getMetadataGroups() {
        return metadataGroups;
    }

    public String[][] getMetadataValues() {
        return metadataValues;
    }

    public List<String> getExpressionTrackNames() {
        return expressionTrackNames;
    }

    public double[][] getTotalCounts() {
        return totalCounts;
    }

    public double[][] getRpkms() {
        return rpkms;
    }
}

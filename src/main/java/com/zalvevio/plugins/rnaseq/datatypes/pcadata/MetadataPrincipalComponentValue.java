/*
 * Holds the values a principal component analysis with metadata is saved with: the scree plot
 * points, the projection scatter data with its sample names, grouping and permutation, the
 * metadata table's rows and columns, and the feature names with the eigenvalues and eigenvectors.
 */
package com.zalvevio.plugins.rnaseq.datatypes.pcadata;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;

/**
 * Saved state of PrincipalComponent (with metadata): its writeReplace fills these fields and its restoreState reads them back.
 */
public class MetadataPrincipalComponentValue extends CLCObjectImplValue {

    /**
     * Must stay as it is: Java serialization rejects saved objects whose stream UID differs from
     * the class's.
     */
    private static final long serialVersionUID = 1L;

    public double[] screePlotXdata;
    public double[] screePlotYdata;
    public List<double[]> projectionScatterPlotData;
    public String[] longSampleNames;
    public PartialFunction<String, String> grouping;
    public Permutation projectionPlotPermutation;
    public String title;
    public String userstateIDString;
    public String metadataName;
    public List<MetadataRow> metadataRows;
    public List<MetadataColumn<?>> metadataColumns;
    public String[] featureNames;
    public double[] eigenvalues;
    public double[][] eigenvectors;
}

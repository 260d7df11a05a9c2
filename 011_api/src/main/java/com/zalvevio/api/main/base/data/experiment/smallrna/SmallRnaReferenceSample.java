/*
 * Joins the grouped cluster sample with expression data to form the merged small RNA sample,
 * adding base and object names.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;

public interface SmallRnaReferenceSample extends SmallRnaGroupedSample, ExpressionData
{
  public static final String BASE_NAME   = "Merged small RNA";
  public static final String OBJECT_NAME = "Merged small RNA sample";
}

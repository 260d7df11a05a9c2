/*
 * Joins the grouped cluster sample with expression data and tag provision to form the mature small
 * RNA sample, adding base and object names.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;

public interface SmallRnaMatureSample extends SmallRnaGroupedSample, ExpressionData, TagProviderObject
{
  public static final String BASE_NAME = "Mature small RNA";
  public static final String OBJECT_NAME = "Mature small RNA sample";
}

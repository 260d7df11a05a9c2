package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

/**
 * Call setInput first, then for each sample call startAnnotatingSample, annotateSampleRow once per
 * row and finishAnnotatingSample. getAnnotatedSample returns the result of the non-resampled
 * annotation. Cleanup releases the resources held.
 */
public interface SmallRnaSampleAnnotator extends Cleanupable
{

  /*
   * Setup
   */
  /**
   * Sets the input data
   *
   * @param input the input data
   * @param activity the hosting activity
   */
  void setInput( ClcObject input, Activity activity ) throws InterruptedException;

  /*
   * Annotation
   */
  /**
   * Starts the annotation of a sample
   *
   * @param sample the sample instance to start annotation on
   * @param activity the hosting activity
   */
  void startAnnotatingSample( SmallRnaSample sample, Activity activity ) throws InterruptedException;

  /**
   * Annotates a row of a sample
   *
   * @param sample the sample instance to annotate
   * @param featureId the id of the feature to annotate
   * @param readCount the read count of the feature
   */
  void annotateSampleRow( SmallRnaSample sample, String featureId, int readCount );

  /**
   * Finishes annotation of a sample
   *
   * @param sample the sample instance to annotate
   * @param activity the hosting activity
   * @param view the view of the resulting table
   */
  void finishAnnotatingSample( SmallRnaSample sample, Activity activity, ExpressionView.View view ) throws InterruptedException;

  /**
   * @return the annotated sample when actually annotated and not resampled.
   */
  SmallRnaGroupedSample getAnnotatedSample();

}

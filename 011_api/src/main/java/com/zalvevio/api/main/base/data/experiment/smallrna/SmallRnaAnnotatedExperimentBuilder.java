/*
 * Declares a cleanup-capable builder that collects rows by sample name, with or without an
 * annotation. It yields an Experiment from one of two finish methods, either of which may be
 * interrupted.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.main.base.data.experiment.Experiment;

public interface SmallRnaAnnotatedExperimentBuilder extends Cleanupable
{
  public void addUnannotatedRow(String sampleName);

  public void addAnnotatedRow(String sampleName, SmallRnaAnnotatedSampleBuilder.Annotation annotation);

  public Experiment finishUnannotated(Activity activity) throws InterruptedException;

  public Experiment finishAnnotated(Activity activity) throws InterruptedException;
}

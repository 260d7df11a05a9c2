/*
 * Declares a cleanup-capable builder for one sample. It takes annotated or unannotated rows and
 * finishes into either a plain or an annotated small RNA sample. Annotation is an immutable,
 * serializable record of one match: name, match type, resource and mismatch count.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;

import java.io.Serializable;

public interface SmallRnaAnnotatedSampleBuilder extends Cleanupable
{
  public static final class Annotation implements Serializable
  {
    private static final long serialVersionUID = 1L;

    public final String name;
    public final String matchType;
    public final String resource;
    public final int mismatches;

    public Annotation(String name, String matchType, String resource, int mismatches)
    {
      this.name = name;
      this.matchType = matchType;
      this.resource = resource;
      this.mismatches = mismatches;
    }

    @Override
    public String toString() { return "Annotation["+name+", "+matchType+", "+resource+", "+mismatches+"]"; }
  }

  /**
   * Unlike the experiment-level builder, each annotated row here also carries a read length.
   */
  public void addAnnotatedRow(String sampleName, int length, Annotation annotation);

  public void addUnannotatedRow(String sampleName);

  public SmallRnaSample finishUnannotated(Activity activity) throws InterruptedException;

  public SmallRnaAnnotatedSample finishAnnotated(Activity activity) throws InterruptedException;
}

/*
 * Marks a small RNA sample that carries annotations; it adds only a display-name constant.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

public interface SmallRnaAnnotatedSample extends SmallRnaSample
{
  public static final String OBJECT_NAME = "Small RNA annotated sample";
}

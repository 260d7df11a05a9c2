/*
 * Declares the builder for a small RNA sample. Rows are added with a multiplicity, and reads
 * arrive with a multiplicity and a packed long of bounds between startReads and endReads. finish
 * narrows the result to SmallRnaSample.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSampleBuilder;

public interface SmallRnaSampleBuilder extends ExperimentalSampleBuilder<SmallRnaSample>
{
  public void addRow(String id, int multiplicity);

  public void startReads(Activity activity) throws InterruptedException;

  public void addRead(int multiplicity, BasicSequence sequence, long bounds);

  public void endReads(Activity activity) throws InterruptedException;

  @Override
  public SmallRnaSample finish(Activity activity) throws InterruptedException;
}

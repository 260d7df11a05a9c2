/*
 * Builds a sequence list step by step: callers add sequences and may set a read group, then call
 * finish to get the resulting list, with cleanup coming from Cleanupable.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence.list;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

public interface SequenceListBuilder extends SequenceListAppender, Cleanupable {

  @Override
  public void addSequence(BasicSequence sequence);

  @Override
  public int getSequenceCount();

  public void setReadGroup(ReadGroup readGroup);

  public SequenceList finish();

}

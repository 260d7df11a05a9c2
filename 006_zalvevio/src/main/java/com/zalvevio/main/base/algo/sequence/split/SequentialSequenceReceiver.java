/*
 * Builds output lists one at a time. beginNewSequenceList finishes any open list and starts a new
 * builder under the given tag, and addSequence appends to the open builder. The caller must call
 * finishActiveSequenceList before getAndDeregisterSequenceLists, or the last list is missing from
 * the result. Finished lists stay registered with tom until they are taken, so an earlier cleanup
 * disposes them.
 */
package com.zalvevio.main.base.algo.sequence.split;

import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.List;

class SequentialSequenceReceiver extends SequenceReceiverBase
{
  private final List<SequenceList> outputSequenceLists = new ArrayList<>();
  private SequenceListBuilder currentSequenceListBuilder;
  private String currentSequenceListTag;

  public SequentialSequenceReceiver(List<? extends SequenceList> inputSequenceLists, String baseName,
                                    MessageHandler messageHandler)
  {
    super(inputSequenceLists, baseName, messageHandler);
  }

  public void beginNewSequenceList(String tag)
  {
    this.finishActiveSequenceList();
    this.currentSequenceListBuilder = newBuilder();
    this.currentSequenceListTag = tag;
  }
  
  public void finishActiveSequenceList()
  {
    if (this.currentSequenceListBuilder != null)
    {
      SequenceList sequenceList = this.finishSequenceList(this.currentSequenceListBuilder, this.currentSequenceListTag);
      // Registered again because the base finishSequenceList deregisters the list before
      // returning.
      this.tom.registerClcObject(sequenceList);
      this.outputSequenceLists.add(sequenceList);
      // Clearing the builder makes a repeated finish do nothing and makes addSequence fail until a
      // new list is begun.
      this.currentSequenceListBuilder = null;
    }
  }
  
  public void addSequence(BasicSequence bs)
  {
    if (this.currentSequenceListBuilder == null)
      throw new IllegalStateException("No sequence list has been started");
    this.addSequence(this.currentSequenceListBuilder, bs);
  }
  
  public List<? extends SequenceList> getAndDeregisterSequenceLists()
  {
    // The internal list itself is returned, and after this call cleanup no longer disposes these
    // lists.
    this.tom.deregisterClcObjects(this.outputSequenceLists);
    return this.outputSequenceLists;
  }
  
  @Override
  public void cleanup()
  {
    this.tom.disposeAll();
  }
}

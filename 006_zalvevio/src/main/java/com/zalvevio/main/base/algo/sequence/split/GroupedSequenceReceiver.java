/*
 * Collects sequences into one output list per group name, plus an optional extra list for
 * sequences that matched no group, using the builder and pair-tracking logic of the base class.
 * The first addSequence call for a group name creates that group's builder, and addSequenceNoMatch
 * creates the unmatched builder the same way. finishSequenceLists then finishes the groups in the
 * order they were first seen, followed by the unmatched list. Each finished list stays registered
 * with tom until all lists are done, so cleanup can dispose the ones already built if a later step
 * throws.
 */
package com.zalvevio.main.base.algo.sequence.split;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupedSequenceReceiver extends SequenceReceiverBase implements Cleanupable
{
  /**
   * Insertion order is kept, so the output lists come out in the order their groups first received
   * a sequence.
   */
  private final Map<String, SequenceListBuilder> groupNameToSequenceListBuilder = new LinkedHashMap<>();
  private String unmatchedName;
  private SequenceListBuilder unmatchedSequenceListBuilder;
  
  public GroupedSequenceReceiver(List<? extends SequenceList> inputSequenceLists, String baseName,
                                 MessageHandler messageHandler)
  {
    super(inputSequenceLists, baseName, messageHandler);
  }

  /**
   * Tag used for naming unmatched sequences. Must be set before calling
   * {@link #finishSequenceLists()} if {@link #addSequenceNoMatch(BasicSequence)} has been called.
   */
  public void setUnmatchedName(String unmatchedName)
  {
    this.unmatchedName = unmatchedName;
  }
  
  public void addSequence(String groupName, BasicSequence bs)
  {
    SequenceListBuilder builder = groupNameToSequenceListBuilder.get(groupName);
    if (builder == null)
    {
      builder = newBuilder();
      groupNameToSequenceListBuilder.put(groupName, builder);
    }
    this.addSequence(builder, bs);
  }
  
  public void addSequenceNoMatch(BasicSequence bs)
  {
    if (unmatchedSequenceListBuilder == null)
      unmatchedSequenceListBuilder = newBuilder();
    this.addSequence(unmatchedSequenceListBuilder, bs);
  }
  
  public List<? extends SequenceList> finishSequenceLists()
  {
    List<SequenceList> result = new ArrayList<>();
    
    for (Map.Entry<String, SequenceListBuilder> entry : groupNameToSequenceListBuilder.entrySet())
    {
      String groupName = entry.getKey();
      SequenceListBuilder builder = entry.getValue();
      finishSequenceList(builder, groupName, result);
    }
    
    if (unmatchedSequenceListBuilder != null)
    {
      if (unmatchedName == null)
        throw new IllegalStateException("No name has been set for unmatched sequences");
      finishSequenceList(unmatchedSequenceListBuilder, unmatchedName, result);
    }
    
    // Deregistering hands ownership of the returned lists to the caller, so a later cleanup will
    // not dispose them.
    tom.deregisterClcObjects(result);
    
    return result;
  }

  private void finishSequenceList(SequenceListBuilder builder, String tag, List<SequenceList> result)
  {
    SequenceList sequenceList = this.finishSequenceList(builder, tag);
    // The base finishSequenceList deregisters the list before returning, so it is registered again
    // here and stays disposable until all lists are finished.
    tom.registerClcObject(sequenceList);
    result.add(sequenceList);
  }
  
  @Override
  public void cleanup()
  {
    tom.disposeAll();
  }
}

/*
 * Base for receivers that copy input sequences into new sequence lists, giving each output the
 * merged read group and paired-end setting of the inputs. Subclasses create builders with
 * newBuilder, feed them through addSequence, and call finishSequenceList to name and annotate each
 * result. Pair checking counts every added sequence across all builders, so the mates at positions
 * 2k and 2k+1 must reach the same builder. If they do not, both builders are marked broken and
 * their outputs are not marked as paired. Builders and lists being finished are held by tom, so
 * cleanup disposes anything not yet handed off.
 */
package com.zalvevio.main.base.algo.sequence.split;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.main.base.algo.sequence.common.CombinedSequenceListTools;
import com.zalvevio.main.base.algo.sequence.split.workflow.SplitSequenceListWorkflowNamingUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SequenceReceiverBase implements Cleanupable
{
	private final SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
	private final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
	private final String baseName;
	private final ReadGroup readGroup;
	private final PairedSequenceListTools.PairedEndSetting pairedEndSetting;
	/**
	 * The pair check depends on one running position across all inputs, so a single odd-sized
	 * input would shift the parity of every later mate. In that case pairing is dropped for every
	 * output.
	 */
	private final boolean considerPairing; // set when pairedEndSetting is set and all inputs have an even number of sequences
	protected final TemporaryObjectManager tom = new TemporaryObjectManager();
	/**
	 * The parity of this count tells whether the next added sequence is the second mate of a pair.
	 * This only holds if sequences arrive in input order with mates next to each other.
	 */
	private long inputSequenceIndexForPairChecking = 0;
	private SequenceListBuilder previousBuilderForPairChecking = null;
	private final Set<SequenceListBuilder> brokenPairBuilders = new HashSet<>();
	private final MessageHandler messageHandler;
	
  public SequenceReceiverBase(List<? extends SequenceList> inputSequenceLists, String baseName,
                              MessageHandler messageHandler)
  {
    this.baseName = baseName;
    this.readGroup = CombinedSequenceListTools.getMergedReadGroupOrWarn(inputSequenceLists, messageHandler);
    this.pairedEndSetting = CombinedSequenceListTools.getMergedPairedEndSettingOrWarn(inputSequenceLists, messageHandler);
    if (PairedSequenceListTools.isPaired(pairedEndSetting))
    {
      boolean allAreEven = true;
      for (SequenceList inputSequenceList : inputSequenceLists)
      {
        if (inputSequenceList.size() % 2 != 0)
        {
          messageHandler.postStatus("Input " + inputSequenceList.getName() + " was paired yet had an uneven number");
          allAreEven = false;
        }
      }
      this.considerPairing = allAreEven;
    }
    else
    {
    	this.considerPairing = false;
    }
    this.messageHandler = messageHandler;
  }
  
  public static String getName(String baseName, String groupName)
  {
    String taggedName = AlgoOutputNamingTools.createTaggedName(baseName, groupName);
    return SplitSequenceListWorkflowNamingUtil.getNameWorkingAroundWorkflowLimitation(taggedName);
  }

  protected SequenceListBuilder newBuilder()
  {
    SequenceListBuilder builder = this.sequenceListFactory.createBuilder();
  	// Registered so that builders which are never finished are still disposed by cleanup.
  	this.tom.registerCleanupable(builder);
  	if (this.readGroup != null)
  	{
  		ReadGroup readGroupCopy = this.readGroup.createObject();
  		builder.setReadGroup(readGroupCopy);
  	}
  	return builder;
  }

  protected void addSequence(SequenceListBuilder builder, BasicSequence bs)
  {
  	BasicSequence copyOfBs = this.sequenceFactory.createBasicSequence(bs);
  	builder.addSequence(copyOfBs);
  	if (this.considerPairing)
  	{
  		// Example: if sequence 0 went to builder A and sequence 1 goes to builder B, then at index
  		// 1 both A and B are marked broken. At index 2, a first mate, no check is made.
  		if (this.inputSequenceIndexForPairChecking %2 == 1 && this.previousBuilderForPairChecking != builder)
  		{
  			this.brokenPairBuilders.add(this.previousBuilderForPairChecking);
  			this.brokenPairBuilders.add(builder);
  		}
  		++this.inputSequenceIndexForPairChecking;
  		this.previousBuilderForPairChecking = builder;
  	}
  }

  protected SequenceList finishSequenceList(SequenceListBuilder builder, String groupName)
  {
    String name = getName(this.baseName, groupName);
    SequenceList sequenceList = builder.finish();
    // The builder is swapped for the finished list in tom, so the list is disposed if naming or
    // annotating fails.
    this.tom.deregisterCleanupable(builder);
    this.tom.registerClcObject(sequenceList);
    sequenceList.startNoUndoBlock();
    
    if (this.considerPairing)
    {
    	boolean markedAsBroken = this.brokenPairBuilders.contains(builder);
    	int sequenceCount = sequenceList.size();
    	boolean unevenCount = sequenceCount %2 != 0;
    	// Either a split pair or an odd number of sequences leaves the output unpaired, while the
    	// status message still reports it.
    	if (markedAsBroken || unevenCount)
    	{
    		this.messageHandler.postStatus("Output " + groupName + " had reads from broken pairs, will not be marked as paired");
    	}
    	else
    	{
    		PairedSequenceListTools.setPairedEndSetting(sequenceList, this.pairedEndSetting);
    	}
    	// The builder is dropped from the set because it receives no more sequences once finished.
    	this.brokenPairBuilders.remove(builder); // No longer needed
    }
    sequenceList.addAnnotation("Split Group", groupName);
    sequenceList.setName(name);
    sequenceList.endNoUndoBlock();
    // The list leaves tom here, and subclasses register it again in their own bookkeeping until
    // the caller takes it.
    this.tom.deregisterClcObject(sequenceList);
    return sequenceList;
  }
  
  @Override
  public void cleanup()
  {
    this.tom.disposeAll();
  }
}

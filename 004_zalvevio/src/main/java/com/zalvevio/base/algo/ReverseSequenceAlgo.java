/*
 * Reverses the symbol order of sequences and of every member of sequence lists, whatever their
 * alphabet. calculate counts the inputs, then reverses each single sequence directly, or each list
 * member through reverseSequence into a new list. Each result gets a "-R" name suffix and a
 * history entry inside a no-undo block. All results are posted together to the output handler and
 * to the output channel.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.List;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ReverseSequenceAlgo extends Algo {
  public static long serialVersionUID = 57706;
  /**
   * The channels are typed SequenceSource, so calculate accepts any Sequence or SequenceList, not
   * only nucleotide ones.
   */
  public static final ChannelDescription<SequenceSource> sequenceInputChannel = new ChannelDescription("Sequence", "Sequence", SequenceSource.class, "input-reverse_sequence");

  public static final ChannelDescription<SequenceSource> sequenceOutputChannel = new ChannelDescription("Sequence", "Sequence", SequenceSource.class, "output-reverse_sequence");

  public ReverseSequenceAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    addInputChannel(sequenceInputChannel.createDefaultInputChannel());
    addOutputChannel(sequenceOutputChannel.createDefaultOutputChannel());
  }

  public String getName() {
    return "Reverse Sequence";
  }

  public String getClassKey() {
    return "reverse_sequence";
  }

  public double getVersion() {
    return 1.1d;
  }

  protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
    return null;
  }

  Sequence[] cachedSequences = null;

  /**
   * Reverses with SequenceTools.getReverse, then copies linearity and description onto the result.
   * Features are not touched, and activity may be null.
   */
  private Sequence reverseSequence(Sequence sequence, Activity activity) {
    Sequence reversedSequence = SequenceTools.getReverse(sequence);
    reversedSequence.setLinear(sequence.isLinear());
    reversedSequence.setDescription(sequence.getDescription());
    if (activity != null) {
      activity.setProgress(1d);
    }
    return reversedSequence;
  }

  /**
   * Reverses each input in order and posts the results once all are done, through the output
   * handler and to sequenceOutputChannel.
   */
  public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
    Activity activity = getActivity();
    activity.setCurrentActivity("Reversing Sequence");
    KnownEndIterator objectsIt = getInputObjectsIterator();
    List returnList = new ArrayList();
    int count = 0;
    // This counting pass sets progress weights: with five inputs each child activity below covers
    // 1/5. With none, the second loop and its division are skipped.
    while (objectsIt.hasNext()) {
      count++;
      objectsIt.next();
    }
    objectsIt = getInputObjectsIterator();
    while (objectsIt.hasNext()) {
      Activity childActivity = activity.getChildActivity(1d / (double) count);
      ClcObject obj = (ClcObject) objectsIt.next();
      Object newObj = null;
      if (obj instanceof Sequence) {
        newObj = reverseSequence((Sequence) obj, childActivity);
      }
      if (obj instanceof SequenceList) {
        SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        SequenceList slist = (SequenceList) obj;
        MovableSequenceIterator dnaIt = slist.getSequenceIterator();
        int pos = 0;
        while (dnaIt.hasNext()) {
          Sequence next = dnaIt.next();
          Activity childChildActivity = null;
          // Only members over 1,000,000 symbols get a child activity; reverseSequence accepts the
          // null given to the rest.
          if (next.getLength() > 1000000) {
            childChildActivity = childActivity.getChildActivity(1d / (double) slist.size());
          }
          // Progress is updated every 100,000 members, for example 0 and 0.5 for a 200,000-member
          // list.
          if (pos % 100000 == 0) {
            childActivity.setProgress((double) pos / (double) slist.size());
          }
          // Every member is reversed whatever its alphabet; there is no copy-only branch here.
          slb.addSequence(reverseSequence(next, childChildActivity));
          pos++;
        }
        newObj = slb.finish();
        ((SequenceSource) newObj).setName(slist.getName());
        childActivity.setProgress(1d);
      }
      ((SequenceSource) newObj).startNoUndoBlock();
      ((SequenceSource) newObj).setName(obj.getName() + "-R");
      ((SequenceSource) newObj).addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects((ClcObject) newObj, this));
      ((SequenceSource) newObj).endNoUndoBlock();
      returnList.add(newObj);
    }
    activity.setProgress(1d);
    outputHandler.postOutputObjects(returnList, this);
    postToChannel(sequenceOutputChannel, returnList);
  }
}

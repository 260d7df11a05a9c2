/*
 * Produces reverse complements of nucleotide sequences and of each DNA or RNA member of sequence
 * lists, flipping the strand named in notes on single-stranded features. calculate counts the
 * inputs, then handles each one. It calls reverseComplementSequence directly for a single
 * sequence, or per member for a list, building a new list. Each result gets a "-RC" name suffix
 * and a history entry inside a no-undo block. The full result list is then posted both to the
 * output handler and to the output channel.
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
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ReverseComplementSequenceAlgo extends Algo {
  public static long serialVersionUID = 20954;
  public static final ChannelDescription<NucleotideSequenceSource> sequenceInputChannel = new ChannelDescription("Sequence", "Sequence", NucleotideSequenceSource.class, "input-reverse_sequence");

  public static final ChannelDescription<NucleotideSequenceSource> sequenceOutputChannel = new ChannelDescription("Sequence", "Sequence", NucleotideSequenceSource.class, "output-reverse_sequence");

  public ReverseComplementSequenceAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    addInputChannel(sequenceInputChannel.createDefaultInputChannel());
    addOutputChannel(sequenceOutputChannel.createDefaultOutputChannel());
  }

  public String getName() {
    return "Reverse Complement Sequence";
  }

  public String getClassKey() {
    return "reverse_complement_sequence";
  }

  public double getVersion() {
    return 1d;
  }

  protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
    return null;
  }

  /**
   * Uses SequenceTools.getReverseComplement for the symbols, then copies linearity and description
   * and fixes single-stranded feature notes on the new sequence. activity may be null.
   */
  private NucleotideSequence reverseComplementSequence(NucleotideSequence sequence, Activity activity) {
    Sequence newSeq = SequenceTools.getReverseComplement(sequence);
    newSeq.setLinear(sequence.isLinear());
    newSeq.setDescription(sequence.getDescription());
    // Change the direction of any single stranded features
    Iterator it = newSeq.getFeatureIterator(FeatureTypes.SINGLE_STRANDED);
    while (it.hasNext()) {
      Feature f = (Feature) it.next();
      // Annotations are rebuilt into a fresh list, with strand notes rewritten to name the
      // opposite strand because the sequence now runs the other way.
      java.util.List list = new ArrayList();
      Set oldKeys = new HashSet();
      NoRemovalIterator anIt = f.getAnnotationIterator();
      while (anIt.hasNext()) {
        ClcKeyValue kv = (ClcKeyValue) anIt.next();
        Object key = kv.getKey();
        Object val = kv.getValue();
        // "negative" is tested first, so a note mentioning both words becomes "single strand:
        // positive strand". A note with neither word, and any annotation not keyed "note", is kept
        // as it is.
        if (key.equals("note") && val.toString().contains("negative")) {
          list.add(new ClcKeyValue("note", "single strand: positive strand"));
        } else if (key.equals("note") && val.toString().contains("positive")) {
          list.add(new ClcKeyValue("note", "single strand: negative strand"));
        } else {
          list.add(kv);
        }
        // Every key seen is recorded, rewritten or not, so each key is removed once below and the
        // whole rebuilt list, kept entries included, is added back.
        oldKeys.add(key);
      }
      // Removal waits until the annotation iterator has finished, so the feature is not changed
      // while it is being walked.
      Iterator rem = oldKeys.iterator();
      while (rem.hasNext()) {
        f.removeAnnotation(rem.next());
      }
      f.addAnnotations(list);
    }
    if (activity != null) {
      activity.setProgress(1d);
    }
    return (NucleotideSequence) newSeq;
  }

  /**
   * Reverse complements each input in order and posts the results only after all are done, through
   * the output handler and to sequenceOutputChannel.
   */
  public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
    Activity activity = getActivity();
    activity.setCurrentActivity("Reverse complementing sequence");
    KnownEndIterator objectsIt = getInputObjectsIterator();
    List returnList = new ArrayList();
    int count = 0;
    // This counting pass sets progress weights: with four inputs each child activity covers 1/4.
    // With no inputs, the second loop and its division never run.
    while (objectsIt.hasNext()) {
      count++;
      objectsIt.next();
    }
    objectsIt = getInputObjectsIterator();
    while (objectsIt.hasNext()) {
      Activity childActivity = activity.getChildActivity(1d / (double) count);
      ClcObject obj = (ClcObject) objectsIt.next();
      Object newObj = null;
      if (obj instanceof NucleotideSequence) {
        newObj = reverseComplementSequence((NucleotideSequence) obj, childActivity);
      }
      if (obj instanceof NucleotideSequenceList) {
        SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        NucleotideSequenceList slist = (NucleotideSequenceList) obj;
        MovableSequenceIterator dnaIt = slist.getSequenceIterator();
        int pos = 0;
        while (dnaIt.hasNext()) {
          NucleotideSequence next = (NucleotideSequence) dnaIt.next();
          Activity childChildActivity = null;
          // A child activity exists only for members over 1,000,000 symbols; shorter members pass
          // null, which reverseComplementSequence accepts.
          if (next.getLength() > 1000000) {
            childChildActivity = childActivity.getChildActivity(1d / (double) slist.size());
          }
          // Progress is set at members 0, 100,000, 200,000 and so on, as a fraction of the list
          // size.
          if (pos % 100000 == 0) {
            childActivity.setProgress((double) pos / (double) slist.size());
          }
          // RNA and DNA members are both reverse complemented; members of any other alphabet type
          // are copied unchanged.
          if (next.getAlphabetType().equals(AlphabetTools.RNATYPE)) {
            slb.addSequence(reverseComplementSequence(next, childChildActivity));
          } else if (next.getAlphabetType().equals(AlphabetTools.DNATYPE)) {
            slb.addSequence(reverseComplementSequence(next, childChildActivity));
          } else {
            slb.addSequence((NucleotideSequence) next.createObject());
            if (childChildActivity != null) {
              childChildActivity.setProgress(1d);
            }
          }
          pos++;
        }
        newObj = (NucleotideSequenceSource) slb.finish();
        ((NucleotideSequenceSource) newObj).setName(slist.getName());
        childActivity.setProgress(1d);
      }
      ((NucleotideSequenceSource) newObj).startNoUndoBlock();
      ((NucleotideSequenceSource) newObj).setName(obj.getName() + "-RC");
      ((NucleotideSequenceSource) newObj).addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects((ClcObject) newObj, this));
      ((NucleotideSequenceSource) newObj).endNoUndoBlock();
      returnList.add(newObj);
    }
    activity.setProgress(1d);
    outputHandler.postOutputObjects(returnList, this);
    postToChannel(sequenceOutputChannel, returnList);
  }
}

/*
 * Converts nucleotide sequences and sequence lists from the DNA alphabet to the RNA alphabet, then
 * posts the results on one output channel. calculate walks the inputs twice: once to count them
 * for progress weights, then again to convert each one. A single sequence goes straight to
 * convertSequence, and a list is converted member by member into a new list. convertSequence
 * rewrites symbol bytes with remapSymbols, either all at once or in buffered chunks, and copies
 * features with an added note. Each result gets an " RNA" name suffix and a history entry inside a
 * no-undo block before posting.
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
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ConvertDnaToRnaAlgo extends Algo {
  public static long serialVersionUID = 49803;
  /**
   * Both channels carry NucleotideSequenceSource, which calculate narrows to either a
   * NucleotideSequence or a NucleotideSequenceList.
   */
  public static final ChannelDescription<NucleotideSequenceSource> dnaInputChannel = new ChannelDescription("DNA Sequence", "DNA Sequence", NucleotideSequenceSource.class, "input-convert_to_rna");
  public static final ChannelDescription<NucleotideSequenceSource> rnaOutputChannel = new ChannelDescription("RNA Sequence", "RNA Sequence", NucleotideSequenceSource.class, "output-convert_to_rna");

  public ConvertDnaToRnaAlgo(ApplicationContext context) {
    super(context);
    addInputChannel(dnaInputChannel.createDefaultInputChannel());
    addOutputChannel(rnaOutputChannel.createDefaultOutputChannel());
  }

  public String getName() {
    return "Convert DNA To RNA";
  }

  public String getClassKey() {
    return "convert_to_rna";
  }

  public double getVersion() {
    return 1d;
  }

  protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
    return null;
  }

  /**
   * Builds a new RNA-alphabet sequence with the source's name, description, linearity and copies
   * of its features. activity may be null, and both progress calls check for that.
   */
  private NucleotideSequence convertSequence(NucleotideSequence sequence, Activity activity) {
    Sequence newSeq;
    // Sequences under 1,000,000 symbols are converted from one in-memory symbol array. From
    // exactly 1,000,000 upward the chunked builder path is taken, so getSymbols is not called for
    // them.
    if (sequence.getLength() < 1000000) {
      byte[] data = sequence.getSymbols();
      remapSymbols(data);
      newSeq = FactoryManager.getInstance().getSequenceFactory().createSequence(sequence.getName(), data, AlphabetTools.RNATYPE);
      newSeq.setLinear(sequence.isLinear());
      newSeq.setDescription(sequence.getDescription());
    } else {
      // Large sequences are converted in chunks through a builder
      BulkByteIterator dataIt = sequence.getSymbolIterator();
      byte[] data = new byte[1048576];
      SequenceBuilder sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
      sb.setAlphabet(AlphabetTools.getRnaAlphabet());
      sb.setDescription(sequence.getDescription());
      sb.setLinearity(sequence.isLinear());
      sb.setName(sequence.getName());
      int pos = 0;
      int l = 0;
      do {
        if (activity != null) {
          activity.setProgress((double) pos / (double) sequence.getLength());
        }
        // fill returns how many bytes it wrote, and the loop stops on the first fill that returns
        // 0. If fills come back full, a 2,500,000-symbol sequence takes 1,048,576, 1,048,576,
        // 402,848 and then 0, leaving pos at 2,500,000.
        l = dataIt.fill(data);
        // The whole buffer is remapped, including leftover bytes past l from an earlier chunk, but
        // only the first l bytes reach the builder.
        remapSymbols(data);
        sb.addSequenceData(data, 0, l);
        pos += l;
      } while (l != 0);
      newSeq = sb.finish();
    }
    // Each feature is copied through createObject, and the copy gets a note saying it was mapped
    // from the source sequence.
    Iterator featureIt = sequence.getFeatureIterator();
    while (featureIt.hasNext()) {
      Feature f = (Feature) featureIt.next();
      Feature newF = (Feature) f.createObject();
      newF.addAnnotation("note", "Mapped from source sequence in conversion from DNA to RNA.");
      newSeq.addFeature(newF);
    }
    if (activity != null) {
      activity.setProgress(1d);
    }
    return (NucleotideSequence) newSeq;
  }

  /**
   * Replaces, in place, the DNA alphabet's byte for 'U' and for 'u' with the RNA alphabet's byte
   * for the same letter; every other byte is left as it is.
   */
  private void remapSymbols(byte[] data) {
    byte uByteInDna = AlphabetTools.getDnaAlphabet().getSymbolIndex('U');
    byte lowerUByteInDna = AlphabetTools.getDnaAlphabet().getSymbolIndex('u');
    byte uByteInRna = AlphabetTools.getRnaAlphabet().getSymbolIndex('U');
    byte lowerUByteInRna = AlphabetTools.getRnaAlphabet().getSymbolIndex('u');
    for (int i = 0; i < data.length; i++) {
      byte b = data[i];
      // Both tests read the original byte b, so a value just written by the first test cannot be
      // matched and rewritten by the second.
      if (b == uByteInDna) {
        data[i] = uByteInRna;
      }
      if (b == lowerUByteInDna) {
        data[i] = lowerUByteInRna;
      }
    }
  }

  /**
   * Converts every input in order, collects the results and posts them together only after all are
   * done, so an exception midway posts nothing.
   */
  public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
    Activity activity = getActivity();
    activity.setCurrentActivity("Converting DNA to RNA");
    KnownEndIterator objectsIt = getInputObjectsIterator();
    List returnList = new ArrayList();
    int count = 0;
    // The first pass only counts inputs so each can get an equal share of progress, and the
    // iterator is then fetched again. With three inputs each child activity covers 1/3; with none,
    // the second loop and its division by count never run.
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
        newObj = convertSequence((NucleotideSequence) obj, childActivity);
      }
      if (obj instanceof NucleotideSequenceList) {
        SequenceListBuilder slb = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        NucleotideSequenceList slist = (NucleotideSequenceList) obj;
        MovableSequenceIterator dnaIt = slist.getSequenceIterator();
        int pos = 0;
        while (dnaIt.hasNext()) {
          NucleotideSequence next = (NucleotideSequence) dnaIt.next();
          Activity childChildActivity = null;
          // Only list members longer than 1,000,000 symbols get their own child activity; shorter
          // ones pass null, which convertSequence accepts.
          if (next.getLength() > 1000000) {
            childChildActivity = childActivity.getChildActivity(1d / (double) slist.size());
          }
          // List progress is updated every 100,000 members: for 250,000 members it is set to 0,
          // 0.4 and 0.8 before the final 1.
          if (pos % 100000 == 0) {
            childActivity.setProgress((double) pos / (double) slist.size());
          }
          // Only DNA-alphabet members are converted; any other member, RNA included, is copied
          // unchanged with createObject.
          if (next.getAlphabetType().equals(AlphabetTools.DNATYPE)) {
            slb.addSequence(convertSequence(next, childChildActivity));
          } else {
            slb.addSequence((NucleotideSequence) next.createObject());
            if (childChildActivity != null) {
              childChildActivity.setProgress(1d);
            }
          }
          pos++;
        }
        newObj = (NucleotideSequenceSource) slb.finish();
        childActivity.setProgress(1d);
      }
      ((NucleotideSequenceSource) newObj).startNoUndoBlock();
      ((NucleotideSequenceSource) newObj).addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects((ClcObject) newObj, this));
      ((NucleotideSequenceSource) newObj).setName(obj.getName() + " RNA");
      ((NucleotideSequenceSource) newObj).endNoUndoBlock();
      returnList.add(newObj);
    }
    activity.setProgress(1d);
    post(rnaOutputChannel, outputHandler, returnList);
  }
}

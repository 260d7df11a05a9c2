/*
 * Converts each input nucleotide sequence or sequence list into a DNA-alphabet copy and posts all
 * results together on one output channel. calculate walks the inputs twice: once to count them,
 * then to convert each one under an equal share of progress. convertSequence builds the copy
 * either from a full symbol array (under one million symbols) or by streaming 1 MiB chunks into a
 * SequenceBuilder, then re-attaches features with an added note. Both paths pass the bytes through
 * convertSymbols before they reach the new sequence. In a list, only members whose alphabet type
 * is RNA are converted; the others are copied unchanged.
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
@NonExclusive(minThreads = 1,maxThreads = 1)
public class ConvertRnaToDna extends Algo {
  public static long serialVersionUID = 36953L;

  public static final ChannelDescription<NucleotideSequenceSource> rnaChannel =
          new ChannelDescription<NucleotideSequenceSource>("RNA Sequence","RNA Sequence",NucleotideSequenceSource.class,"input-convert_to_dna");
  public static final ChannelDescription<NucleotideSequenceSource> dnaChannel =
          new ChannelDescription<NucleotideSequenceSource>("DNA Sequence","DNA Sequence",NucleotideSequenceSource.class,"output-convert_to_dna");


  /**
   * Registers one input and one output channel; calculate reads the input through
   * getInputObjectsIterator and posts to dnaChannel.
   */
  public ConvertRnaToDna(final ApplicationContext ctx) {
    super(ctx);
    addInputChannel(rnaChannel.createDefaultInputChannel());
    addOutputChannel(dnaChannel.createDefaultOutputChannel());
  }

  @Override
  public String getName() {

    return "Convert RNA to DNA";
  }

  @Override
  public String getClassKey() {
    return "convert_to_dna";
  }

  @Override
  public double getVersion() {
    return 1;
  }

  protected AlgoParametersInterpreter getInterpreter(final AlgoParameters parameters) {
    return null;
  }

  /**
   * Builds the converted sequence and carries over name, linearity, description and features;
   * activity may be null, in which case no progress is reported.
   */
  private NucleotideSequence convertSequence(final NucleotideSequence sequence, final Activity activity) {
    Sequence dnaSequence;
    // Sequences shorter than 1,000,000 symbols are handled as one array; longer ones are streamed
    // so no array of the full length is requested.
    if (sequence.getLength() < 1000000) {
      // This array is rewritten in place by convertSymbols and then handed to createSequence with
      // the DNA type.
      final byte[] symbols = sequence.getSymbols();
      convertSymbols(symbols);
      dnaSequence = FactoryManager.getInstance().getSequenceFactory().createSequence(sequence.getName(), symbols, AlphabetTools.DNATYPE);
      dnaSequence.setLinear(sequence.isLinear());
      dnaSequence.setDescription(sequence.getDescription());
    } else {

      final BulkByteIterator bbi = sequence.getSymbolIterator();
      // The 1,048,576-byte buffer is reused on every fill; only the first num bytes of each round
      // are added to the builder, so leftovers from an earlier round are ignored.
      final byte[] seqData = new byte[1024 * 1024];
      int num;
      final SequenceBuilder seqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
      seqBuilder.setAlphabet(AlphabetTools.getDnaAlphabet());
      seqBuilder.setDescription(sequence.getDescription());
      seqBuilder.setLinearity(sequence.isLinear());
      seqBuilder.setName(sequence.getName());
      int filled = 0;
      do {
        if (activity != null) {
          // Progress is the share already read; for a 3,000,000-symbol sequence after two full
          // chunks it is 2,097,152 / 3,000,000 ≈ 0.70.
          activity.setProgress((double)filled / (double)sequence.getLength());
        }
        num = bbi.fill(seqData);
        convertSymbols(seqData);
        seqBuilder.addSequenceData(seqData, 0, num);
        filled += num;
      } while (num != 0);
      dnaSequence = seqBuilder.finish();
    }

    // Each feature is replaced by the result of createObject before the note is added and it is
    // attached to the new sequence.
    final Iterator<Feature> featureIt = sequence.getFeatureIterator();
    while (featureIt.hasNext()) {
      Feature feat = featureIt.next();
      feat = feat.createObject();
      feat.addAnnotation("note", "Mapped from source sequence in conversion from RNA to DNA.");
      dnaSequence.addFeature(feat);
    }

    if (activity != null) {
      activity.setProgress(1.0);
    }
    // The cast relies on both the factory and the builder producing a NucleotideSequence.
    return (NucleotideSequence)dnaSequence;
  }

  /**
   * Replaces, in place, the RNA-alphabet indices of 'T' and 't' with the DNA-alphabet indices of
   * the same characters; every other byte is left as it is.
   */
  private void convertSymbols(final byte[] symbols) {
    final byte rna_T = AlphabetTools.getRnaAlphabet().getSymbolIndex('T');
    final byte rna_t = AlphabetTools.getRnaAlphabet().getSymbolIndex('t');
    final byte dna_T = AlphabetTools.getDnaAlphabet().getSymbolIndex('T');
    final byte dna_t = AlphabetTools.getDnaAlphabet().getSymbolIndex('t');
    for (int q = 0; q < symbols.length; q++) {
      // Both tests compare the saved original byte, so a value written by the first test is never
      // re-tested by the second.
      final byte symbol = symbols[q];
      if (symbol == rna_T) {
        symbols[q] = dna_T;
      }
      if (symbol == rna_t) {
        symbols[q] = dna_t;
      }
    }
  }

  public void calculate(final OutputHandler handler, final CallableExecutor executor) throws AlgoException, InterruptedException {
    final Activity activity = getActivity();
    activity.setCurrentActivity("Converting RNA to DNA");
    // A first pass counts the inputs so that progress can be split evenly in the second pass.
    final KnownEndIterator it = getInputObjectsIterator();
    final List<NucleotideSequenceSource> dnaSequences = new ArrayList<NucleotideSequenceSource>();
    int steps = 0;
    while (it.hasNext()) {
      steps++;
      it.next();
    }
    // A fresh iterator is needed because the counting loop exhausted the first one.
    final KnownEndIterator it2 = getInputObjectsIterator();
    while (it2.hasNext()) {
      // Each input gets weight 1/steps; with 4 inputs, each child activity covers 0.25 of the
      // total.
      final Activity subActivity = activity.getChildActivity(1.0 / (double)steps);
      NucleotideSequenceSource dnaSeq = null;
      final ClcObject next = (ClcObject)it2.next();
      if (next instanceof NucleotideSequence) {
        dnaSeq = convertSequence((NucleotideSequence)next, subActivity);
      }
      if (next instanceof NucleotideSequenceList) {
        final SequenceListBuilder bu = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
        final NucleotideSequenceList seqList = (NucleotideSequenceList)next;
        final MovableSequenceIterator sit = seqList.getSequenceIterator();
        int seqNum = 0;
        while (sit.hasNext()) {
          final NucleotideSequence cur = (NucleotideSequence)sit.next();
          Activity nextActivity = null;
          // Only members longer than 1,000,000 get their own child activity, weighted 1/size;
          // shorter ones pass null, so convertSequence reports no progress for them.
          if (cur.getLength() > 1000000) {
            nextActivity = subActivity.getChildActivity(1.0 / (double)seqList.size());
          }
          // Progress is updated only every 100,000 members (at 0, 100,000, 200,000 and so on) to
          // limit the number of updates.
          if (seqNum % 100000 == 0) {
            subActivity.setProgress((double)seqNum / (double)seqList.size());
          }
          if (cur.getAlphabetType().equals(AlphabetTools.RNATYPE)) {
            bu.addSequence(convertSequence(cur, nextActivity));
          } else {
            bu.addSequence((NucleotideSequence)cur.createObject());
            if (nextActivity != null) {
              nextActivity.setProgress(1);
            }
          }
          seqNum++;
        }
        dnaSeq = (NucleotideSequenceSource)bu.finish();
        subActivity.setProgress(1);
      }

      // History and the new name are set inside a no-undo block; an input named "sample" yields
      // "sample DNA".
      dnaSeq.startNoUndoBlock();
      dnaSeq.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(dnaSeq, this));

      dnaSeq.setName(next.getName()+" DNA");
      dnaSeq.endNoUndoBlock();
      dnaSequences.add(dnaSeq);
    }
    activity.setProgress(1.0);
    // Results are posted only after every input has been converted.
    post(dnaChannel, handler, dnaSequences);
  }
  private static AlgoException unwrap(AlgoException aee) { return aee; }
}

/*
 * Builds reverse complements of nucleotide sequences and sequence lists. calculate first counts
 * the inputs, then walks them again, sending each plain sequence, and each DNA or RNA member of a
 * list, through reverseComplement. reverseComplement reverses the strand, copies the topology and
 * description, and swaps the strand named in notes on single-stranded features. Progress is shared
 * out through child activities per input, with further child activities for very long list
 * members. Each result gets a "-RC" name and a history entry, and all results are posted at the
 * end.
 */
package com.zalvevio.base.algo.nucleotide;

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
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The resource annotation sets both the minimum and the maximum thread count to one.
 */
@NonExclusive( minThreads = 1, maxThreads = 1 )
public class ReverseComplementAlgo extends Algo {

    private static final String ID = "reverse_complement_sequence";
    private static final double VERSION = 1.0;

    /**
     * Version identifier of this algorithm's implementation.
     */
    public static long algoVersionUID = 20954L;

    /**
     * The constructor registers default channels built from these descriptions, and calculate
     * posts its results to OUTPUT.
     */
    public static final ChannelDescription<NucleotideSequenceSource> INPUT = new ChannelDescription<NucleotideSequenceSource>("Sequence", "Sequence", NucleotideSequenceSource.class, "input-reverse_sequence");
    public static final ChannelDescription<NucleotideSequenceSource> OUTPUT = new ChannelDescription<NucleotideSequenceSource>("Sequence", "Sequence", NucleotideSequenceSource.class, "output-reverse_sequence");


    public ReverseComplementAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Reverse Complement Sequence";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // Returns null because calculate reads no parameters.
        return null;
    }

    /**
     * Returns a reverse-complemented copy of oldSeq; activity may be null, in which case progress
     * reporting is skipped.
     */
    private NucleotideSequence reverseComplement(NucleotideSequence oldSeq, Activity activity) {
        final Sequence newSeq = SequenceTools.getReverseComplement(oldSeq);
        // Gives the new sequence the source's linear or circular topology and its description.
        newSeq.setLinear(oldSeq.isLinear());
        newSeq.setDescription(oldSeq.getDescription());

        // Swap the strand noted on single stranded features
        final Iterator<Feature> iter = newSeq.getFeatureIterator(FeatureTypes.SINGLE_STRANDED);
        while (iter.hasNext()) {
            Feature feat = iter.next();

            // Builds a replacement annotation list so that notes can be rewritten while the
            // feature's annotations are being read.
            List<ClcKeyValue> annoList = new ArrayList<>();
            Set<Object> keyList = new HashSet<>();
            NoRemovalIterator<ClcKeyValue> annoIter = feat.getAnnotationIterator();
            while (annoIter.hasNext()) {
                ClcKeyValue ckv = annoIter.next();
                Object key = ckv.getKey();
                Object value = ckv.getValue();
                // The "negative" test comes first, so a note containing both words becomes a
                // positive-strand note.
                if (key.equals("note") && value.toString().contains("negative")) {
                    annoList.add(new ClcKeyValue("note", "single strand: positive strand"));
                } else if (key.equals("note") && value.toString().contains("positive")) {
                    annoList.add(new ClcKeyValue("note", "single strand: negative strand"));
                } else {
                    annoList.add(ckv);
                }
                // Keys go into a set so each distinct key is removed once, even if several
                // annotations share it.
                keyList.add(key);
            }
            // Removal waits until the annotation iterator is exhausted, since that iterator does
            // not support removal.
            Iterator<Object> itk = keyList.iterator();
            while (itk.hasNext()) {
                feat.removeAnnotation(itk.next());
            }
            // Re-adds every collected annotation, so non-note annotations come back unchanged.
            feat.addAnnotations(annoList);
        }
        // The list path passes null here for sequences of 1,000,000 residues or fewer.
        if (activity != null) {
            activity.setProgress(1.0);
        }
        return (NucleotideSequence) newSeq;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        Activity activity = getActivity();
        activity.setCurrentActivity("Reverse complementing sequence");

        KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
        final List<NucleotideSequenceSource> revCompOutputs = new ArrayList<>();

        // The inputs are counted first so each child activity gets an equal share; with 4 inputs
        // each gets 0.25.
        int numInputs = 0;
        while (inputIterator.hasNext()) {
            numInputs++;
            inputIterator.next();
        }
        // The first pass consumed the iterator, so a fresh one is needed for the real work.
        inputIterator = getInputObjectsIterator();

        while (inputIterator.hasNext()) {
            Activity childAct = activity.getChildActivity(1.0 / numInputs);
            NucleotideSequenceSource outSeq = null;
            final ClcObject next = inputIterator.next();
            if (next instanceof NucleotideSequence) {
                NucleotideSequence oldSeq = (NucleotideSequence) next;
                outSeq = reverseComplement(oldSeq, childAct);
            }
            if (next instanceof NucleotideSequenceList) {
                SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
                final NucleotideSequenceList oldSeqList = (NucleotideSequenceList) next;
                MovableSequenceIterator oldSeqIterator = oldSeqList.getSequenceIterator();
                int countSeq = 0;
                while (oldSeqIterator.hasNext()) {
                    final NucleotideSequence oldSeq = (NucleotideSequence) oldSeqIterator.next();
                    Activity childChildAct = null;
                    // Only sequences longer than 1,000,000 residues get their own sub-activity,
                    // worth 1/size of the list's share.
                    if (oldSeq.getLength() > 1000000) {
                        childChildAct = childAct.getChildActivity(1.0/oldSeqList.size());
                    }
                    // Coarse progress for many short sequences: with 250,000 sequences it is set
                    // to 0, 0.4 and 0.8.
                    if (countSeq % 100000 == 0) {
                        childAct.setProgress((double)countSeq/oldSeqList.size());
                    }
                    // Only DNA or RNA alphabets are reverse complemented; any other sequence is
                    // added as a plain copy from createObject.
                    if (oldSeq.getAlphabetType().equals(AlphabetTools.RNATYPE) || oldSeq.getAlphabetType().equals(AlphabetTools.DNATYPE)) {
                        seqListBuilder.addSequence(reverseComplement(oldSeq, childChildAct));
                    } else {
                        seqListBuilder.addSequence((NucleotideSequence) oldSeq.createObject());
                        if (childChildAct != null) {
                            childChildAct.setProgress(1.0);
                        }
                    }
                    countSeq++;
                }
                // The builder's result is the output object for the whole list.
                outSeq = (NucleotideSequenceSource) seqListBuilder.<NucleotideSequenceList>finish();
                outSeq.setName(oldSeqList.getName());
                childAct.setProgress(1.0);
            }
            // The renaming and the history entry are made inside a no-undo block.
            outSeq.startNoUndoBlock();
            // Appends "-RC" to the input's name, e.g. "seqA" becomes "seqA-RC".
            outSeq.setName(next.getName() + "-RC");
            final HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(outSeq, this);
            outSeq.addHistory(historyEntry);
            outSeq.endNoUndoBlock();
            revCompOutputs.add(outSeq);
        }
        activity.setProgress(1.0);
        // The same list of outputs goes to the handler and to the output channel.
        handler.postOutputObjects(revCompOutputs, this);
        postToChannel(OUTPUT, revCompOutputs);
    }
}

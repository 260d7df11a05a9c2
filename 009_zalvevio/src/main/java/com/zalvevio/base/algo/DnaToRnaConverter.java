/*
 * Rebuilds nucleotide sequences under the RNA alphabet, keeping each one's name, description,
 * linearity and features, and marks every copied feature with an extra annotation. calculate walks
 * the input objects twice: once to count them and once to convert them. A single sequence goes
 * straight to toRnaSequence, while a sequence list is rebuilt entry by entry, and only DNA-typed
 * entries are converted. The shared Activity's progress is split evenly across the inputs, and
 * long sequences get nested child activities. Each result gets an algorithm history entry and is
 * posted both to the output handler and to the output channel. The static initializer fills the
 * string table before it builds the channel descriptions that read from it.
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

/**
 * Algorithm to convert a DNA sequence to RNA.
 */
public class DnaToRnaConverter extends Algo {
   
    /**
     * Both channel descriptions are assigned in the static initializer at the bottom, after the
     * string table, so they exist before any constructor runs.
     */
    public static final ChannelDescription<NucleotideSequenceSource> inputChannel;
    public static final ChannelDescription<NucleotideSequenceSource> outputChannel;
    
    
    /**
     * Registers one default input and one default output channel taken from the static
     * descriptions.
     */
    public DnaToRnaConverter(ApplicationContext context) {
        super(context);
        addInputChannel(inputChannel.createDefaultInputChannel());
        addOutputChannel(outputChannel.createDefaultOutputChannel());
    }
    
    /**
     * The name, class key and activity label all come from the static string table rather than
     * from literals.
     */
    @Override
    public String getName() {
        return strings[1];
    }

    @Override
    public String getClassKey() {
        return strings[4];
    }
    
    @Override
    public double getVersion() {
        return 1.0;
    }
    
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return null;
    }

    /**
     * Copies a sequence's symbols into a new RNA-alphabet sequence and then copies its features.
     * Below 1,000,000 symbols the sequence is built in one call. From 1,000,000 up it is streamed
     * through a builder, which is also the only path that reports intermediate progress. The
     * activity may be null, and then progress is skipped entirely.
     */
    private NucleotideSequence toRnaSequence(NucleotideSequence seq, Activity activity) {
        Sequence rnaSeq;
        if (seq.getLength() < 1000000) {
            rnaSeq = FactoryManager.getInstance().getSequenceFactory().createSequence(seq.getName(), seq.getSymbols(), AlphabetTools.RNATYPE);
            rnaSeq.setLinear(seq.isLinear());
            rnaSeq.setDescription(seq.getDescription());
        } else {
            // Long sequences are streamed through a builder in chunks
            BulkByteIterator iterator = seq.getSymbolIterator();
            // A 1 MiB buffer sets the chunk size, so a 3,000,000-symbol sequence is read in three
            // full chunks plus a final empty fill.
            byte[] internalBuffer = new byte[1048576];
            SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            builder.setAlphabet(AlphabetTools.getRnaAlphabet());
            builder.setDescription(seq.getDescription());
            builder.setLinearity(seq.isLinear());
            builder.setName(seq.getName());
            int symbolsRead = 0;
            int fill;
            do {
                if (activity != null) {
                    // Progress is reported before each fill, so after one full chunk of a
                    // 3,000,000-symbol sequence it reads 1,048,576 / 3,000,000, about 0.35.
                    activity.setProgress(((double) symbolsRead) / seq.getLength());
                }
                // fill returning 0 ends the loop, and that empty chunk is still passed to the
                // builder with a length of zero.
                fill = iterator.fill(internalBuffer);
                builder.addSequenceData(internalBuffer, 0, fill);
                symbolsRead += fill;
            } while (fill != 0);
            rnaSeq = builder.finish();
        }

        // Features are copied after the symbols are in place, whichever build path was taken.
        Iterator featureIterator = seq.getFeatureIterator();
        while (featureIterator.hasNext()) {
            // createObject gives a separate feature instance, and the annotation is added to that
            // instance before it is attached to the RNA sequence.
            Feature feature = ((Feature) featureIterator.next()).createObject();
            feature.addAnnotation(strings[3], strings[2]);
            rnaSeq.addFeature(feature);
        }

        if (activity != null) {
            activity.setProgress(1);
        }

        return (NucleotideSequence) rnaSeq;
    }
    
    /**
     * Accepts inputs that are either single nucleotide sequences or nucleotide sequence lists.
     */
    public void calculate(OutputHandler output, CallableExecutor exec) throws AlgoException, InterruptedException {
        Activity activity = getActivity();
        activity.setCurrentActivity(strings[0]);

        // This first pass only counts the inputs, so that each one can receive an equal share of
        // progress; the iterator is then fetched again for the real pass.
        KnownEndIterator dnaSequenceIterator = getInputObjectsIterator();
        List rnaSequences = new ArrayList();
        int objectCount = 0;
        while (dnaSequenceIterator.hasNext()) {
            objectCount++;
            dnaSequenceIterator.next();
        }
        dnaSequenceIterator = getInputObjectsIterator();
        while (dnaSequenceIterator.hasNext()) {
            // With 4 inputs, each child activity covers 1/4 = 0.25 of the overall progress.
            Activity childActivity = activity.getChildActivity(1d/objectCount);
            ClcObject dnaSequence = (ClcObject) dnaSequenceIterator.next();
            Object rnaSequence = null;
            if (dnaSequence instanceof NucleotideSequence) {
                rnaSequence = toRnaSequence((NucleotideSequence) dnaSequence, childActivity);
            }
            if (dnaSequence instanceof NucleotideSequenceList) {

                SequenceListBuilder rnaListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
                NucleotideSequenceList dnaSequenceList = (NucleotideSequenceList) dnaSequence;

                MovableSequenceIterator sequenceIterator = dnaSequenceList.getSequenceIterator();
                int dnaSequenceListIndex = 0;
                while (sequenceIterator.hasNext()) {

                    NucleotideSequence dnaSequenceFromList = (NucleotideSequence) sequenceIterator.next();
                    long sequenceLength = dnaSequenceFromList.getLength();
                    Activity childActivityForSequence = null;
                    // Only list entries longer than 1,000,000 symbols get their own child
                    // activity, worth 1/size of the list's share. Shorter entries pass null, so
                    // toRnaSequence reports nothing for them.
                    if (sequenceLength > 1000000) {
                        childActivityForSequence = childActivity.getChildActivity(1d/dnaSequenceList.size());
                    }
                    // The list's progress is updated only at indexes 0, 100,000, 200,000 and so
                    // on, which limits the number of progress calls on very large lists.
                    if (dnaSequenceListIndex%100000 == 0) {
                        childActivity.setProgress(((double) dnaSequenceListIndex)/dnaSequenceList.size());
                    }
                    // Entries whose alphabet is not the DNA type are not converted.
                    if(dnaSequenceFromList.getAlphabetType().equals(AlphabetTools.DNATYPE))
                        rnaListBuilder.addSequence(toRnaSequence(dnaSequenceFromList, childActivityForSequence));
                    else {
                        // Non-DNA entries are copied unchanged with createObject, and their child
                        // activity, if any, is closed at 1.
                        rnaListBuilder.addSequence((NucleotideSequence) dnaSequenceFromList.createObject());
                        if (childActivityForSequence != null) {
                            childActivityForSequence.setProgress(1);
                        }
                    }
                    dnaSequenceListIndex++;
                }
                // The rebuilt list takes the source list's name.
                rnaSequence = (NucleotideSequenceSource) rnaListBuilder.finish();
                ((NucleotideSequenceSource) rnaSequence).setName(dnaSequenceList.getName());
                
                childActivity.setProgress(1);
            }
            
            ((NucleotideSequenceSource) rnaSequence).startNoUndoBlock();
            ((NucleotideSequenceSource) rnaSequence).addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects((ClcObject) rnaSequence, this));
            ((NucleotideSequenceSource) rnaSequence).endNoUndoBlock();
            // The history entry is added inside a no-undo block before the result is collected.
            rnaSequences.add(rnaSequence);
        }
        activity.setProgress(1);
        
        // The same result list is posted to the output handler and then to the output channel.
        output.postOutputObjects(rnaSequences, this);
        postToChannel(outputChannel, rnaSequences);
    }
    
    /**
     * This table is indexed by position throughout the class, so the order of entries must not
     * change.
     */
    private static final String[] strings;
    public static int counter;
    static {
        // Decodes the string table
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // Each character is XORed with one of five keys, chosen by its position modulo 5.
                switch (pos % 5) {
                case 0:
                    key = 114;
                    break;

                case 1:
                    key = 77;
                    break;

                case 2:
                    key = 9;
                    break;

                case 3:
                    key = 61;
                    break;

                default:
                    key = 21;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Each decoded entry is interned before it is stored.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // The channel descriptions are built only after the strings array is assigned, because
        // both read entries from it.
        inputChannel = new ChannelDescription<NucleotideSequenceSource>(strings[6], strings[6], NucleotideSequenceSource.class, strings[5]);
        outputChannel = new ChannelDescription<NucleotideSequenceSource>(strings[8], strings[8], NucleotideSequenceSource.class, strings[7]);
    }
}

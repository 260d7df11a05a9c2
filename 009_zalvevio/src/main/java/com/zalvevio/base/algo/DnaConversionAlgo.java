/*
 * Converts nucleotide sequences and sequence lists from the input channel into DNA-alphabet
 * sequences and posts the results as output. calculate counts the inputs, restarts the input
 * iterator, then passes each single sequence to convertSequence, while for a list it converts only
 * the RNA members and copies the rest into a new list. convertSequence rebuilds the symbols either
 * in one step or in chunks through a builder, depending on length, and then copies every feature
 * with an extra annotation. Each result gets a history entry before all results go to the output
 * handler and the output channel. The static initializer fills stringTable before the channel
 * descriptions are built from it.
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

public class DnaConversionAlgo extends Algo {
    public static final ChannelDescription<NucleotideSequenceSource> inputChannel;
    public static final ChannelDescription<NucleotideSequenceSource> outputChannel;
    /**
     * Holds the channel names, labels and annotation text that the class reads by fixed index.
     */
    private static final String[] stringTable;

    /**
     * Registers one default input channel and one default output channel from the static
     * descriptions, which exist once class initialization has run.
     */
    public DnaConversionAlgo(ApplicationContext context)
    {
        super(context);
        addInputChannel(inputChannel.createDefaultInputChannel());
        addOutputChannel(outputChannel.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return stringTable[4];
    }

    @Override
    public String getClassKey() {
        return stringTable[0];
    }

    @Override
    public double getVersion() {
        return 1.0D;
    }

    /**
     * Returns null, so this algorithm supplies no parameter interpreter.
     */
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return null;
    }

    /**
     * Builds a new sequence that keeps the name, description and linearity of the source but uses
     * the DNA alphabet. It then attaches a new copy of each source feature. Progress is reported
     * to activity only when one is given.
     */
    private NucleotideSequence convertSequence(NucleotideSequence sequence, Activity activity) {
        int flag = FlowControl.flowFlag;
        Sequence converted;
        // Takes the one-step path only when flowFlag is 0 and the length is below the threshold.
        // For example, 999,999 symbols are recreated directly, while 1,000,000 or more go through
        // the builder.
        if (flag == 0 && sequence.getLength() < 1000000) {
            // Shorter sequences are recreated in one step with the DNA alphabet.
            converted = FactoryManager.getInstance().getSequenceFactory().createSequence(sequence.getName(), sequence.getSymbols(), AlphabetTools.DNATYPE);
            converted.setLinear(sequence.isLinear());
            converted.setDescription(sequence.getDescription());
        }
        else
        {
            // Longer sequences are streamed through a builder in 1 MiB chunks.
            BulkByteIterator symbolIterator = sequence.getSymbolIterator();
            // One buffer is reused on every pass. Only the first `filled` bytes returned by fill
            // are appended, so stale bytes from an earlier pass are never added.
            byte[] buffer = new byte[1048576];
            SequenceBuilder sequenceBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
            sequenceBuilder.setAlphabet(AlphabetTools.getDnaAlphabet());
            sequenceBuilder.setDescription(sequence.getDescription());
            sequenceBuilder.setLinearity(sequence.isLinear());
            sequenceBuilder.setName(sequence.getName());
            int processed = 0;
            while (true)
            {
                // Progress is the fraction of symbols already read. For example, after two full
                // chunks of a 3,000,000-symbol sequence, processed is 2,097,152 and progress is
                // about 0.70.
                if (activity != null)
                    activity.setProgress((double) processed / sequence.getLength());
                int filled = symbolIterator.fill(buffer);
                sequenceBuilder.addSequenceData(buffer, 0, filled);
                processed += filled;
                // The loop normally ends when fill returns 0; the empty chunk appended on that
                // last pass adds no data.
                if (filled == 0 || flag != 0)
                    break;
            }
            converted = sequenceBuilder.finish();
        }
        Iterator featureIterator = sequence.getFeatureIterator();
        while (featureIterator.hasNext())
        {
            // The feature from createObject is the one added, not the source sequence's own
            // feature object.
            Feature feature = ((Feature)featureIterator.next()).createObject();
            // Every copied feature receives the same annotation key and value from stringTable.
            feature.addAnnotation(stringTable[1], stringTable[2]);
            converted.addFeature(feature);
            if (flag != 0)
                return (NucleotideSequence)converted;
        }
        if (flag != 0 || activity != null)
            activity.setProgress(1.0D);
        return (NucleotideSequence)converted;
    }

    public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
        int flag = FlowControl.flowFlag;
        Activity activity = getActivity();
        activity.setCurrentActivity(stringTable[3]);
        // This first iterator is used only to count the inputs. The count sets each input's share
        // of the overall progress.
        KnownEndIterator inputIterator = getInputObjectsIterator();
        List outputObjects = new ArrayList();
        int inputCount = 0;
        // Count the inputs first, then restart the iterator for processing.
        while (true)
        {
            if (!inputIterator.hasNext()) {
                // The counting pass consumed the iterator, so a fresh one is fetched for the
                // processing loop.
                inputIterator = getInputObjectsIterator();
                break;
            }
            inputCount++;
            inputIterator.next();
            if (flag != 0)
                break;
        }
        while (inputIterator.hasNext()) {
            // Each input gets an equal share of the progress. For example, with 4 inputs each
            // child activity weighs 0.25.
            Activity childActivity = activity.getChildActivity(1.0D / inputCount);
            Object result = null;
            ClcObject input = (ClcObject)inputIterator.next();
            if (flag != 0)
                return;
            if (input instanceof NucleotideSequence)
                result = convertSequence((NucleotideSequence)input, childActivity);
            if (input instanceof NucleotideSequenceList) {
                SequenceListBuilder sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
                NucleotideSequenceList sequenceList = (NucleotideSequenceList)input;
                MovableSequenceIterator sequenceIterator = sequenceList.getSequenceIterator();
                int index = 0;
                while (sequenceIterator.hasNext()) {
                    NucleotideSequence sequence = (NucleotideSequence)sequenceIterator.next();
                    Activity sequenceActivity = null;
                    // Only members longer than 1,000,000 symbols get their own child activity,
                    // weighted 1/size. Shorter members pass null, so convertSequence reports
                    // nothing for them.
                    if (sequence.getLength() > 1000000)
                        sequenceActivity = childActivity.getChildActivity(1.0D / sequenceList.size());
                    // List progress is updated every 100,000 members. For example, a
                    // 250,000-member list reports 0, 0.4 and 0.8 at indices 0, 100,000 and
                    // 200,000.
                    if (index % 100000 == 0)
                        childActivity.setProgress((double) index / sequenceList.size());
                    // RNA sequences are converted; all others are copied as they are.
                    if (sequence.getAlphabetType().equals(AlphabetTools.RNATYPE)) {
                        sequenceListBuilder.addSequence(convertSequence(sequence, sequenceActivity));
                    } else {
                        sequenceListBuilder.addSequence((NucleotideSequence)sequence.createObject());
                        if (sequenceActivity != null)
                            sequenceActivity.setProgress(1.0D);
                    }
                    index++;
                }
                // The finished list takes the source list's name.
                result = (NucleotideSequenceSource)sequenceListBuilder.finish();
                ((NucleotideSequenceSource)result).setName(sequenceList.getName());
                childActivity.setProgress(1.0D);
            }
            ((NucleotideSequenceSource)result).startNoUndoBlock();
            ((NucleotideSequenceSource)result).addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects((ClcObject)result, this));
            ((NucleotideSequenceSource)result).endNoUndoBlock();
            // The history entry above is added inside a no-undo block, so recording it does not
            // create an undoable step.
            outputObjects.add(result);
        }
        // Outputs are posted once, after all inputs are processed. The same list goes both to the
        // handler and to the output channel.
        activity.setProgress(1.0D);
        handler.postOutputObjects(outputObjects, this);
        postToChannel(outputChannel, outputObjects);
    }

    static  {
        // Decodes the string constants with a repeating five-value XOR key.
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 99;
                        break;
                    case 2:
                        key = 104;
                        break;
                    case 3:
                        key = 78;
                        break;
                    default:
                        key = 86;
                        break;
                }
                // Each character is XORed with the key for its position, so the key pattern
                // repeats every five characters.
                chars[position] = (char)(chars[position] ^ key);
                position++;
            } while (position < chars.length);
            // Interning lets equal constants share one String instance.
            decoded[index] = new String(chars).intern();
        }
        // stringTable must be assigned before the channel descriptions below, because they read
        // their names from it.
        stringTable = decoded;
        // The input channel uses entry 8 for both of its name arguments and entry 6 for the last
        // argument. The output channel below uses entries 5 and 7 the same way.
        inputChannel = new ChannelDescription<NucleotideSequenceSource>(stringTable[8], stringTable[8], NucleotideSequenceSource.class, stringTable[6]);
        outputChannel = new ChannelDescription<NucleotideSequenceSource>(stringTable[5], stringTable[5], NucleotideSequenceSource.class, stringTable[7]);
    }
}

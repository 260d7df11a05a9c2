/*
 * Extracts consensus sequences from each input object and publishes them as one nucleotide
 * sequence list. calculate walks the input iterator, gives each element an equal share of the
 * activity's progress, and lets ConsensusGenerator append its consensus to a shared result list.
 * After the loop the list is named, given a history entry and posted both to the output handler
 * and to the output channel. The static instanceCount is shared by all instances: the constructor
 * may raise it, and calculate and defaultName branch on it, so it must stay 0 for the normal path.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ConsensusGenerator;
import com.zalvevio.api.base.algo.consensussequenceextraction.ConsensusSequenceExtractable;
import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.baseimplementation.Resolver;

public class ExtractConsensusSequenceAlgo extends Algo {
    private static final String[] stringTable = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    private String customName = "";
    public static final String PLUGIN_GROUP = decode("");
    public static final Double VERSION = 0.1;
    public static final String CLASS_KEY = decode("");

    /** Input channel for objects a consensus can be extracted from. */
    public static final ChannelDescription<ConsensusSequenceExtractable> INPUT_CHANNEL =
        new ChannelDescription(stringTable[10], stringTable[9], ConsensusSequenceExtractable.class, stringTable[8]);

    /** Output channel for the extracted consensus sequences. */
    public static final ChannelDescription<SequenceList> OUTPUT_CHANNEL = new ChannelDescription(stringTable[6], stringTable[7], SequenceList.class, stringTable[5]);

    /** Control-flow flag; stays 0 in normal operation. */
    public static int instanceCount;

    /**
     * Registers one input channel of multiplicity ONE and one output channel. When
     * Resolver.counter is non-zero, it stores the value read at entry plus one into the static
     * instanceCount, which changes behaviour for every instance.
     */
    public ExtractConsensusSequenceAlgo(ApplicationContext context) {
        super(context);
        int flag = instanceCount;
        this.addInputChannel(INPUT_CHANNEL.createDefaultInputChannel(Multiplicity.ONE));
        this.addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
        if (Resolver.counter != 0) {
            ++flag;
            instanceCount = flag;
        }

    }

    /**
     * Builds a fresh interpreter around the given parameters on each call; calculate relies on it
     * being an ExtractConsensusSequenceParameterInterpreter when it casts the result.
     */
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
        return new ExtractConsensusSequenceParameterInterpreter(params);
    }

    @Override
    public String getName() {
        return stringTable[0];
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        // The boxed Double constant is unboxed here, so VERSION must never be null.
        return VERSION;
    }

    public void calculate(OutputHandler output, CallableExecutor executor) throws AlgoException, InterruptedException {
        int flag = instanceCount;
        Activity act = this.getActivity();
        ExtractConsensusSequenceParameterInterpreter interp = (ExtractConsensusSequenceParameterInterpreter)this.getInterpreter(this.getParameters());
        KnownEndIterator it = this.getInputObjectsIterator();
        // Every consensus is appended to this one list, so all inputs end up in a single output.
        IoList results = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList().asIoListofBasicSequences();

        while(it.hasNext()) {
            ClcObject inputObj = (ClcObject)it.next();
            // Each input gets an equal progress share; with 4 inputs, each child activity covers
            // 0.25.
            double fraction = 1.0 / (double)it.getElementCount();
            Activity childAct = act.getChildActivity(fraction);
            childAct.setCurrentActivity(it.getPosition() + "" + it.getElementCount());

            try {
                boolean matches = inputObj instanceof ConsensusSequenceExtractable;
                // With flag 0, extractable objects go to the generator and continue straight to
                // the next element. Other objects fall through to the Sequence check.
                if (flag == 0) {
                    if (matches) {
                        ConsensusGenerator.extractConsensusFromConsensusSequenceExtractable((ConsensusSequenceExtractable)inputObj, interp, childAct, this.getApplicationContext(), results);
                        continue;
                    }

                    matches = inputObj instanceof Sequence;
                }

                if (matches) {
                    ConsensusGenerator.extractConsensusFromConsensusSequenceExtractable((Sequence)inputObj, interp, childAct, this.getApplicationContext(), results);
                }

                // Any input that is neither extractable nor a Sequence ends the whole run with an
                // AlgoException naming its class.
                if (!matches || flag != 0) {
                    throw new AlgoException(stringTable[1] + inputObj.getClass());
                }
            } catch (ConsensusGenerator.UnsuportedConflictResolutionModeException e) {
                // The conflict-resolution failure is rethrown as an AlgoException with the same
                // message, so callers only need to handle the declared exception types.
                throw new AlgoException(e.getMessage());
            } catch (InterruptedException e) {
                // Partial results are released before the interruption propagates, so no
                // half-filled list stays alive.
                results.cleanup();
                throw e;
            }

            if (flag != 0) {
                break;
            }
        }

        SequenceList sl = (SequenceList)results;
        sl.setName(this.defaultName());

        // A single consensus is posted as a sequence, several as the whole list
        ClcObject outputObject;
        // An empty list also takes this branch, since 0 != 1, so zero results are posted as the
        // empty list and getSequence(0) is never reached.
        if (flag == 0 && sl.size() != 1) {
            outputObject = sl;
        } else {
            outputObject = sl.getSequence(0);
        }

        // The history entry is added inside a no-undo block, so attaching it cannot be undone as a
        // separate user edit.
        outputObject.startNoUndoBlock();
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(outputObject, this);
        interp.enrichHistoryEntryWithAllParameters(entry, this.getApplicationContext());
        outputObject.addHistory(entry);
        outputObject.endNoUndoBlock();
        output.postOutputObjects(outputObject, this);
        // The channel always receives the full list, even when the handler was given only its
        // single sequence.
        this.postToChannel(OUTPUT_CHANNEL, sl);
    }

    /**
     * Takes effect only if called before calculate, because defaultName reads the field while
     * naming the result; setting "" falls back to the generated name.
     */
    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * With instanceCount 0, a non-empty custom name wins. Otherwise several inputs give a name
     * built around the input count, and a single input gives its own name plus a suffix. The
     * single-input case opens a fresh iterator and calls next, so at least one input must exist.
     */
    private String defaultName() {
        String nameSoeFar = this.customName;
        if (instanceCount == 0) {
            if (!"".equals(nameSoeFar)) {
                return nameSoeFar;
            }

            if (this.getInputObjectsCount() > 1) {
                nameSoeFar = stringTable[3] + this.getInputObjectsCount() + stringTable[2];
            } else {
                nameSoeFar = ((ClcObject)this.getInputObjectsIterator().next()).getName() + stringTable[4];
            }
        }

        return nameSoeFar;
    }

    /** Reverses the XOR encoding of the embedded string constants. */
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its index modulo 5, so the keys repeat
        // every five characters; index 7 uses the same key as index 2. The decoded result is
        // interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

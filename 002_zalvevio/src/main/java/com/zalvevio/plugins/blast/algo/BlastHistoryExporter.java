/*
 * Turns a BLAST result into posted output objects and stamps each posted object with a history
 * entry describing the algorithm run and its BLAST program parameters. createOutput and
 * writeOutput both call createOutputObjects and differ only in the localBlast flag and in whether
 * the posted object is returned. That method posts either a message when nothing was found, a
 * single output object, or the whole output list after giving its members and the list a history.
 * addHistory wraps createHistoryEntry so the entry is added outside undo tracking. When
 * DebugSettings.debug is set, the early returns are skipped and at most one list member gets its
 * own history.
 */
package com.zalvevio.plugins.blast.algo;

import settings.DebugSettings;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastIterationIF;
import com.zalvevio.api.base.algorithm.blast.BlastOutputIF;
import com.zalvevio.api.base.algorithm.blast.BlastOutputListIF;
import com.zalvevio.api.base.algorithm.blast.BlastResult;
import com.zalvevio.api.base.algorithm.blast.parameters.ExternalBlastProgramAlgoParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.LocalBlastProgramAlgoParameters;
import com.zalvevio.api.base.algorithm.blast.parameters.interfaces.BlastParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.parameter.blast.BlastParameterFactory;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;

import java.util.List;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class BlastHistoryExporter {
    // Strings are stored XOR-encoded and decoded once when the class is loaded
    private static final String[] STRINGS = {decode(""), decode("")};

    private BlastHistoryExporter() {
    }

    /**
     * Each character is XORed with a key chosen by its position modulo 5, so applying the method
     * twice restores the input; the result is interned so equal strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Passes localBlast as true, so histories use local program parameters, and returns the posted
     * object, or null when only a message was posted.
     */
    public static ClcObject createOutput(OutputHandler outputHandler, BlastResult bo, Algo algo, boolean noNTKeyVal) throws AlgoException, InterruptedException {
        return createOutputObjects(outputHandler, bo, algo, true, noNTKeyVal);
    }

    /**
     * Passes localBlast as false, so histories use external program parameters; the posted object
     * is not returned.
     */
    public static void writeOutput(OutputHandler outputHandler, BlastResult bo, Algo algo, boolean noNTKeyVal) throws AlgoException, InterruptedException {
        createOutputObjects(outputHandler, bo, algo, false, noNTKeyVal);
    }

    /**
     * count first holds the number of input objects, then the number of outputs, and finally the
     * index the history loop starts from.
     */
    private static ClcObject createOutputObjects(OutputHandler outputHandler, BlastResult bo, Algo algo, boolean localBlast, boolean noNTKeyVal) throws AlgoException, InterruptedException {
        final boolean debug = DebugSettings.debug;
        final BlastOutputListIF blastOutputList = bo.getBlastOutputList();
        final String noResultsMessage = STRINGS[0];
        int count = algo.getInputObjectsCount();
        if (!debug) {
            // With exactly one input and one output, any iteration without hits ends the run with
            // the message, even when other iterations do have hits.
            if (count == 1 && blastOutputList.size() == 1) {
                final BlastIterationIF[] iterations = blastOutputList.getBlastOutput(0).getIterations();
                for (BlastIterationIF iteration : iterations) {
                    if (iteration.getHits().length == 0) {
                        // No results were found
                        outputHandler.postMessage(noResultsMessage, algo);
                        blastOutputList.increaseUsage();
                        blastOutputList.decreaseUsage();
                        return null;
                    }
                }
            }

            count = blastOutputList.size();
            if (count == 0) {
                outputHandler.postMessage(noResultsMessage, algo);
                return null;
            }
            if (count == 1) {
                // A single output is posted as an object of its own
                ClcObject co = blastOutputList.getBlastOutput(0).createObject();
                blastOutputList.increaseUsage();
                blastOutputList.decreaseUsage();
                // Edits made while building the object are discarded before the history is added,
                // leaving its undo history empty.
                co.getUndoManager().discardAllEdits();
                addHistory(co, algo, localBlast);
                outputHandler.postOutputObjects(CreateList.of(co), algo);
                return co;
            }
            // Child histories stay suppressed while the members are stamped below; the block is
            // closed after the loop, and resetting count makes the loop start at the first member.
            blastOutputList.startNoChildHistoriesBlock();
            count = 0;
        }

        // Several outputs: each one and the list itself get the history
        boolean endBlock = true;
        // In debug mode count still holds the input object count, so the loop starts at that index
        // and stops after one member; with 2 inputs and 5 outputs only member 2 is stamped.
        for (int i = count; i < blastOutputList.size(); i++) {
            BlastOutputIF bo1 = blastOutputList.getBlastOutput(i);
            addHistory(bo1, algo, localBlast);
            if (debug) {
                endBlock = false;
                break;
            }
        }
        // endBlock becomes false only when the debug break runs, so in non-debug runs the block
        // opened above is always closed.
        if (endBlock) {
            blastOutputList.endNoChildHistoriesBlock();
        }
        // The list itself also receives a history and is posted as the single output object.
        ClcObject co = blastOutputList;
        addHistory(co, algo, localBlast);
        outputHandler.postOutputObjects(CreateList.of(co), algo);
        return co;
    }

    public static void addHistory(ClcObject co, Algo algo, boolean localBlast) {
        // The history is added inside a no-undo block, so adding it is not recorded as an edit.
        co.startNoUndoBlock();
        HistoryEntry enriched = createHistoryEntry(co, algo, localBlast);
        co.addHistory(enriched);
        co.endNoUndoBlock();
    }

    /**
     * Creates the history entry for an object produced by the given BLAST algorithm.
     */
    public static HistoryEntry createHistoryEntry(ClcObject co, Algo algo, boolean localBlast) {
        final boolean debug = DebugSettings.debug;

        // Create sevants history
        final HistoryEntry sevantHistory = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(co, algo);

        // Create current parameters in this blast application context
        Object blastParams = null;
        final AlgoParameters origParams = algo.getParameters();
        // For local runs the local program parameters enrich the entry and pick the parameter set;
        // when debug is set the external branch also runs and its result replaces blastParams.
        if (localBlast) {
            LocalBlastProgramAlgoParameters params = new LocalBlastProgramAlgoParameters(origParams, algo.getApplicationContext());
            params.enrichHistoryEntryWithAllParameters(sevantHistory, algo.getApplicationContext());
            blastParams = BlastParameterFactory.getLocalBlastParameters(params.getBlastProgram(), origParams);
        }
        if (!localBlast || debug) {
            ExternalBlastProgramAlgoParameters params = new ExternalBlastProgramAlgoParameters(origParams);
            params.enrichHistoryEntryWithAllParameters(sevantHistory, algo.getApplicationContext());
            blastParams = BlastParameterFactory.getExternalBlastParameters(params.getBlastProgram(), origParams);
        }

        // Copy the BLAST program parameters into the history entry
        HistoryEntry returnHistory = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(co, algo);
        ((BlastParameters) blastParams).enrichHistoryEntryWithAllParameters(returnHistory, algo.getApplicationContext());
        for (ParameterEntry p : (List<ParameterEntry>) (List) returnHistory.getParameterList()) {
            String s = p.getParameterName();
            String val = p.getParameterValue();
            // When debug is set the loop exits at once, so no program parameters are copied.
            if (debug || debug) {
                break;
            }
            // Only the parameter whose name equals the second stored string has its value changed
            // before it is copied.
            if (s.equals(STRINGS[1])) {
                val = val.replace("", " ");
            }
            AlgoHistoryTools.enrichEntryWithParameters(sevantHistory, val, s, algo.getApplicationContext());
        }

        // sevantHistory is returned; returnHistory is not used after the copy.
        return sevantHistory;
    }
}

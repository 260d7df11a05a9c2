/*
 * Turns a finished BLAST run's output list into the object handed to the output handler, and
 * writes history entries onto whatever is posted. The two public finish methods share one private
 * routine and differ only in whether the local or the external parameter classes build the
 * history. That routine returns no output for an empty or hitless result, posts a single output as
 * its own object, and otherwise posts the whole list. getHistoryEntry merges program-level and
 * BLAST-specific parameters into one entry, which addHistory writes outside the undo record.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastIterationIF;
import com.zalvevio.api.base.algorithm.blast.BlastOutputIF;
import com.zalvevio.api.base.algorithm.blast.BlastOutputListIF;
import com.zalvevio.api.base.algorithm.blast.BlastProgram;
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

public final class BlastAlgoTools {

    // ////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////
    private BlastAlgoTools() {
        // Cannot instantiate
    }

    // ////////////////////////////////////////////////////////////////////////
    // Public methods
    // ////////////////////////////////////////////////////////////////////////
    public static ClcObject finishLocalBlastResult(
            OutputHandler handler,
            BlastResult blastResult, 
            Algo algo,
            boolean handleError
            ) throws AlgoException, InterruptedException {
        // Returns the posted object, or null when nothing was posted because of missing hits or an
        // empty list.
        return finishBlastResult(handler, blastResult, algo, true, handleError);
    }

    public static void finishExternalBlastResult(
            OutputHandler handler,
            BlastResult blastResult, 
            Algo algo,
            boolean handleError
            ) throws AlgoException, InterruptedException {
        // Follows the same path as the local variant, but the external parameter classes build the
        // history and the resulting object is dropped.
        finishBlastResult(handler, blastResult, algo, false, handleError);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Private methods
    // ////////////////////////////////////////////////////////////////////////
    private static ClcObject finishBlastResult(
        OutputHandler handler,
        BlastResult blastResult, 
        Algo algo,
        boolean isLocal,
        boolean handleError
    ) throws AlgoException, InterruptedException {
        // Find outputs:
        BlastOutputListIF blastOutputList = blastResult.getBlastOutputList();
        // This text is posted in two cases: a single query with a hitless iteration, and an empty
        // list when handleError is false.
        String noHits = "BLAST returned 0 hits, no output have been produced!";
        // A single query without hits produces no output:
        if (algo.getInputObjectsCount() == 1 && blastOutputList.size() == 1) {
            BlastOutputIF bo = blastOutputList.getBlastOutput(0);
            BlastIterationIF[] bis = bo.getIterations();
            // The loop returns on the first iteration without hits. So if any iteration of the
            // single output is empty, nothing is posted, even when other iterations found hits.
            for (BlastIterationIF bi : bis) {
                if (bi.getHits().length == 0) {
                    handler.postMessage(noHits, algo);
                    // The usage count is raised and lowered straight back before returning, so the
                    // list is not kept.
                    blastOutputList.increaseUsage();
                    blastOutputList.decreaseUsage();
                    return null;
                }
            }
        }
        
        // With handleError set, an empty list returns null silently. Without it, control reaches
        // case 0, which posts the no-hits message.
        if (handleError && blastOutputList.size() == 0) {
            blastOutputList.increaseUsage();
            blastOutputList.decreaseUsage();
            return null;
        }

        ClcObject res;
        switch (blastOutputList.size()) {
        case 0:
            handler.postMessage(noHits, algo);
            return null;

        case 1:
            BlastOutputIF bo = blastOutputList.getBlastOutput(0);
            // A single output is posted as its own object rather than the list.
            res = bo.createObject();
            blastOutputList.increaseUsage();
            blastOutputList.decreaseUsage();
            // Clears undo edits recorded while the object was built, before history is added.
            res.getUndoManager().discardAllEdits();
            addHistory(res, algo, isLocal);
            break;

        default:
            // Each output gets its own history entry inside the no-child-histories block. The list
            // gets its entry only after the block ends.
            blastOutputList.startNoChildHistoriesBlock();
            for (int i = 0; i < blastOutputList.size(); i++) {
                BlastOutputIF blastOutput = blastOutputList.getBlastOutput(i);
                addHistory(blastOutput, algo, isLocal);
            }
            blastOutputList.endNoChildHistoriesBlock();

            // The list itself is the output object:
            res = blastOutputList;
            addHistory(res, algo, isLocal);
            break;
        }
        // Reached only for one or more outputs; the result is posted wrapped in a one-element
        // list.
        handler.postOutputObjects(CreateList.of(res), algo);
        return res;
    }

    public static void addHistory(ClcObject res,
            Algo algo,
            boolean isLocal
            ) {
        // History is added inside a no-undo block, so the addition is not recorded as an undoable
        // edit.
        res.startNoUndoBlock();
        HistoryEntry historyEntry = getHistoryEntry(res, algo, isLocal);

        res.addHistory(historyEntry);
        
        res.endNoUndoBlock();
    }

    public static HistoryEntry getHistoryEntry(ClcObject res, Algo algo, boolean isLocal) {
        // This entry is the one returned; the branches below add all program-level parameters to
        // it.
        HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(res, algo);
        // enrich:
        AlgoParameters parameters = algo.getParameters();

        BlastParameters bp;
        if (isLocal){
            LocalBlastProgramAlgoParameters params = new LocalBlastProgramAlgoParameters(
                    parameters, algo.getApplicationContext());
            params.enrichHistoryEntryWithAllParameters(historyEntry, algo.getApplicationContext());
            BlastProgram blastProgram = params.getBlastProgram();
            bp = BlastParameterFactory.getLocalBlastParameters(blastProgram, parameters);
        }else{
            ExternalBlastProgramAlgoParameters params = new ExternalBlastProgramAlgoParameters(parameters);
            params.enrichHistoryEntryWithAllParameters(historyEntry, algo.getApplicationContext());
            BlastProgram blastProgram = params.getBlastProgram();
            bp = BlastParameterFactory.getExternalBlastParameters(blastProgram, parameters);
        }
        
        // A second, temporary entry gathers the BLAST-specific parameters so they can be copied
        // into the main entry one key at a time.
        HistoryEntry historyEntryTmp = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(res, algo);
        bp.enrichHistoryEntryWithAllParameters(historyEntryTmp, algo.getApplicationContext());
        List<ParameterEntry> parameterList = historyEntryTmp.getParameterList();
        for (ParameterEntry pe : parameterList) {
            String key = pe.getParameterName();
            String value = pe.getParameterValue();
            // For this one key only, underscores in the value become spaces before copying; all
            // other values are copied unchanged.
            if (key.equals("Match/Mismatch and Gap Costs")) {
                value = value.replace("_", " ");
            }
            AlgoHistoryTools.enrichEntryWithParameters(historyEntry, value, key, algo.getApplicationContext());
        }
        return historyEntry;
    }
}

/*
 * Turns a finished BLAST result into framework output. It decides whether anything is posted,
 * creates and posts a standalone object for a single output or posts the whole result list for
 * several, and stamps each posted object with a history entry listing the run's parameters. The
 * boolean passed down to the history code selects the local or the external parameter view of the
 * same stored settings. createOutput selects the local view and returns the posted object;
 * outputResult selects the external view and returns nothing.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastIterationIF;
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

import java.util.Iterator;
import java.util.List;

public final class BlastOutputHelper {

  private BlastOutputHelper() {
  }

  public static ClcObject createOutput(final OutputHandler handler, final BlastResult result, final Algo algo, boolean hasError)
      throws AlgoException, InterruptedException {
    ClcObject output = produceOutput(handler, result, algo, true, hasError);
    return output;
  }

  public static void outputResult(final OutputHandler handler, final BlastResult result, final Algo algo, boolean hasError)
      throws AlgoException, InterruptedException {
    produceOutput(handler, result, algo, false, hasError);
  }

  /**
   * Returns null whenever nothing is posted: zero hits for a single query, an empty list after a
   * reported error, or an empty list otherwise.
   */
  private static ClcObject produceOutput(final OutputHandler handler, final BlastResult result, final Algo algo, boolean allowNull, boolean hasError)
      throws AlgoException, InterruptedException {
    BlastOutputListIF outputList = result.getBlastOutputList();
    String message = "BLAST returned 0 hits, no output have been produced!";
    // With exactly one query and one output, a single iteration without hits is enough to report
    // zero hits and post nothing, even if other iterations have hits.
    if (algo.getInputObjectsCount() == 1 && outputList.size() == 1) {
      for (BlastIterationIF iter : outputList.getBlastOutput(0).getIterations()) {
        if (iter.getHits().length == 0) {
          handler.postMessage(message, algo);
          // The list's usage count is raised and lowered again before the list is abandoned; the
          // same pair follows object creation in the single-output case.
          outputList.increaseUsage();
          outputList.decreaseUsage();

          return null;
        }
      }
    }

    // After a failure the caller has already reported, an empty list returns silently instead of
    // posting the zero-hits message.
    if (hasError && outputList.size() == 0) {
      outputList.increaseUsage();
      outputList.decreaseUsage();
      return null;
    }

    switch (outputList.size()) {
      case 0:
        handler.postMessage(message, algo);
        return null;
      case 1:
        // The single output becomes its own object and is posted alone; its undo edits are
        // discarded so the creation cannot be undone, and history is added afterwards outside
        // undo.
        ClcObject clone = outputList.getBlastOutput(0).createObject();
        outputList.increaseUsage();
        outputList.decreaseUsage();
        clone.getUndoManager().discardAllEdits();
        addAlgoHistory(clone, algo, allowNull);
        List<ClcObject> output = CreateList.of((ClcObject) clone);
        handler.postOutputObjects(output, algo);
        return clone;
      default:
        // Each child gets its history inside this block; the list then gets its own entry and is
        // posted as one object holding every output.
        outputList.startNoChildHistoriesBlock();

        for (int i = 0; i < outputList.size(); ++i) {
          addAlgoHistory(outputList.getBlastOutput(i), algo, allowNull);
        }

        outputList.endNoChildHistoriesBlock();
        addAlgoHistory(outputList, algo, allowNull);
        handler.postOutputObjects(CreateList.of((ClcObject) outputList), algo);
        return outputList;
    }
  }

  public static void addAlgoHistory(ClcObject result, Algo algo, boolean allowNull) {
    // The history entry is added inside a no-undo block, so it stays out of the object's undo
    // edits.
    result.startNoUndoBlock();
    result.addHistory(createHistoryEntry(result, algo, allowNull));
    result.endNoUndoBlock();
  }

  /**
   * The entry first receives all top-level parameters; each program-specific parameter is then
   * copied in from a second, separate entry built the same way.
   */
  public static HistoryEntry createHistoryEntry(ClcObject result, Algo algo, boolean allowNull) {
    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(result, algo);
    AlgoParameters p = algo.getParameters();
    BlastParameters localParameters;
    if (allowNull) {
      LocalBlastProgramAlgoParameters programParams = new LocalBlastProgramAlgoParameters(p, algo.getApplicationContext());
      programParams.enrichHistoryEntryWithAllParameters(entry, algo.getApplicationContext());
      localParameters = BlastParameterFactory.getLocalBlastParameters(programParams.getBlastProgram(), p);
    } else {
      ExternalBlastProgramAlgoParameters parameters = new ExternalBlastProgramAlgoParameters(p);
      parameters.enrichHistoryEntryWithAllParameters(entry, algo.getApplicationContext());
      localParameters = BlastParameterFactory.getExternalBlastParameters(parameters.getBlastProgram(), p);
    }

    HistoryEntry overriddenHistory = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(result, algo);
    localParameters.enrichHistoryEntryWithAllParameters(overriddenHistory, algo.getApplicationContext());
    // The parameter list is cast through a raw List so it can be iterated as ParameterEntry items.
    Iterator<ParameterEntry> modified = ((List<ParameterEntry>) (List) overriddenHistory.getParameterList()).iterator();

    while (modified.hasNext()) {
      ParameterEntry original = (ParameterEntry) modified.next();
      String name = original.getParameterName();
      String value = original.getParameterValue();
      // Underscores in the match/mismatch and gap cost value become spaces, so a value such as x_y
      // is recorded as "x y".
      if (name.equals("Match/Mismatch and Gap Costs")) {
        value = value.replace("_", " ");
      }

      AlgoHistoryTools.enrichEntryWithParameters(entry, value, name, algo.getApplicationContext());
    }

    return entry;
  }
}

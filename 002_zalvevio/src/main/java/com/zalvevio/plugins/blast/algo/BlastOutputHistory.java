/*
 * Turns a BLAST result into output objects for an OutputHandler and gives each one an algorithm
 * history entry. The two public entry points differ only in the isLocalBlast flag they pass to
 * outputResults. outputResults either posts a message for empty results, posts a single output as
 * its own object, or posts the whole list after each member and the list itself get history.
 * createAlgoHistoryEntry fills an entry with program parameters, then copies the blast-specific
 * parameters in from a second entry.
 */
package com.zalvevio.plugins.blast.algo;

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

public final class BlastOutputHistory {
    /**
     * Filled once by the static block; index 0 is the message posted when there are no results,
     * and index 1 is the parameter name whose value gets rewritten.
     */
    private static final String[] blastAlgoStrings;

    static {
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        blastAlgoStrings = strings;

      }

  // Strings are stored XOR-encoded with a repeating five-value key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Each char is XORed with a key chosen by its position mod 5, so index 5 reuses the key of
      // index 0; running decode twice returns the input.
      switch (i % 5) {
        case 0:
          key = 9;
          break;
        case 1:
          key = 75;
          break;
        case 2:
          key = 31;
          break;
        case 3:
          key = 44;
          break;
        default:
          key = 94;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interned so equal decoded strings share one instance.
    return new String(chars).intern();
  }

  private BlastOutputHistory() {
    super();
  }
  
  /**
   * Passes isLocalBlast as true, so history uses the local program parameters; returns the posted
   * object, or null when nothing was posted.
   */
  public static ClcObject createResultObject(final OutputHandler handler, final BlastResult blastResult, final Algo algo, boolean createObject) throws AlgoException, InterruptedException {
    return outputResults(handler, blastResult, algo, true, createObject);
  }
  
  /**
   * Takes the same path with isLocalBlast false and drops the returned object.
   */
  public static void processResults(final OutputHandler handler, final BlastResult blastResult, final Algo algo, boolean createObject) throws AlgoException, InterruptedException {
    outputResults(handler, blastResult, algo, false, createObject);
  }
  
  private static ClcObject outputResults(final OutputHandler handler, final BlastResult blastResult, final Algo algo, boolean isLocalBlast, boolean createObject) throws AlgoException, InterruptedException {
    final BlastOutputListIF blastOutputList = blastResult.getBlastOutputList();
    // With one input and one output, the first iteration with no hits ends the run. For example,
    // iterations with 4 and 0 hits post the message at the second iteration and return null
    // without posting output.
    if (algo.getInputObjectsCount() == 1 && blastOutputList.size() == 1) {
      BlastIterationIF blastIteration[] = blastOutputList.getBlastOutput(0).getIterations();
      for (BlastIterationIF iter : blastIteration) {
        if (iter.getHits().length == 0) {
          handler.postMessage(blastAlgoStrings[0], algo);
          blastOutputList.increaseUsage();
          blastOutputList.decreaseUsage();
          return null;
        }
      }
    }
    // Reuses the output count as the switch selector; only the default branch falls through to the
    // loop below.
    int startAdd = blastOutputList.size();
    switch (startAdd) {
      case 0: {
        handler.postMessage(blastAlgoStrings[0], algo);
        return null;
      }
      case 1: {
        ClcObject obj = blastOutputList.getBlastOutput(0).createObject();
        
        blastOutputList.increaseUsage();
        blastOutputList.decreaseUsage();
        
        // Clears the new object's undo edits before its history is added and it is posted.
        obj.getUndoManager().discardAllEdits();
        addAlgoHistory(obj, algo, isLocalBlast);
        handler.postOutputObjects(CreateList.of(obj), algo);
        return obj;
      }
      default: {
        blastOutputList.startNoChildHistoriesBlock();
        // The reset is needed because startAdd held the size; without it the loop would begin at
        // the end and skip every output. With a size of 3, it runs k = 0, 1, 2.
        startAdd = 0;
        break;
      }
    }
    for (int k = startAdd; k < blastOutputList.size(); k++) {
      BlastOutputIF blastOutput = blastOutputList.getBlastOutput(k);
      addAlgoHistory(blastOutput, algo,isLocalBlast);
    }
    blastOutputList.endNoChildHistoriesBlock();
    // The list itself is the posted object, and it receives its own history after all its members.
    ClcObject obj = blastOutputList;
    addAlgoHistory(obj, algo, isLocalBlast);
    handler.postOutputObjects(CreateList.of(obj), algo);
    return obj;
  }

  public static void addAlgoHistory(ClcObject obj, Algo algo, boolean isLocalBlast) {
    // History is added between the no-undo start and end calls on the same object, so the end call
    // must always follow addHistory.
    obj.startNoUndoBlock();
    obj.addHistory(createAlgoHistoryEntry(obj, algo,isLocalBlast));
    obj.endNoUndoBlock();
  }

  public static HistoryEntry createAlgoHistoryEntry(ClcObject obj, Algo algo, boolean isLocalBlast) {
    HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(obj, algo);
    AlgoParameters paramaters = algo.getParameters();    
    final BlastParameters blastParameters;
    // The flag picks both the program parameter class and the factory method; either way,
    // historyEntry gets the program parameters first.
    if (isLocalBlast) {
      LocalBlastProgramAlgoParameters programParameters = new LocalBlastProgramAlgoParameters(paramaters, algo.getApplicationContext());
      programParameters.enrichHistoryEntryWithAllParameters(historyEntry, algo.getApplicationContext());
      blastParameters = BlastParameterFactory.getLocalBlastParameters(programParameters.getBlastProgram(), paramaters);
    } else {
      ExternalBlastProgramAlgoParameters programParameters = new ExternalBlastProgramAlgoParameters(paramaters);
      programParameters.enrichHistoryEntryWithAllParameters(historyEntry, algo.getApplicationContext());
      blastParameters = BlastParameterFactory.getExternalBlastParameters(programParameters.getBlastProgram(), paramaters);
    }

    // A second entry is built only to collect the blast parameters, which are then copied one by
    // one into historyEntry.
    HistoryEntry blastHistoryEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(obj, algo);
    blastParameters.enrichHistoryEntryWithAllParameters(blastHistoryEntry, algo.getApplicationContext());

    // Unchecked cast through the raw List, used to view the parameter list as ParameterEntry.
    List<ParameterEntry> parameters = (List<ParameterEntry>) (List) blastHistoryEntry.getParameterList();
    for (ParameterEntry parameterEntry : parameters) {
      String key = parameterEntry.getParameterName();
      String value = parameterEntry.getParameterValue();
      // Only the parameter whose name equals blastAlgoStrings[1] has its value rewritten before
      // copying.
      if (key.equals(blastAlgoStrings[1])) {
        value = value.replace("", " ");
      }
      AlgoHistoryTools.enrichEntryWithParameters(historyEntry, value, key, algo.getApplicationContext());
    }
    // The entry is not attached to obj here; addAlgoHistory does that.
    return historyEntry;
  }

}

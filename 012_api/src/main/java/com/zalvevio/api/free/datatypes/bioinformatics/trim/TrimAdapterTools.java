/*
 * Serves as the single access point to a factory for adapters, adapter lists and table models,
 * whose concrete class is loaded by name while this class is initialized. getInstance returns that
 * shared instance, or null when loading failed, after the error has been logged.
 * TrimAdapterList.getTableModel depends on this instance to build its table model.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.trim;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;

public abstract class TrimAdapterTools {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, TrimAdapterTools.class);
  
  /**
   * Declared after LOGGER, so the logger is already set when createInstance may log during static
   * initialization.
   */
  private static final TrimAdapterTools INSTANCE = createInstance();
  
  /**
   * Text shown for a cutoff left at Integer.MAX_VALUE, used by TrimAdapterImpl.getScoreAsString.
   */
  public static final String NOT_SET = "ns";
  public static final String UNTITLED = "New adapter";

  // The implementation is loaded reflectively; null if it cannot be instantiated
  private static TrimAdapterTools createInstance() {
    try {
      // An exception thrown by the loaded class's constructor arrives wrapped in
      // InvocationTargetException, a ReflectiveOperationException, so it is logged here too.
      return (TrimAdapterTools) Class.forName("com.zalvevio.main.base.trim.TrimAdapterToolsImpl").getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      LOGGER.error("Problem instantiating 'com.zalvevio.main.base.trim.TrimAdapterToolsImpl'", e);
      return null;
    }
  }

  public static TrimAdapterTools getInstance() {
    return INSTANCE;
  }

  public abstract TrimAdapter createLinker();
  
  public abstract TrimAdapter createLinker(String name, String symbols, TrimAdapter.TrimStrand trimStrand, TrimAdapter.TrimAction trimAction);
  
  public abstract TrimAdapter createLinker(String name, String symbols, TrimAdapter.ReadsOfPair readsToTrim, TrimAdapter.TrimStrand trimStrand, TrimAdapter.TrimAction trimAction, TrimAdapter.TrimAlignScores scores);
  
  public abstract TrimAdapter createLinker(String name, String symbols, TrimAdapter.TrimStrand trimStrand, TrimAdapter.TrimAction trimAction, TrimAdapter.TrimAlignScores scores);
  
  public abstract TrimAdapter createLinker(String name, String symbols, TrimAdapter.TrimStrand trimStrand, TrimAdapter.TrimAction trimAction, int mismatchCost, int gapCost, int cutoff, int cutoffEnd);
  
  public abstract TrimAdapter createLinker(String name, String symbols, TrimAdapter.ReadsOfPair readsToTrim, TrimAdapter.TrimStrand trimStrand, TrimAdapter.TrimAction trimAction, int mismatchCost, int gapCost, int cutoff, int cutoffEnd);
  
  public abstract TrimAdapter createLinker(TrimAdapter linker, byte[] symbols);

  /**
   * Reads a list back from a table model and signals text that cannot be parsed with
   * ParseException.
   */
  public abstract TrimAdapterList fromTableModel(ClcTableModel model) throws ParseException;
  
  public abstract TrimAdapterTableModel createTableModel(TrimAdapterList library);

  public abstract String getNextUntitledName(TrimAdapterList library);

  public abstract boolean isValidName(String name, TrimAdapterList library);

  public abstract TrimAdapterList createTrimLinkerLibrary(List<TrimAdapter> linkers);

  public abstract TrimAdapterList createTrimLinkerLibrary(TrimAdapter linker);
  
}

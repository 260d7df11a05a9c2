/*
 * Holds the settings shared by the read-mapping reports: whether to add a per-mapping statistics
 * table, two length thresholds that group de-novo contigs into short and long, and a thread count.
 * The four keys are gathered in one container to which the interpreter overrides delegate.
 * enrichHistoryEntry writes each key to a history entry but drops the contig thresholds unless the
 * caller says the input is a de-novo assembly.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

/** Parameters for all the read mapping reports */
public class MappingReportParameters extends AlgoParametersInterpreter
{
  /////////////////////////////////////////////////////////////////////////////
  //  Parameter groups
  /////////////////////////////////////////////////////////////////////////////

  private final ParameterGroup deNovoContigGroupingGroup =
          ParameterGroup.singleChildOf("contig-grouping", "Contig grouping", "De-novo assembly contig grouping");

  /////////////////////////////////////////////////////////////////////////////
  //  Parameters
  /////////////////////////////////////////////////////////////////////////////

  // Statistics table
  public final BooleanKey createPerReferenceTable =
          Keys.newBooleanKey(this, "create-table")
                  .defaultsTo(false)
                  .labelled("Create separate table with statistics for each mapping")
                  .describedAs("Create a separate table of statistics for each individual mapping " +
                               "in addition to the report (which contains only aggregate information)")
                  .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                  .done();

  /**
   * Default 200 with a lower bound of 1 and no upper bound, passed as null.
   */
  public final IntegerKey shortContigsThreshold =
          Keys.newIntegerKey(this, "short-contigs-threshold")
                  .defaultsTo(200)
                  .minMax(1, null)
                  .labelled("Short contigs threshold")
                  .describedAs("Applies to de-novo assembly results. Contigs shorter than this setting " +
                               "are included in the 'Short contigs' group in the report")
                  .inGroup(deNovoContigGroupingGroup)
                  .done();

  /**
   * Default 10000, bounded only below at 1, like shortContigsThreshold.
   */
  public final IntegerKey longContigsThreshold =
          Keys.newIntegerKey(this, "long-contigs-threshold")
                  .defaultsTo(10_000)
                  .minMax(1, null)
                  .labelled("Long contigs threshold")
                  .describedAs("Applies to de-novo assembly results. Contigs longer than " +
                               "this setting are included in the 'Long contigs' group in the report")
                  .inGroup(deNovoContigGroupingGroup)
                  .done();

  /**
   * Built by AvailableThreadsParameters against this interpreter, and recorded in history like the
   * other keys.
   */
  public final IntegerKey keyThreads = AvailableThreadsParameters.newAvailableThreadsKey(this);

  /////////////////////////////////////////////////////////////////////////////
  //  Parameter container
  /////////////////////////////////////////////////////////////////////////////

  private KeyContainer keyContainer = new KeyContainer(
          longContigsThreshold, shortContigsThreshold, createPerReferenceTable, keyThreads);

  /////////////////////////////////////////////////////////////////////////////
  //  Initialize
  /////////////////////////////////////////////////////////////////////////////

  public MappingReportParameters(final AlgoParameters parameters)
  {
    // Field initializers, the keys and then the container, run after this call returns; the
    // container is declared after the keys so it never sees null references.
    super(parameters);
  }

  /////////////////////////////////////////////////////////////////////////////
  //  AlgoParametersInterpreter
  /////////////////////////////////////////////////////////////////////////////

  @Override
  public Collection<Key<?>> getKeyObjects()
  {
    return keyContainer.getKeys();
  }

  @Override
  public Set<String> getKeys()
  {
    return keyContainer.getKeySet();
  }

  @Override
  public void setToDefault()
  {
    keyContainer.setToDefault();
  }

  @Override
  public String getClassKey()
  {
    // A literal that differs from this class's name; it is the identifier getClassKey reports.
    return "ClusterReportAlgoParametersInterpreter";
  }

  /////////////////////////////////////////////////////////////////////////////
  //  Responsibility
  /////////////////////////////////////////////////////////////////////////////

  /** Enrich the history entry with these parameters */
  public void enrichHistoryEntry(final HistoryEntry history, final boolean isDeNovo)
  {
    // Walks the same container used by the overrides, so a key added there is also recorded here.
    for (Key<?> key : keyContainer.getKeys())
    {
      // The thresholds apply only to de-novo results: with isDeNovo false, only
      // createPerReferenceTable and keyThreads are written; with true, all four keys are.
      if (!isDeNovo && ((key==shortContigsThreshold) || (key==longContigsThreshold))) continue;
      // Each entry pairs the key's short description with its user-facing value string.
      history.addParameterEntry(key.getShortDescription(), key.getUserString());
    }
  }
}

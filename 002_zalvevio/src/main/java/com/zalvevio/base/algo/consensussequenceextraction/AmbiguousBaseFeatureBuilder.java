/*
 * Marks runs of ambiguous consensus columns as annotation-free "Ambiguous base" features. A column
 * extends the run when it is non-null and ambiguous. The first other column closes the run, which
 * spans from the opening column's interval value to the closing column's interval value.
 * takeFeatures also closes a run still open at the end of a chunk, using intervalLength as the
 * end, and hands back everything collected.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;

import java.util.List;

public class AmbiguousBaseFeatureBuilder extends AbstractFeatureBuilder
{
  private static final String AMBIGUOUS_TYPE = FeatureTypes.AMBIGUOUS_BASE;

  AmbiguousBaseFeatureBuilder(MatchIntersectionStatistics statistics,
                              SymbolSource mainSource,
                              GlobalAlignment alignment,
                              ExtractConsensusSequenceParameterInterpreter pi) {
    super(statistics, mainSource, alignment, pi);
  }

  /**
   * The null column is harmless because createFeature here reads only featureStart and interval; a
   * run opened at 7 and still pending with intervalLength 12 becomes Region(7, 12).
   */
  public List<Feature> takeFeatures(int joinNumber, int intervalLength, int joinHead)
  {
    if (pending)
    {
      features.add(createFeature(joinNumber, intervalLength, joinHead, null));
      pending = false;
    }
    // The features are handed back in a new list and the internal list is cleared, so a later call
    // does not return them again.
    List<Feature> retVal = CreateList.of();
    retVal.addAll(this.features);
    this.features.clear();
    return retVal;
  }

  @Override
  protected boolean startsFeature(int index, int interval, int offset, ConsensusColumn column)
  {
    // A null column counts as not ambiguous and therefore closes a pending run.
    return column != null && column.isAmbiguous();
  }


  @Override
  protected Feature createFeature(int index, int interval, int offset,
                                  ConsensusColumn column)
  {
    // The closing column is the first non-ambiguous one, so ambiguous columns 3 and 4 closed at 5
    // give Region(3, 5). This matches the single-column Region(interval, interval + 1) form used
    // for conflicts.
    final Region region = new Region(featureStart, interval);
    return ambiguousFeature(region);
  }


  public static Feature ambiguousFeature(Region region)
  {
    return new Feature("Ambiguous base", region, AMBIGUOUS_TYPE, CreateList.of());
  }
}

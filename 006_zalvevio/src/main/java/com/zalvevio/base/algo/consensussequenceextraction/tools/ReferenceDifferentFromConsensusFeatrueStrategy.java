/*
 * Collects "Reference different than consensus" features, each marking a consensus stretch where
 * the consensus symbol differs from the aligned reference symbol, or where no consensus exists and
 * N insertion is active. The base strategy decides per position through shouldAnnotatePosition and
 * builds each run's feature through createFeature, using the run starts it keeps.
 * endOfCurrentConsensusSequence closes any run still open and hands over the collected features,
 * leaving the list empty for the next consensus sequence.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;

import java.util.ArrayList;
import java.util.List;

public class ReferenceDifferentFromConsensusFeatrueStrategy extends AbstractConsensusFeatureStrategy
{
  private static final String REFERENCE_DIFF_CONSENSUS_FEATURE = "Reference different than consensus";
  private final boolean insertN;

  ReferenceDifferentFromConsensusFeatrueStrategy(MatchIntersectionStatistics matchStatistics, GlobalAlignment globalAlignment, SymbolSource referenceSequence, ExtractConsensusSequenceParameterInterpreter parameters)
  {
    super(matchStatistics, referenceSequence, globalAlignment, parameters);
    // Computed once from the low-coverage handling parameter, so positions with no consensus are
    // annotated only when that mode is INSERT_N.
    insertN = parameters.lowCoverageHandling.get().equals(ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.INSERT_N);
  }

  @Override
  protected boolean shouldAnnotatePosition(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus)
  {
    // True in two cases: no consensus, INSERT_N mode, and a reference symbol other than the
    // alphabet's most ambiguous one; or a consensus whose filtering kept some reads and whose
    // symbol differs from the reference.
    byte alignmentReferenceSymbol = readReferenceAtAlignmentPosition(positionInAlignment);
    return (consensus == null && insertN && alignmentReferenceSymbol != reference.getAlphabet().getMostAmbiguousSymbolIndex())
        || (consensus != null && !consensus.filteringRemovedAllReads() && consensus.getConsensusSymbolIndex() != alignmentReferenceSymbol);
  }

  @Override
  protected Feature createFeature(int positionInAlignment, int positionInConsensus, int positionInStatistics, ImmutableConsensusComputation consensus)
  {
    // The reference symbols run from the inherited alignment start to this position and are stored
    // as an annotation on the feature.
    String referenceSymbols = getAnnotationSequenceStr(alignmentStart, positionInAlignment);
    int referenceEnd = alignment.getMainPosition(true, positionInAlignment);
    // A negative main position is turned back into a non-negative one by bitwise complement, so -6
    // becomes 5 and 5 stays 5.
    referenceEnd = (referenceEnd < 0) ? referenceEnd ^ 0xFFFFFFFF : referenceEnd;
    return getFeature(new Region(consensusStart, positionInConsensus), new Region(referenceStart, referenceEnd), referenceSymbols);
  }

  @Override
  public List<Feature> endOfCurrentConsensusSequence(int positionInAlignment, int positionInConsensus, int positionInStatistics)
  {
    // A run still open at the end of the sequence is closed here with a null consensus, so its
    // feature is not lost.
    if (open)
    {
      featureList.add(createFeature(positionInAlignment, positionInConsensus, positionInStatistics, null));
      open = false;
    }
    // A copy is returned because the shared list is cleared next; without the copy the caller
    // would receive an empty list.
    List<Feature> result = new ArrayList<Feature>(featureList);
    featureList.clear();
    return result;
  }

  public static Feature getFeature(Region featureRegion, Region referenceRegion, String referenceSymbols)
  {
    // Every feature gets type MISC_DIFFERENCE plus two annotations: the reference symbols and the
    // reference region.
    return new Feature("Reference different than consensus", featureRegion, FeatureTypes.MISC_DIFFERENCE, CreateList.of(new ClcKeyValue("Reference symbols", referenceSymbols), getReferenceRegionAnnotation(referenceRegion)));
  }
}

/*
 * Records one "Conflict" feature for each covered consensus column that has more than one
 * candidate residue, annotated according to the chosen conflict resolution. The constructor maps
 * the interpreter's conflict handling to a ConflictResolutionMode and a matching style that
 * formats the annotations. For voting, that mapping also depends on whether quality scores are
 * both requested and available. startsFeature does all the work: it builds the feature at once and
 * always returns false. As a result, the base class never opens a pending run and createFeature is
 * never called. takeFeatures returns a copy of the collected features and clears them.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;

import java.util.ArrayList;
import java.util.List;

public class ConflictFeatureBuilder extends AbstractFeatureBuilder
{
  /**
   * Each style emits the same two leading annotations and then one entry per candidate;
   * per-residue values are read from counts at the candidate code plus one.
   */
  private enum ConflictResolutionStyle
  {
    /**
     * Lists each candidate's count under the label "<symbol> count ".
     */
    VOTE {
      public List<ClcKeyValue> buildAnnotations(ByteList candidates, int[] counts, int[] quals, Alphabet alpha, Symbol res, int total)
      {
        List<ClcKeyValue> rslt = CreateList.of();
        addResolutionAnnotations(rslt, ConflictResolutionMode.VOTE_UNAMBIGUOUS.getShortName(), res.getShortName(), total);
        for (int i = 0; i < candidates.size(); i++)
        {
          String name = alpha.getSymbol(candidates.get(i)).getShortName() + " count ";
          rslt.add(new ClcKeyValue(name, counts[candidates.get(i) + 1]));
        }
        return rslt;
      }
    },

    /**
     * Same layout as VOTE, labelled "quality-count", with values still taken from the counts
     * array.
     */
    VOTE_QUALITY {
      public List<ClcKeyValue> buildAnnotations(ByteList candidates, int[] counts, int[] quals, Alphabet alpha, Symbol res, int total)
      {
        List<ClcKeyValue> rslt = CreateList.of();
        addResolutionAnnotations(rslt, ConflictResolutionMode.VOTE_QUALITY.getShortName(), res.getShortName(),  total);
        for (int i = 0; i < candidates.size(); i++)
        {
          String name = alpha.getSymbol(candidates.get(i)).getShortName() + " quality-count ";
          rslt.add(new ClcKeyValue(name, counts[candidates.get(i) + 1]));
        }
        return rslt;
      }
    },

    /**
     * Shows each candidate's share of the coverage and its count; count 3 of total 12 gives "0.25
     * (3)". The division is floating-point, so a total of 0 yields NaN or Infinity rather than an
     * exception.
     */
    IUPAC_CONSENSUS {
      public List<ClcKeyValue> buildAnnotations(ByteList candidates, int[] counts, int[] quals, Alphabet alpha, Symbol res, int total)
      {
        List<ClcKeyValue> rslt = CreateList.of();
        addResolutionAnnotations(rslt, ConflictResolutionMode.IUPAC_CONSENSUS.getShortName(), res.getShortName(), total);
        for (int i = 0; i < candidates.size(); i++)
        {
          // Narrows the candidate to a byte, which is used both for the symbol lookup and for the
          // counts index.
          byte b = (byte) candidates.get(i);
          double frequency = (double) counts[b + 1] / total;
          String value = String.format("%1.2f (%d)", frequency, counts[b + 1]);
          String name = alpha.getSymbol(b).getShortName() + " frequency (count)";
          rslt.add(new ClcKeyValue(name, value));
        }
        return rslt;
      }
    };

    public abstract List<ClcKeyValue> buildAnnotations(ByteList candidates,
                                                       int[] counts,
                                                       int[] quals,
                                                       Alphabet alpha,
                                                       Symbol res,
                                                       int total);

    /**
     * Puts the resolution call and the coverage first, so every style's list starts the same way.
     */
    private static void addResolutionAnnotations(List<ClcKeyValue> rslt,
                                                 String resolutionModeShortName,
                                                 String resultResidue, int total) {
      rslt.add(new ClcKeyValue("Conflict resolution ",
          resolutionModeShortName + " called '" + resultResidue + "'"));
      rslt.add(new ClcKeyValue("Coverage", total));
    }
  }


  /**
   * Name given to every conflict feature; its feature type comes from FeatureTypes.CONFLICT.
   */
  public static final String CONFLICT_TYPE = "Conflict";


  private final ConflictResolutionStyle style;
  private final ConflictResolutionMode conflictMode;


  ConflictFeatureBuilder(MatchIntersectionStatistics statistics,
                         SymbolSource mainSource,
                         GlobalAlignment alignment,
                         ExtractConsensusSequenceParameterInterpreter pi) throws ConsensusCalculator.ConsensusException
  {
    super(statistics, mainSource, alignment, pi);

    // Any handling other than VOTE or AMBIGUITY_CODE aborts construction with a ConsensusException
    // naming that option.
    switch (pi.conflictHandling.get()) {
      case VOTE:
        // Quality voting is used only when the parameter asks for it and the statistics actually
        // carry quality scores; otherwise plain voting applies.
        conflictMode =
            (pi.useQualityScore.get() && statistics.useQualityScores() ?
             ConflictResolutionMode.VOTE_QUALITY
             : ConflictResolutionMode.VOTE_UNAMBIGUOUS);
        break;
      case AMBIGUITY_CODE:
        conflictMode = ConflictResolutionMode.IUPAC_CONSENSUS;
        break;
      default:
        throw new ConsensusCalculator.ConsensusException(pi.conflictHandling.get().getName());
    }
    // Mode and style correspond one to one: VOTE_UNAMBIGUOUS to VOTE, VOTE_QUALITY to
    // VOTE_QUALITY, and everything else (here only IUPAC_CONSENSUS) to IUPAC_CONSENSUS.
    style = (conflictMode == ConflictResolutionMode.VOTE_UNAMBIGUOUS
        ? ConflictResolutionStyle.VOTE :
        (conflictMode == ConflictResolutionMode.VOTE_QUALITY ?
            ConflictResolutionStyle.VOTE_QUALITY :
            ConflictResolutionStyle.IUPAC_CONSENSUS));
  }


  @Override
  protected boolean startsFeature(int index, int interval, int offset, ConsensusColumn column)
  {
    // Columns without match coverage at this offset are skipped and produce no feature.
    if (matchStatistics.getMatchCoverage().get(offset))
    {
      ByteList candidates = column.getCandidates();
      // A single candidate is not a conflict.
      if (candidates.size() > 1)
      {

        Alphabet alphabet = symbolSource.getAlphabet();
        Symbol symbol = alphabet.getSymbol(column.getSymbol());
        // The match total at this offset becomes the reported coverage and the divisor for IUPAC
        // frequencies.
        List<ClcKeyValue> annotations = style.buildAnnotations(
            column.getCandidates(), column.getResidueCounts(),
            column.getQualityScoreSums(), alphabet, symbol,
            matchStatistics.getMatchTotals().get(offset));
        // The feature covers exactly the one consensus column at interval.
        Region region = new Region(interval, interval + 1);
        mainPosition = alignment.getMainPosition(true, index);
        Region original;
        // A column present in the main sequence gets a one-residue reference region. A gap gets an
        // empty region at the complemented position, so -8 becomes Region(7, 7).
        if (mainPosition >= 0)
          original = new Region(mainPosition, mainPosition + 1);
        else
        {
          mainPosition = ~mainPosition;
          original = new Region(mainPosition, mainPosition);
        }
        annotations.add(referenceAnnotation(original));

        Feature feature = new Feature(CONFLICT_TYPE, region, FeatureTypes.CONFLICT, annotations);
        features.add(feature);
      }
    }
    // Keeping pending false stops the base class from ever calling createFeature, which throws
    // here.
    pending = false;
    return false;
  }


  @Override
  protected Feature createFeature(int index, int interval, int offset, ConsensusColumn column)
  {
    throw new UnsupportedOperationException();
  }


  /**
   * Returns a snapshot and clears the internal list; the arguments are not needed because no run
   * is ever left pending.
   */
  public List<Feature> takeFeatures(int joinNumber, int intervalLength, int joinHead)
  {
    List<Feature> rslt = new ArrayList<Feature>(features);
    features.clear();
    return rslt;
  }

}

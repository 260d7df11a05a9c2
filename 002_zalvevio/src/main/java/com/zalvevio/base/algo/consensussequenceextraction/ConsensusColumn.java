/*
 * Builds the consensus for a single alignment column. It reads the per-symbol match counts and
 * quality sums at one position from MatchIntersectionStatistics. In IUPAC_CONSENSUS mode it first
 * drops noisy entries. It then asks the ConflictResolutionMode to pick a symbol and scores how
 * strongly the column supports that symbol. All of this work happens in the package-private
 * constructor, and the getters only expose the result. Both arrays use index 0 for gaps and index
 * i for symbol index i - 1.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.bytes.ByteCollections;
import com.zalvevio.api.base.util.primitive.bytes.ByteList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;

import java.util.Iterator;

public final class ConsensusColumn{

  private static final int DEFAULT_GAP_QUALITY = 30;

  private static final int MAX_QUALITY = 64;

  /**
   * Per-symbol counts at this position, with gaps at index 0. IUPAC noise filtering zeroes entries
   * in place, so every later read sees the filtered counts.
   */
  private final int[] residueCounts;

  /**
   * Symbol indices, with a gap as -1, whose count is above the candidate cutoff worked out at the
   * end of the constructor.
   */
  private final ByteList candidates;

  private final byte symbol;

  /**
   * Quality sums laid out like residueCounts; null when the statistics carry no quality sums.
   */
  private final   int[] qualities;

  private final boolean useQualities;

  private final int noiseCutoff;

  private final double noiseRatioCutoff;

  /**
   * Stays 0 when no quality sums are available.
   */
  private int totalQuality = 0;

  private int quality;

  /**
   * Set when quality sums exist or when the column has exactly one possible symbol; in the second
   * case without sums, quality is 0.
   */
  private boolean qualityKnown = false;

  /**
   * Set only in IUPAC_CONSENSUS mode, when filtering leaves no nonzero count.
   */
  private boolean empty = false;

  private boolean ambiguous = false;


  /**
   * Placeholder column with no arrays, symbol -1 and zero cutoffs.
   */
  private ConsensusColumn(){
    residueCounts = null;
    qualities = null;
    candidates = null;
    symbol = -1;
    useQualities = false;
    noiseCutoff = 0;
    noiseRatioCutoff = 0;
  }

  ConsensusColumn(MatchIntersectionStatistics stats, int position, ConflictResolutionMode conflictResolutionMode, ExtractConsensusSequenceParameterInterpreter preferences, Alphabet alphabet){
    IoArray.Session.Int[] matchResidueCounts = stats.getMatchResidueCounts();
    IoArray.Session.Int[] matchQuallityScores = stats.getMatchQualityScoreSums();

    // readValues turns missing per-symbol arrays and non-positive values into 0.
    qualities = readValues(matchQuallityScores, position);
    residueCounts = readValues(matchResidueCounts, position);
    noiseCutoff = preferences.ambiguityNoiseMinimum.get();
    useQualities = preferences.useQualityScore.get() && stats.useQualityScores();
    noiseRatioCutoff = preferences.ambiguityNoiseThreshold.get();

    int totalCount = stats.getMatchTotals().get(position);
    if(matchQuallityScores != null){
      int gapCount = matchResidueCounts[0] != null? matchResidueCounts[0].get(position) : 0;
      //Each gap contributes a fixed quality of DEFAULT_GAP_QUALITY.
      totalQuality += gapCount * DEFAULT_GAP_QUALITY;
      for(IoArray.Session.Int quals : matchQuallityScores){
        totalQuality += quals != null? quals.get(position) : 0 ;
      }

    }

    // Symbols with any nonzero count. With exactly one there is no conflict, so the column takes
    // it directly, caps its quality at MAX_QUALITY and skips all filtering below.
    ByteList possibilities = candidatesAbove(residueCounts, 0);

    if(possibilities.size() == 1) {
      symbol = possibilities.get(0);
      quality = Math.min(MAX_QUALITY, totalQuality);
      qualityKnown = true;
      ambiguous = alphabet.getSymbol(symbol) instanceof AmbiguousSymbol;
      candidates = possibilities;
      return;
    }


    if(conflictResolutionMode == ConflictResolutionMode.IUPAC_CONSENSUS){
      if(useQualities) {
        // Example: ratio 0.1 and totalQuality 200 give a cutoff of 20, so a symbol whose quality
        // sum is 15 is dropped.
        int qualityCutoff = (int) Math.ceil(noiseRatioCutoff * totalQuality);

        zeroBelow(qualities, qualityCutoff);
        zeroBelow(residueCounts, noiseCutoff);
        // Gap quality is rebuilt from the gap count after count filtering. A gap count dropped by
        // noiseCutoff therefore gets quality 0 and is cleared by the loop below.
        qualities[0] = residueCounts[0] * DEFAULT_GAP_QUALITY;

        for(int i = 0; i < residueCounts.length; i++){
          if(qualities[i] == 0) residueCounts[i] = 0;
        }
      } else {
        // Example: noiseCutoff 2, ratio 0.25 and totalCount 10 give max(2, ceil(2.5)) = 3, so
        // counts of 1 or 2 are dropped.
        int cutoff = Math.max(noiseCutoff, (int) Math.ceil(noiseRatioCutoff * totalCount));
        zeroBelow(residueCounts, cutoff);
      }

      empty = ArrayTools.sum(residueCounts) == 0;
    }

    // IUPAC mode resolves from the filtered quality sums. Other modes that use quality scores take
    // field b1 of their result, and the remaining modes use counts alone.
    if(conflictResolutionMode.usesQualityScores()){
      if(conflictResolutionMode.equals(ConflictResolutionMode.IUPAC_CONSENSUS)){
        symbol = conflictResolutionMode.getConflictResolution(alphabet, (byte) 0,qualities, totalQuality);
      } else {
        symbol = conflictResolutionMode.getConflictResolution(alphabet, (byte) 0, getResidueCounts(), totalCount, getQualityScoreSums()).b1;
      }
    } else {
      symbol = conflictResolutionMode.getConflictResolution(alphabet, (byte) 0, getResidueCounts(), totalCount);
    }

    Symbol sym = alphabet.getSymbol(symbol);
    ambiguous = sym instanceof AmbiguousSymbol;


    if(matchQuallityScores != null) {
      int symbolCount = 0;

      // An ambiguous symbol also collects the quality sum of each alternative it stands for, read
      // at symbol index + 1.
      if(ambiguous){
        Iterator<Symbol> iterator = ((AmbiguousSymbol)sym).getAlternativeIterator();

        while(iterator.hasNext()){
          byte b = alphabet.getSymbolIndex(iterator.next());
          symbolCount += qualities[b + 1];

        }
      }
      symbolCount += qualities[symbol + 1];

      //Supporting quality minus the remaining quality, clamped to [0, MAX_QUALITY]
      quality = symbolCount - (totalQuality - symbolCount);
      // Example: totalQuality 100 with 70 supporting gives 70 - 30 = 40; support below half the
      // total clamps to 0.
      quality = Math.min(Math.max(quality, 0), MAX_QUALITY);


      qualityKnown = true;

    }

    // VOTE_UNAMBIGUOUS keeps every symbol with a nonzero count. Because candidatesAbove keeps
    // counts strictly above the cutoff, noiseCutoff - 1 means at least noiseCutoff. Example:
    // noiseCutoff 3, ratio 0.2 and totalCount 12 give max(2, 2) = 2, keeping counts of 3 or more.
    int candidatesCutoff = conflictResolutionMode == ConflictResolutionMode.VOTE_UNAMBIGUOUS ? 0 :
            Math.max(noiseCutoff - 1, (int) (noiseRatioCutoff * totalCount));

    candidates = candidatesAbove(getResidueCounts(), candidatesCutoff);

  }

  private void zeroBelow(int[] counts, int min){
    for(int i = 0; i < counts.length; i++){
      if(counts[i] < min) counts[i] = 0;
    }
  }

  /**
   * Maps array index i to symbol index i - 1, so a gap count at index 0 becomes -1.
   */
  private static ByteList candidatesAbove(int[] counts, int min){
    ByteList list = ByteCollections.mutableListOf();
    for(byte i = 0; i < counts.length; i++){
      if(counts[i]>min) list.add((byte)(i-1));

    }
    return list;
  }


  private static final int[] readValues(IoArray.Session.Int[] arr, int index){
    return arr == null? null : readValuesAbove(arr, index,0);
  }


  /**
   * A null per-symbol array and any value not above limit both read as 0; the result has one slot
   * per input array.
   */
  private static final int[] readValuesAbove(IoArray.Session.Int[] arr, int index, int limit){
    int[] ret = new int[arr.length];
    for(int i = 0; i < ret.length; i++){
        ret[i] = arr[i] == null? 0 : arr[i].get(index) <= limit? 0: arr[i].get(index);
    }
    return ret;
  }

  public ByteList getCandidates(){
    return candidates;
  }

  public byte getSymbol(){
    return symbol;
  }

  /**
   * Returns the internal array, so callers see, and can change, the filtered counts.
   */
  public int[] getResidueCounts(){
    return residueCounts;
  }

  public int[] getQualityScoreSums(){
    return qualities;
  }

  public int getTotalQuality(){
    return totalQuality;
  }

  public int getQuality(){
    return quality;
  }

  public boolean hasQualityScores(){
    return qualityKnown;
  }

  public boolean isEmpty(){
    return empty;
  }

  public boolean isAmbiguous(){
    return ambiguous;
  }


}

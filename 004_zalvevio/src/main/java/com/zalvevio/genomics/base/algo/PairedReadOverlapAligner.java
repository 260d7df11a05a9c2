/*
 * Finds the overlap between a forward read and the reverse complement of its mate and, when the
 * overlap scores high enough, builds one merged read from them. align reverse-complements the
 * second read, and fillScores runs a dynamic-programming alignment with a zero floor, restricted
 * to a band of diagonals. The best cell on the last row, or near the bottom of the last column,
 * becomes the traceback start. buildSequence then walks back through the stored trace bits,
 * rejects overlaps that leave too much of either read unaligned, and joins forward prefix,
 * resolved overlap and reverse-complement suffix, adding qualities when both reads carry them. The
 * score and trace matrices are kept between calls and only grow, so one instance must not be used
 * by two threads at once.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;

public final class PairedReadOverlapAligner {

  /**
   * Reused across calls; row 0 and column 0 are never written, so they keep the zeros the new
   * arrays start with and seed every alignment.
   */
  public int[][] scores;
  public byte[][] backtrace;
  public int rowCapacity = 0;
  public int colCapacity = 0;

  private final int matchScore;
  private final int mismatchScore;
  private final int gapScore;
  /**
   * Limits the alignment: cells with j - i of 1 + 2*band or more are skipped, mismatches cost
   * nothing within the first band positions of either read, and the path must reach within band
   * positions of the read ends.
   */
  private final int band;
  private final int minScore;

  private final int ambiguousScore = 0;

  private static final Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
  private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();

  public PairedReadOverlapAligner(int matchScore, int mismatchScore, int gapScore, int band, int minScore) {
    this.matchScore = matchScore;
    this.mismatchScore = mismatchScore;
    this.gapScore = gapScore;
    this.band = band;
    this.minScore = minScore;
  }

  public BasicSequence align(BasicSequence forward, BasicSequence reversed) {
    return align(forward, reversed, null);
  }
  public BasicSequence align(BasicSequence forward, BasicSequence reversed, AlignmentCallback callback) {

    // From here on, reversed is the reverse complement, and every index in fillScores and
    // buildSequence refers to it.
    reversed = sequenceFactory.createReverseComplement(reversed);

    byte[] subjectSymbols = symbolsOf(forward);
    byte[] querySymbols = symbolsOf(reversed);

    DoubleInt backtraceStart = fillScores(subjectSymbols, querySymbols, callback);

    if (backtraceStart == null) {
      return null;
    }

    BasicSequence merged = buildSequence(backtraceStart, forward, reversed, callback);

    if( reversed instanceof ClcObject ) {
      ((ClcObject)reversed).increaseUsage();
      ((ClcObject)reversed).decreaseUsage();
    }
    return merged;
  }

  private byte[] symbolsOf(BasicSequence sequence) {
    byte[] symbols = sequence.getSymbols();
    if (sequence instanceof Sequence) {
      // Synonyms are resolved in the array returned by getSymbols, and only for Sequence
      // instances.
      dnaAlphabet.resolveSynonyms(symbols);
    }
    return symbols;
  }

  /**
   * Compute the score matrix for the two sequences
   */
  private DoubleInt fillScores(final byte[] subject, final byte[] query, AlignmentCallback callback) {

    int maxIndex2 = 0;
    int maxIndex1 = 0;
    // The matrices grow to the largest lengths seen so far; reallocating discards their earlier
    // contents.
    if(subject.length > rowCapacity || query.length > colCapacity) {
      rowCapacity = Math.max( rowCapacity, subject.length );
      colCapacity = Math.max( colCapacity, query.length );
      scores = new int[rowCapacity + 1][colCapacity + 1];
      backtrace = new byte[rowCapacity + 1][colCapacity + 1];
    }

    final int diagonalCount = 1+2*band;
    for (int i = 0; i < subject.length; ++i) {
      for (int j = 0; j < query.length; ++j) {

        // j - i only increases in this inner loop, so the first cell past the band ends the row;
        // with band 3, cells with j - i of 7 or more are skipped.
        if( j-i >= diagonalCount )
          break;

        // Mismatches within the first band positions of either read score 0.
        int mismatchPenalty = (i >= band && j >= band ) ? mismatchScore : 0;

        int scoreDiagonal;
        // Equal values below 4 count as a match, and two unequal values both at most 3 as a
        // mismatch. Any other pair scores 0 when the alphabet says the two symbols could be
        // identical, and counts as a mismatch otherwise.
        if (subject[i] == query[j] && subject[i] < 4 && query[j] < 4) {
          scoreDiagonal = scores[i][j] + matchScore;
        } else if( subject[i] <= 3 && query[j] <= 3) {
          scoreDiagonal = scores[i][j] + mismatchPenalty;
        } else if (dnaAlphabet.couldBeIdentical(subject[i], query[j])) {
          scoreDiagonal = scores[i][j] + ambiguousScore;
        } else {
          scoreDiagonal = scores[i][j] + mismatchPenalty;
        }
        int scoreVertical = scores[i][j + 1] + gapScore;
        int scoreHorizontal = scores[i + 1][j] + gapScore;
        // The floor at 0 lets a path start anywhere, so the unaligned start of the forward read
        // costs nothing.
        int score = Math.max(0, Math.max(scoreDiagonal, Math.max(scoreVertical, scoreHorizontal)));
        byte trace = 0;
        // Ties set several bits, and traceback only follows cells whose trace is exactly 1, 2 or
        // 4; a cell that reaches 0 only through the floor gets trace 0, which also ends the path.
        if (score == scoreDiagonal) trace |= 4;
        if (score == scoreVertical) trace |= 1;
        if (score == scoreHorizontal) trace |= 2;

        scores[i + 1][j + 1] = score;
        backtrace[i + 1][j + 1] = trace;
      }
    }

    // Find the best score along the sequence 2 axis (query) for sequence 1 (subject) being complete
    int maxScore = -1;
    // Forward read fully used: the last row is scanned with >=, so among equal scores the largest
    // query index wins.
    int i = subject.length;
    for (int j = 0; j <= query.length; ++j) {
      if (scores[i][j] >= maxScore) {
        maxScore = scores[i][j];
        maxIndex1 = i;
        maxIndex2 = j;
      }
    }

    // Find the best score along the sequence 1 axis (subject) for sequence 2 (query) being complete
    int j = query.length;
    // Query fully used: at most band rows of the last column are scanned upward from the bottom,
    // e.g. subject length 100 and band 10 checks rows 100 down to 91; a row replaces the best only
    // with a strictly higher score.
    for( i = subject.length; i > Math.max(subject.length-band, -1); --i) {
      if( scores[i][j] > maxScore) {
        maxScore = scores[i][j];
        maxIndex1 = i;
        maxIndex2 = j;
      }
    }

    if( callback != null ) {
      callback.recordScore(maxScore);
    }

    // The score reaches the callback before this cut, so rejected pairs still appear in the score
    // distribution.
    if(maxScore < minScore)
      return null;

    return new DoubleInt(maxIndex1, maxIndex2);
  }


  /**
   * Build the resulting merged read from forward/reversed and the end indices of the overlapping segments.
   */
  public BasicSequence buildSequence(DoubleInt backtraceStart, BasicSequence forward, BasicSequence reversed, AlignmentCallback callback) {

    final int sizeForward = forward.getLength();
    final int sizeReversed = reversed.getLength();

    // Number of reverse-complement symbols after the aligned end, which in the second read's own
    // orientation is where its overlap starts; e.g. length 150 with the end at 60 gives 90.
    final int reversedBackStart = sizeReversed - backtraceStart.n2;
    final int forwardBackStart = backtraceStart.n1;

    if( callback != null) {
      callback.setSecondOverlapStart(reversedBackStart);
    }

    // end of the aligned part in the reversed read, before backtracking moves it
    final int reversedAlignEnd = backtraceStart.n2;

    // Capacity equal to both lengths is always enough: each traceback step uses up at least one
    // read symbol and prepends at most one, and the unused prefix and suffix are added whole.
    final SymbolBuffer symbols = new SymbolBuffer(sizeForward + sizeReversed);
    final SymbolBuffer qualities = TraceDataTools.hasQualityScores(forward) && TraceDataTools.hasQualityScores(reversed) ? new SymbolBuffer(sizeForward + sizeReversed) : null;

    // traceback decrements backtraceStart in place, so after this call n1 and n2 mark the cell
    // where the alignment path stopped.
    traceback(backtraceStart, symbols, qualities, forward, reversed);

    final int forwardEnd = backtraceStart.n1;
    final int reversedBackEnd = sizeReversed - backtraceStart.n2;
    if (callback != null) {
      callback.setFirstOverlapStart(forwardEnd);
    }

    // Rejects the merge when the path ends more than band symbols before the end of the forward
    // read, or starts more than band symbols into the reverse complement; e.g. band 5, length 150
    // and a start at 8 gives 142 + 5 < 150. Both overlap starts have already gone to the callback
    // by this point.
    boolean forwardEndedBeforeBandEnd = (forwardBackStart + band) < sizeForward;
    boolean reversedEndedAfterBandStart = (reversedBackEnd + band) < sizeReversed;
    if( forwardEndedBeforeBandEnd || reversedEndedAfterBandStart )  {
      return null;
    }

    // The forward symbols before the path and the reverse-complement symbols after
    // reversedAlignEnd frame the resolved overlap.
    symbols.prepend(forward.getSymbols(0, forwardEnd));
    symbols.append( reversed.getSymbols(reversedAlignEnd, sizeReversed));
    BasicSequence result = sequenceFactory.createBasicSequence(ReadPairNames.pairName(forward, reversed), symbols.toArray(), AlphabetTools.DNATYPE);
    if( qualities != null ) {
      qualities.prepend(TraceDataTools.getAllQualityScores(forward), 0, forwardEnd);
      qualities.append(TraceDataTools.getAllQualityScores(reversed), reversedAlignEnd, sizeReversed);
      TraceDataTools.addQualityScores(result, new QualityScores(qualities.toArray()));
    }
    return result;
  }

  /**
   * Recursive, one level per path step; it stops at the matrix edge or at any trace value other
   * than exactly 1, 2 or 4.
   */
  private DoubleInt traceback(DoubleInt index, SymbolBuffer buffer, SymbolBuffer quality, BasicSequence forward, BasicSequence reversed) {

    int n1 = index.n1;
    int n2 = index.n2;

    byte bt = backtrace[n1][n2];
    if (n1 == 0 || n2 == 0 || bt == 0) {
      return index;
    }

    byte c1 = forward.getSymbolIndexAt(n1 - 1);
    byte c2 = reversed.getSymbolIndexAt(n2 - 1);

    switch (bt) {
      // Step that uses only a forward symbol: the symbol is kept only if its quality beats the
      // average of the two reverse-complement qualities around the gap, e.g. 30 against 20 and 25
      // gives 45 < 60, so it is kept. Without qualities all values are 0 and the symbol is
      // dropped.
      case 1:
        byte qv1a = quality == null ? (byte) 0 : TraceDataTools.getQualityScore(forward, n1 - 1);
        byte qv2a = quality == null ? (byte) 0 : TraceDataTools.getQualityScore(reversed, n2 - 1 );
        byte qv2n = ( n2 == reversed.getLength() ) ?   qv2a :  (quality == null ? (byte)0 : TraceDataTools.getQualityScore(reversed, n2) );
        if( qv2a + qv2n < qv1a + qv1a) {
          buffer.prepend( c1 );
          if (quality != null) {
            quality.prepend( qv1a );
          }
        }
        index.n1--;
        traceback(index, buffer, quality, forward, reversed);
        break;
      // Mirror of case 1 for a reverse-complement symbol opposite a gap; at the end of the forward
      // read, the neighbouring quality falls back to the current one.
      case 2:
        byte qv1b = quality == null ? (byte) 0 : TraceDataTools.getQualityScore(forward, n1 - 1);
        byte qv1n = ( n1 == forward.getLength() ) ? qv1b :  (quality == null ? (byte)0 : TraceDataTools.getQualityScore(forward, n1) );
        byte qv2b = quality == null ? (byte) 0 : TraceDataTools.getQualityScore(reversed, n2 - 1 );
        if( qv1n + qv1b < qv2b + qv2b ) {
          buffer.prepend(c2);
          if (quality != null) {
            quality.prepend(qv2b);
          }
        }
        index.n2--;
        traceback(index, buffer, quality, forward, reversed);
        break;
      case 4:
        byte qv1 = quality == null ? (byte) 0 : TraceDataTools.getQualityScore(forward, n1 - 1);
        byte qv2 = quality == null ? (byte) 0 : TraceDataTools.getQualityScore(reversed, n2 - 1 );
        byte resultSymbol, resultQuality;
        // Agreeing symbols add their qualities, capped at 64, e.g. 30 + 40 gives 64. Disagreeing
        // symbols keep the higher-quality one, with the difference as its quality, or take the
        // alphabet consensus when the qualities tie, which always happens without qualities.
        if( c1 == c2 ) {
          resultSymbol = c1;
          resultQuality = (byte)( qv1 + qv2 > 64 ? 64 : qv1 + qv2 );
        } else {
          resultQuality = qv1 > qv2 ? (byte)(qv1-qv2) : (byte)(qv2-qv1);
          if( qv1 == qv2 )
            resultSymbol = AlphabetTools.getDnaAlphabet().getConsensus(c1,c2);
          else
            resultSymbol = qv1 > qv2 ? c1 : c2;
        }
        buffer.prepend(resultSymbol);
        if (quality != null) {
          quality.prepend(resultQuality);
        }

        index.n1--;
        index.n2--;

        traceback(index, buffer, quality, forward, reversed);
    }

    return index;

  }

  public interface AlignmentCallback {

    void setFirstOverlapStart(int start);
    void setSecondOverlapStart(int start);
    void recordScore(int score);
  }

}

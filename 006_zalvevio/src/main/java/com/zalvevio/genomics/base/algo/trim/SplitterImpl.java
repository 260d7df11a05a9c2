package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapter;
import com.zalvevio.api.free.datatypes.bioinformatics.trim.TrimAdapterTools;
import com.zalvevio.api.genomics.base.algo.trim.Splitter;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnLinkers;
import com.zalvevio.genomics.base.algo.trim.trimmers.TrimOnX;

import java.util.List;

/**
 * Implementation of the splitter interface. Will detect linkers in reads above a threshold and split the read at the
 * linker. If the reverse complement is not identical both directions will be tested.
 *
 */
class SplitterImpl implements Splitter {
  private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
  private final List<TrimOnLinkers> list = CreateList.of();

  /**
   * Create a splitter, requiring a linker sequence. A default fraction of matching needs to be at 0.8.
   *
   * @param linker
   */

  SplitterImpl(final String linker) {
    this(linker, 0.8);
  }

  /**
   * Create a splitter. If reverse complements differ, this will create two linkers, both to the same sequence.
   * The linker sequence needs to be matching to a certain fraction of its length.
   *
   * @param linker
   */
  SplitterImpl(final String linker, final double fraction) {
    // Minimum score is the linker length times fraction, truncated. For example, a 10-base linker
    // at 0.8 needs 8.
    final int score = (int) (linker.length() * fraction);
    TrimAdapter forward = TrimAdapterTools.getInstance().
            createLinker("Pairing linker", linker, TrimAdapter.TrimStrand.PLUS_STRAND, TrimAdapter.TrimAction.PAIRED_END,
                    2, 3, score, Integer.MAX_VALUE);
    list.add(new TrimOnLinkers(forward));
    // A palindromic linker reads the same on the minus strand, so a second adapter would only
    // repeat the forward matches.
    if (!isPalindromic(linker)) {
      TrimAdapter reverse = TrimAdapterTools.getInstance().createLinker("Pairing linker rev", linker,
              TrimAdapter.TrimStrand.MINUS_STRAND, TrimAdapter.TrimAction.PAIRED_END, 2, 3,
              score, Integer.MAX_VALUE);
      list.add(new TrimOnLinkers(reverse));
    }
  }

  /**
   * Each linker is tried and the widest match kept. Left is the part before the match and right
   * the part after it, so the linker itself is dropped. With no match, the read comes back whole,
   * paired with null.
   */
  public Pair<BasicSequence, BasicSequence> split(BasicSequence bs) {
    DoubleInt bestMatch = null;
    for (final TrimOnLinkers tol : list) {
      DoubleInt bounds = new DoubleInt(0, 0);
      TrimOnX.Trimmed result = tol.doTrim(bs, ReadInPair.SINGLE, bounds);
      if (result == TrimOnX.Trimmed.TRIMMED) {
        // Strict > keeps the earlier linker, the forward one, on equal widths.
        if (bestMatch == null || Math.abs(bounds.n2 - bounds.n1) > Math.abs(bestMatch.n2 - bestMatch.n1)) {
          bestMatch = new DoubleInt(bounds);

        }
      }
    }
    if (bestMatch == null) {
      return Pair.of(bs, null);
    } else {
      BasicSequence left = getSubSequence(bs, 0, bestMatch.n1);
      BasicSequence right = getSubSequence(bs, bestMatch.n2, bs.getLength());
      return Pair.of(left, right);
    }
  }

  private static BasicSequence getSubSequence(final BasicSequence bs, final int start, final int end) {
    return FACTORY.createSubSequence(bs, new Region(start, end));
  }

  /**
   * True on the first linker that matches. Unlike split, it does no width comparison.
   */
  public boolean isPaired(BasicSequence bs) {
    for (final TrimOnLinkers tol : list) {
      DoubleInt bounds = new DoubleInt(0, 0);
      TrimOnX.Trimmed result = tol.doTrim(bs, ReadInPair.SINGLE, bounds);
      if (result == TrimOnX.Trimmed.TRIMMED) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if the sequence, when reversed and complemented, is the same sequence as the input.
   *
   * @param linkerSeq The linker sequence as a string
   * @return true if the reverse complement of the linkerSeq equals the linkerSeq
   */
  private static boolean isPalindromic(final String linkerSeq) {
    final Alphabet alphaBet = AlphabetTools.getDnaAlphabet();
    final byte[] symbols = AlphabetTools.convertToBytes(linkerSeq, alphaBet);
    AlphabetTools.reverseComplement(symbols, alphaBet);
    final String revSeq = AlphabetTools.convertToString(symbols, alphaBet);
    return revSeq.equalsIgnoreCase(linkerSeq);
  }
}

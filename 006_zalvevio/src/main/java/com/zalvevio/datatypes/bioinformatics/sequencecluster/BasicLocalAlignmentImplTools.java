package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * This <code>BasicLocalAlignmentImplTools</code> class contains static methods for performing common algorithms
 * on local alignments.
 */
public final class BasicLocalAlignmentImplTools
{
  //////////
  // STANDARD INTERFACE METHODS
  /**
   * Disallow "new".
   */
  private BasicLocalAlignmentImplTools()
  {}
  
  
  //////////
  // BEHAVIOR
  /**
   * Returns the indel count for the specified compound local alignment.
   * 
   * @param cla a <code>CompoundLocalAlignment</code> object.
   * @return the indel count for the specified compound local alignment.
   */
  public static int getIndelCount(final CompoundLocalAlignment cla)
  {
    // The children's separators bound each child's match range, so there is one more separator
    // than there are children.
    int result = 0;
    final int n = cla.getChildLocalAlignmentCount();
    for (int i = 0; i < n; i++)
    {
      // Child i lies between separators i and i+1. Match positions inside that span but outside
      // the child's own match range also count as indels.
      result += getIndelCount(
          cla.getChildLocalAlignment(i),
          cla.getChildLocalAlignmentSeparator(i),
          cla.getChildLocalAlignmentSeparator(i + 1)
      );
    }
    return result;
  }
  
  /**
   * Returns the aligned mismatch count for the specified compound local alignment.
   * 
   * @param cla a <code>CompoundLocalAlignment</code> object.
   * @param match the <code>BasicSequence</code> that contains the specified compound local alignment.
   * @param mainSequenceResidues the relevant portions of the main sequence.
   * @return the aligned mismatch count for the specified compound local alignment.
   */
  public static int getAlignedMismatchCount(
      final CompoundLocalAlignment cla, final BasicSequence match, final BulkByteIterator mainSequenceResidues)
  {
    int result = 0;
    final int n = cla.getChildLocalAlignmentCount();
    for (int i = 0; i < n; i++)
    {
      // All children share one iterator. Each call moves it to its own main start first, so the
      // order of the calls does not matter.
      result += getAlignedMismatchCount(cla.getChildLocalAlignment(i), match, mainSequenceResidues);
    }
    return result;
  }
  
  /**
   * Returns the indel count for the specified <code>BasicLocalAlignment</code> object
   * assuming that the child local alignment started at <code>childStart</code>
   * and ended at <code>childEnd</code>.
   * 
   * @param bla a <code>BasicLocalAlignment</code> object.
   * @param childStart the start position for the child local alignment.
   * @param childEnd the end position for the child local alignment.
   * @return the indel count for the specified <code>BasicLocalAlignment</code> object
   */
  public static int getIndelCount(final BasicLocalAlignment bla, final int childStart, final int childEnd)
  {
    // Match positions between the separators and the child's match range count as indels. For
    // example, childStart 10, match start 12, match end 30 and childEnd 31 give 2 + 1 = 3 before
    // any gap columns are counted.
    int result = (bla.getMatchStartPosition() - childStart) + (childEnd - bla.getMatchEndPosition());
    final int n = bla.getMatchLength();
    final boolean[] mainRes = bla.getMainResidues(0, n);
    final boolean[] matchRes = bla.getMatchResidues(0, n);
    for (int i = 0; i < n; i++)
    {
      // A column where exactly one side has a residue is one indel. Columns where both sides, or
      // neither side, have a residue add nothing.
      if (mainRes[i] != matchRes[i]) result++;
    }
    return result;
  }
  
  /**
   * Returns the aligned mismatch count for the specified <code>BasicLocalAlignment</code> object
   * 
   * @param bla a <code>BasicLocalAlignment</code> object.
   * @param match the <code>BasicSequence</code> that contains the specified <code>BasicLocalAlignment</code>.
   * @param mainSequenceResidues the relevant portion of the main sequence.
   * @return the aligned mismatch count for the specified <code>BasicLocalAlignment</code> object
   */
  public static int getAlignedMismatchCount(
      final BasicLocalAlignment bla, final BasicSequence match, final BulkByteIterator mainSequenceResidues)
  {
    final int mainStart = bla.getMainStartPosition();
    final int mainEnd = bla.getMainEndPosition();
    final byte[] mainResidues = new byte[mainEnd - mainStart];
    // The iterator is moved to the alignment's main start before filling, so the buffer holds main
    // positions mainStart up to mainEnd - 1.
    mainSequenceResidues.moveTo(mainStart);
    mainSequenceResidues.fill(mainResidues);
    final int matchStart = bla.getMatchStartPosition();
    final int matchEnd = bla.getMatchEndPosition();
    final byte[] matchResidues = match.getSymbols(matchStart, matchEnd);
    // Synonyms in the match symbols are resolved so they compare as the same byte codes. The main
    // residues are not resolved here.
    match.getAlphabet().resolveSynonyms(matchResidues);
    final int n = bla.getMatchLength();
    final boolean[] mainRes = bla.getMainResidues(0, n);
    final boolean[] matchRes = bla.getMatchResidues(0, n);
    int result = 0;
    byte mainResidue;
    byte matchResidue;
    for (int i = 0, mainIndex = 0, matchIndex = 0; i < n; i++)
    {
      // Gap columns become -1. Each index advances only on a residue column, so the compact
      // residue arrays stay in step with the alignment columns.
      mainResidue = (mainRes[i]) ? mainResidues[mainIndex++] : -1;
      matchResidue = (matchRes[i]) ? matchResidues[matchIndex++] : -1;
      // Only columns with a residue on both sides and differing codes count. Gaps are indels, not
      // mismatches.
      if (0 <= mainResidue && 0 <= matchResidue && mainResidue != matchResidue) result++;
    }
    return result;
  }
  
  /**
   * Wraps each child local alignment of the specified <code>ScatteredLocalAlignment</code>
   * in a new <code>BasicLocalAlignmentImpl</code>.
   * 
   * @param sla a <code>ScatteredLocalAlignment</code> object.
   * @return a <code>BasicLocalAlignment[]</code> that contains the same alignment data as the argument.
   */
  static BasicLocalAlignment[] getBasicLocalAlignments(final ScatteredLocalAlignment sla)
  {
    final BasicLocalAlignment[] result = new BasicLocalAlignment[sla.getChildLocalAlignmentCount()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = new BasicLocalAlignmentImpl(sla.getChildLocalAlignment(i));
    }
    return result;
  }
  
  
  //////////
  // IMPLEMENTATION METHODS
  /**
   * Appends the residue and gap counts, separated by '/'.
   * 
   * @param sb the <code>StringBuffer</code> to append to.
   * @param residueGapCountIterator the <code>IntegerIterator</code> that holds the residue and gap counts.
   */
  static void appendResidueGapCounts(final StringBuffer sb, final IntegerIterator residueGapCountIterator)
  {
    // Counts 5, -2, 3 give "5/-2/3". An empty iterator appends nothing.
    while (residueGapCountIterator.hasNext())
    {
      sb.append(residueGapCountIterator.next());
      if (residueGapCountIterator.hasNext()) sb.append('/');
    }
  }

  /**
   * Appends residues for positive counts and gaps ('-') for negative counts.
   * 
   * @param sb the <code>StringBuffer</code> to append to.
   * @param offset the offset in the <code>BasicSequence</code>
   * from which the first residue can be obtained.
   * @param residueGapCountIterator the <code>IntegerIterator</code> that holds the residue and gap counts.
   * @param bs the <code>BasicSequence</code> from which to obtain residues.
   */
  static void appendResidues(
      final StringBuffer sb, int offset,
      final IntegerIterator residueGapCountIterator, final BasicSequence bs)
  {
    // When bs is null, every residue position is written as 'X'.
    final Alphabet alphabet = bs == null ? null : bs.getAlphabet();
    final byte[] symbols = bs == null ? null : bs.getSymbols();
    int count;
    while (residueGapCountIterator.hasNext())
    {
      count = residueGapCountIterator.next();
      if (count > 0)
      {
        for (int i = 0; i < count; i++)
        {
          // The offset advances only on residue counts. Positions past the sequence end print '?':
          // offset 8, length 10 and count 4 give two residues then "??".
          sb.append(
              (bs == null) ? 'X' : ((offset < bs.getLength()) ? alphabet.getSymbol(symbols[offset++]).getCharName() : '?')
          );
        }
      }
      else
      {
        // A count of -3 appends "---". A count of zero appends nothing.
        for (int i = 0; i < -count; i++)
        {
          sb.append('-');
        }
      }
    }
  }
}

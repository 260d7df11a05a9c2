package com.zalvevio.genomics.base.algo.localrealignment.util;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndSplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps one read's scattered local alignment against the main sequence, together with its
 * per-child realignment state. Adjusted symbols, quality scores and children are built lazily on
 * first use. finish() turns the children's results into a realigned alignment.
 */
public class Match
{
   /**
    * The sequence cluster factory.
    */
   private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();

   /**
    * A comparator that sorts alignments by their start position in the main sequence.
    */
   private static final Comparator<ScatteredLocalAlignment> ALIGNMENT_START_COMPARATOR = SequenceClusterTools.ALIGNMENT_START_COMPARATOR;

   /**
    * <code>true</code> if the unaligned end regions of the match sequence are included.
    */
   private final boolean withUnalignedEnds;

   /**
    * The main sequence length of the match.
    */
   private final int mainSequenceLength;

   /**
    * Indicates whether the main sequence of the match is circular.
    */
   private final boolean isMainSequenceCircular;

   /**
    * The original scattered local alignment.
    */
   private final ScatteredLocalAlignment sla;

   /**
    * The original basic sequence.
    */
   private final BasicSequence basicSequence;

   /**
    * The calculated adjusted symbols.
    */
   private byte[] adjustedSymbols;

   /**
    * The quality scores.
    */
   private byte[] qualityScores;

   /**
    * The match (i.e. contig) start position.
    */
   private final int matchStart;

   /**
    * The match (i.e. contig) start offset.
    */
   private final int matchStartOffset;

   /**
    * The modified match (i.e. contig) start position including the match start prefix untrimmed.
    */
   private final int matchStartWithPrefix;

   /**
    * The match (i.e. contig) end position.
    */
   private final int matchEnd;

   /**
    * The match (i.e. contig) end offset.
    */
   private final int matchEndOffset;

   /**
    * The modified match (i.e. contig) end position including the match end suffix untrimmed.
    */
   private final int matchEndWithSuffix;

   /**
    * The original main start position.
    */
   private final int mainStart;

   /**
    * The main start position including the prefix untrimmed.
    */
   private final int mainStartWithPrefix;

   /**
    * The original main end position.
    */
   private final int mainEnd;

   /**
    * The main end position including the suffix untrimmed.
    */
   private final int mainEndWithSuffix;

   /**
    * The original order index.
    */
   private final long orderRank;

   /**
    * The child data records.
    */
   private Child[] children;

   /**
    * Indicates whether this match was realigned successfully.
    */
   private boolean isValidRealignment;

   /**
    * The realigned SLA.
    */
   private ScatteredLocalAlignment realignedSla;

   /**
    * Constructor.
    *
    * @param scatteredLocalAlignment The scattered local alignment of the match.
    * @param withUnalignedEnds       <code>true</code> if the unaligned end regions of the match sequence are included.
    * @param mainSequenceLength      The length of the main sequence.
    * @param isMainCircular          <code>true</code> if the main sequence is circular.
    * @param orderRank               The original order index, used to break ties when sorting.
    */
   public Match(
      ScatteredLocalAlignment scatteredLocalAlignment,
      boolean withUnalignedEnds,
      int mainSequenceLength,
      boolean isMainCircular,
      long orderRank)
   {
      this.withUnalignedEnds = withUnalignedEnds;
      this.mainSequenceLength = mainSequenceLength;
      this.isMainSequenceCircular = isMainCircular;
      this.orderRank = orderRank;

      sla = scatteredLocalAlignment;
      basicSequence = sla.getBasicSequence();
      adjustedSymbols = null;
      qualityScores = null;

      matchStart = sla.getMatchStartPosition();
      matchStartOffset = sla.getMatchStartOffset();
      // The whole-match prefix always starts at symbol 0. The suffix ends at the separator after
      // the last child, so together they span every child's region, including unaligned ends.
      matchStartWithPrefix = 0;
      matchEnd = sla.getMatchEndPosition();
      matchEndOffset = sla.getMatchEndOffset();
      // The separator at index getChildCount() is the end bound of the last child's region.
      matchEndWithSuffix = sla.getChildLocalAlignmentSeparator(sla.getChildLocalAlignmentCount());

      mainStart = sla.getMainStartPosition();
      mainStartWithPrefix = BasicLocalAlignmentTools.getMainStartWithPrefix(sla);
      mainEnd = sla.getMainEndPosition();
      mainEndWithSuffix = BasicLocalAlignmentTools.getMainEndWithSuffix(sla);

      children = null;
      isValidRealignment = false;
      realignedSla = null;
   }

   // region Methods to retrieve data.


   /**
    * Gets the scattered local alignment of the match.
    *
    * @return the scattered local alignment of the match.
    */
   public ScatteredLocalAlignment getSla()
   {
      return sla;
   }

   /**
    * Gets the basic sequence of the match.
    *
    * @return the basic sequence of the match.
    */
   public BasicSequence getBasicSequence()
   {
      return basicSequence;
   }

   /**
    * Gets the name of the match.
    *
    * @return The name of the match.
    */
   public String getName()
   {
      return basicSequence.getName();
   }

   /**
    * Gets the match start position.
    *
    * @return the match start position.
    */
   public int getMatchStart()
   {
      return matchStart;
   }

   /**
    * Gets the match start offset.
    *
    * @return The match start offset.
    */
   public int getMatchStartOffset()
   {
      return matchStartOffset;
   }

   /**
    * Gets the match start position with prefix included.
    *
    * @return The match start position with prefix included.
    */
   public int getMatchStartWithPrefix()
   {
      return matchStartWithPrefix;
   }

   /**
    * Gets the match end position.
    *
    * @return the match end position.
    */
   public int getMatchEnd()
   {
      return matchEnd;
   }

   /**
    * Gets the match end offset.
    *
    * @return The match end offset.
    */
   public int getMatchEndOffset()
   {
      return matchEndOffset;
   }

   /**
    * Gets the match end position with suffix included.
    *
    * @return The match end position with suffix included.
    */
   public int getMatchEndWithSuffix()
   {
      return matchEndWithSuffix;
   }

   /**
    * Gets the original main start position.
    *
    * @return the original main start position.
    */
   public int getMainStart()
   {
      return mainStart;
   }

   /**
    * Gets the original main start position with offset.
    * <br>
    * If the match start offset is non-zero, this is one position before the main start.
    *
    * @return the original main start position with offset.
    */
   public int getMainStartWithOffset()
   {
      // A non-zero start offset moves the start one position left. For example, a main start of
      // 100 gives 99.
      return matchStartOffset == 0 ? mainStart : mainStart - 1;
   }

   /**
    * Gets the original main start position with prefix included.
    *
    * @return the original main start position with prefix included.
    */
   public int getMainStartWithPrefix()
   {
      return mainStartWithPrefix;
   }

   /**
    * Gets the original main start position with prefix and offset included.
    *
    * @return the original main start position with prefix and offset included.
    */
   public int getMainStartWithPrefixAndOffset()
   {
      // Takes whichever value reaches further left. With main start 100, a non-zero offset and a
      // prefix from 95, this is 95. Without a prefix it is 99.
      return Math.min(getMainStartWithPrefix(), getMainStartWithOffset());
   }

   /**
    * Gets the original main end position.
    *
    * @return the original main end position.
    */
   public int getMainEnd()
   {
      return mainEnd;
   }

   /**
    * Gets the original main end position with suffix included.
    *
    * @return the original main end position with suffix included.
    */
   public int getMainEndWithSuffix()
   {
      return mainEndWithSuffix;
   }

   /**
    * Helper method to get the adjusted symbol at the specified index.
    * @param index The zero-based index.
    * @return the adjusted symbol.
    */
   public byte getAdjustedSymbol(int index)
   {
      if (adjustedSymbols == null)
      {
         // Adjusts the whole sequence once, so indices are positions in the full read, not in the
         // aligned part.
         adjustedSymbols = DnaAlphabetTools.adjustSymbols(basicSequence.getSymbols());
      }

      return adjustedSymbols[index];
   }

   /**
    * Helper method to get the quality score at the specified index.
    * @param index The zero-based index.
    * @return the quality score, or -1 if no quality scores exist.
    */
   public byte getQualityScore(int index)
   {
      if (qualityScores == null)
      {
         // Lazy initialization.

         qualityScores = TraceDataTools.getAllQualityScores(basicSequence);
         if (qualityScores == null)
         {
            // An empty array marks the scores as missing so the lookup is not repeated. Every
            // index then yields -1.
            qualityScores = new byte[0];
         }
      }
      
      return qualityScores.length == 0 ? (byte) -1 : qualityScores[index];
   }

   /**
    * Gets the number of children of the match.
    * This reflects the number of alignments that make up the read-to-main alignment.
    *
    * @return the number of children of the match.
    */
   public int getChildCount()
   {
      return sla.getChildLocalAlignmentCount();
   }

   /**
    * Gets the child (i.e. alignment) data for the specified child index.
    *
    * @param childIndex The index of the child.
    * @return the child data at the specified index.
    */
   public Child getChild(int childIndex)
   {
      if (children == null)
      {
         // Lazy initialization.

         int childCount = getChildCount();
         // The size of the child array is fixed from the alignment at the first call and is never
         // rebuilt.
         children = new Child[childCount];
         for (int childIdx = 0; childIdx < childCount; childIdx++)
         {
            children[childIdx] = new Child(childIdx, withUnalignedEnds);
         }
      }

      return children[childIndex];
   }

   // endregion


   /**
    * Finishes match processing by creating the realigned SLA, if at least one realigned child exists.
    * <br>
    * If the match is a spliced or paired-end spliced {@link ScatteredLocalAlignment}, no realigned SLA is
    * created when successive children overlap in the main sequence after realignment.
    * <p/>
    * The created realigned SLA is validated.
    * <ul>
    * <li>{@link #isValidRealignment()} returns <code>true</code> if the realigned SLA is valid.</li>
    * <li>{@link #getRealignedSla()} returns the valid realigned SLA, if the realigned SLA is valid.</li>
    * </ul>
    */
   public void finish()
   {
      boolean hasRealignedChildren = false;
      // If no child was realigned, nothing is built. isValidRealignment stays false and
      // realignedSla stays null.
      for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
      {
         if (getChild(childIndex).isRealigned())
         {
            hasRealignedChildren = true;
            break;
         }
      }

      if (!hasRealignedChildren)
      {
         return;
      }

      // Do not build a realigned SLA if spliced children overlap.
      if (sla instanceof PairedEndSplicedLocalAlignment)
      {
         PairedEndSplicedLocalAlignment pesla = (PairedEndSplicedLocalAlignment) sla;
         // Each mate's children are checked separately, as [left, right) and [right, count). The
         // last child of one mate is never compared with the first child of the other.
         if (   !checkSplicedChildrenBoundaries(pesla.getLeftAlignmentIndex(), pesla.getRightAlignmentIndex())
             || !checkSplicedChildrenBoundaries(pesla.getRightAlignmentIndex(), getChildCount()))
         {
            return;
         }
      }
      else if (sla instanceof SplicedLocalAlignment)
      {
         if (!checkSplicedChildrenBoundaries(0, getChildCount()))
         {
            return;
         }
      }
      // realignedSla is set before validation and stays set if a later check fails.
      // getRealignedSla and the comparator hide it by testing isValidRealignment first.
      realignedSla = SEQUENCE_CLUSTER_FACTORY.createLocalAlignment(sla, getRealignedChildrenUnchecked());

      // Validate new SLA.
      if (!ScatteredLocalAlignmentTools.isValid(realignedSla))
      {
         return;
      }

      // Verify that paired-end spliced alignments are still paired-end spliced.
      if (sla instanceof PairedEndSplicedLocalAlignment && !(realignedSla instanceof PairedEndSplicedLocalAlignment))
      {
         return;
      }
      
      // Verify that realigned children are within main sequence.
      if (ScatteredLocalAlignmentTools.checkMatchBounds(realignedSla, mainSequenceLength, isMainSequenceCircular) != null)
      {
         return;
      }

      // Mark the realignment as valid.
      isValidRealignment = true;
   }

   /**
    * Gets whether the child range boundaries of a spliced alignment contain no overlaps.
    * This is necessary to create valid local alignments from the realignment results.
    * @param childIndexStart The index of the first child.
    * @param childIndexEnd The index after the last child. 
    * @return <code>true</code> if there are no overlaps between all pairs of successive children, otherwise <code>false</code>.
    */
   private boolean checkSplicedChildrenBoundaries(int childIndexStart, int childIndexEnd)
   {
      for (int i = childIndexStart + 1; i < childIndexEnd; i++)
      {
         BasicLocalAlignment previous = getChild(i - 1).getRealignedOrOriginalBla();
         BasicLocalAlignment current = getChild(i).getRealignedOrOriginalBla();

         // Only a strict overlap fails; an end equal to the next start is accepted. Children that
         // were not realigned take part with their original alignment.
         if (previous.getMainEndPosition() > current.getMainStartPosition())
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Indicates whether this match was realigned successfully.
    *
    * @return <code>true</code> if the realigned {@link ScatteredLocalAlignment} is valid.
    */
   public boolean isValidRealignment()
   {
      return isValidRealignment;
   }

   /**
    * Gets the realigned {@link ScatteredLocalAlignment},
    * if it was created for a valid realignment.
    *
    * @return The realigned {@link ScatteredLocalAlignment},
    * or <code>null</code> if {@link #isValidRealignment()} returns <code>false</code>.
    */
   public ScatteredLocalAlignment getRealignedSla()
   {
      return isValidRealignment ? realignedSla : null;
   }

   /**
    * Gets the match start in the main sequence of the realigned, if available, otherwise the original match.
    *
    * @return the match start in the main sequence of the realigned, if available, otherwise the original match.
    */
   public int getRealignedSlaMainStart()
   {
      // When the realignment is valid, realignedSla is set, because both finish and
      // copyRealignmentDataFrom assign it wherever they set the flag.
      return isValidRealignment ? realignedSla.getMainStartPosition() : sla.getMainStartPosition();
   }

   // region Static methods.

   /**
    * Gets the comparator used to sort matches.
    * The comparator orders matches by the start position in the main sequence of the realigned SLA, if the
    * realignment is valid, otherwise of the original SLA, and then by the original order index.
    *
    * @return the comparator used to sort the matches.
    */
   public static Comparator<Match> getMatchComparator()
   {
      return new Comparator<Match>()
      {
         @Override
         public int compare(Match m1, Match m2)
         {
            // The sort key changes when a match becomes valid. Sort only once the realignment
            // state of all matches is final.
            ScatteredLocalAlignment sla1 = m1.isValidRealignment ? m1.realignedSla : m1.sla;
            ScatteredLocalAlignment sla2 = m2.isValidRealignment ? m2.realignedSla : m2.sla;

            int byStartPosition = ALIGNMENT_START_COMPARATOR.compare(sla1, sla2);
            if (byStartPosition != 0)
            {
               return byStartPosition;
            }

            // Equal starts fall back to the original order, and only equal ranks give 0.
            int byRank = Long.compare(m1.orderRank, m2.orderRank);
            return byRank;
         }
      };
   }

   // endregion

   public BasicLocalAlignment[] getRealignedChildren()
   {
      if (!isValidRealignment)
      {
         return null;
      }

      return getRealignedChildrenUnchecked();
   }

   private BasicLocalAlignment[] getRealignedChildrenUnchecked()
   {
      // Every slot is filled, because children without a realignment contribute their original
      // alignment.
      BasicLocalAlignment[] realignedChildren = new BasicLocalAlignment[getChildCount()];
      for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
      {
         realignedChildren[childIndex] = getChild(childIndex).getRealignedOrOriginalBla();
      }

      return realignedChildren;
   }

   // region Methods for realignment statistics.

   public int getProcessedChildrenCount()
   {
      if (children == null)
      {
         // No child was ever requested, so none can be processed. Returning early avoids creating
         // children just for statistics.
         return 0;
      }

      int count = 0;
      for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
      {
         if (getChild(childIndex).isProcessed())
         {
            count++;
         }
      }
       
      return count;
   }

   public int getRealignedChildrenCount()
   {
      // Realigned children count only when the whole match is valid, even if individual children
      // hold a realigned alignment.
      if (children == null || !isValidRealignment)
      {
         return 0;
      }

      int count = 0;
      for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
      {
         if (getChild(childIndex).isRealigned())
         {
            count++;
         }
      }

      return count;
   }

   /**
    * Counts unaligned ends, up to two per child: one for a kept prefix and one for a kept suffix.
    */
   public int getTotalUendCount()
   {
      if (children == null)
      {
         return 0;
      }

      int count = 0;
      for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
      {
         if (getChild(childIndex).hasPrefix())
         {
            count++;
         }

         if (getChild(childIndex).hasSuffix())
         {
            count++;
         }
      }

      return count;
   }

   public int getProcessedUendCount()
   {
      if (children == null)
      {
         return 0;
      }

      int count = 0;
      for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
      {
         if (getChild(childIndex).isPrefixProcessed())
         {
            count++;
         }

         if (getChild(childIndex).isSuffixProcessed())
         {
            count++;
         }
      }

      return count;
   }

   public int getRealignedUendCount()
   {
      // Same rule as for realigned children: nothing counts unless the whole match is valid.
      if (children == null || !isValidRealignment)
      {
         return 0;
      }

      int count = 0;
      for (int childIndex = 0; childIndex < getChildCount(); childIndex++)
      {
         if (getChild(childIndex).isPrefixRealigned())
         {
            count++;
         }

         if (getChild(childIndex).isSuffixRealigned())
         {
            count++;
         }
      }

      return count;
   }

   // endregion

   /**
    * Determines whether this match is the same as the provided match.
    * The matches are equal if all children, match coordinates and adjusted symbols are equal.
    * @param match The match to compare to.
    * @return <code>true</code> if the matches are equal.
    */
   public boolean isSameMatchAs(Match match)
   {
      // Runs the cheap coordinate checks first, then the child alignments, then the symbols.
      if (getChildCount() != match.getChildCount()
         || mainStart != match.mainStart
         || mainStartWithPrefix != match.mainStartWithPrefix
         || mainEnd != match.mainEnd
         || mainEndWithSuffix != match.mainEndWithSuffix
         || matchStart != match.matchStart
         || matchStartOffset != match.matchStartOffset
         || matchStartWithPrefix != match.matchStartWithPrefix
         || matchEnd != match.matchEnd
         || matchEndOffset != match.matchEndOffset
         || matchEndWithSuffix != match.matchEndWithSuffix
         || !Arrays.equals(sla.getChildLocalAlignmentSeparators(), match.sla.getChildLocalAlignmentSeparators()))
      {
         return false;
      }

      for (int i = 0; i < getChildCount(); i++)
      {
         // Compares the original child alignments; realignment results are not considered.
         if (!BasicLocalAlignmentTools.areEqual(getChild(i).bla, match.getChild(i).bla))
         {
            return false;
         }
      }

      // Compares adjusted symbols from 0 up to the last separator. A U against a T, or two codes
      // that both adjust to N, therefore count as equal.
      for (int symbolIndex = matchStartWithPrefix; symbolIndex < matchEndWithSuffix; symbolIndex++)
      {
         if (getAdjustedSymbol(symbolIndex) != match.getAdjustedSymbol(symbolIndex))
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Copies realignment data from the specified match and creates the realigned SLA if that realignment is valid.
    *
    * @param match The match to copy realignment data from.
    */
   public void copyRealignmentDataFrom(Match match)
   {
      // Children are paired by index, so the source match needs at least as many children. A true
      // result from isSameMatchAs guarantees equal counts.
      for (int i = 0; i < getChildCount(); i++)
      {
         getChild(i).copyRealignmentDataFrom(match.getChild(i));
      }

      isValidRealignment = match.isValidRealignment;
      if (isValidRealignment)
      {
         // Builds a new realigned alignment on this match's own alignment. The checks in finish
         // are not repeated; validity is taken from the source match.
         realignedSla = SEQUENCE_CLUSTER_FACTORY.createLocalAlignment(sla, getRealignedChildrenUnchecked());
      }
   }


   /**
    * Stores information about a child of the match.
    */
   public final class Child
   {
      private final BasicLocalAlignment bla;

      private final int childIndex;

      private final int matchStart;
      private final int matchStartOffset;
      private final int matchStartWithPrefix;

      private final int matchEnd;
      private final int matchEndOffset;
      private final int matchEndWithSuffix;

      private final int mainStart;
      private final int mainStartWithPrefix;

      private final int mainEnd;
      private final int mainEndWithSuffix;

      private boolean isProcessed;
      private BasicLocalAlignment realignedBla;

      private boolean isPrefixProcessed;
      private boolean isPrefixRealigned;

      private boolean isSuffixProcessed;
      private boolean isSuffixRealigned;

      private Child(int childIndex, boolean withUnalignedEnds)
      {
         this.childIndex = childIndex;
         this.bla = sla.getChildLocalAlignment(childIndex);

         matchStart = bla.getMatchStartPosition();
         matchStartOffset = bla.getMatchStartOffset();
         matchEnd = bla.getMatchEndPosition();
         matchEndOffset = bla.getMatchEndOffset();

         mainStart = bla.getMainStartPosition();
         mainEnd = bla.getMainEndPosition();

         // Separators bound each child's region in match coordinates, including unaligned ends.
         // The prefix is projected onto the main sequence: separator 0, match start 5 and main
         // start 100 give 95.
         final int matchStartWithPrefix = sla.getChildLocalAlignmentSeparator(childIndex);
         final int mainStartWithPrefix = mainStart - (matchStart - matchStartWithPrefix);

         // If ends are excluded or the prefix region is trimmed, the with-prefix values equal the
         // plain ones, so hasPrefix() is false.
         final boolean ignorePrefix = !withUnalignedEnds || TrimTools.isTrimmed(basicSequence, matchStartWithPrefix, matchStart);
         this.matchStartWithPrefix = ignorePrefix ? matchStart : matchStartWithPrefix;
         this.mainStartWithPrefix = ignorePrefix ? mainStart : mainStartWithPrefix;

         final int matchEndWithSuffix = sla.getChildLocalAlignmentSeparator(childIndex + 1);
         // Same projection at the end: match end 50, next separator 55 and main end 200 give 205.
         final int mainEndWithSuffix = mainEnd + (matchEndWithSuffix - matchEnd);

         // Mirrors the prefix rule, so a dropped suffix makes hasSuffix() false.
         final boolean ignoreSuffix = !withUnalignedEnds || TrimTools.isTrimmed(basicSequence, matchEnd, matchEndWithSuffix);
         this.matchEndWithSuffix = ignoreSuffix ? matchEnd : matchEndWithSuffix;
         this.mainEndWithSuffix = ignoreSuffix ? mainEnd : mainEndWithSuffix;

         isProcessed = false;
         realignedBla = null;

         isPrefixProcessed = false;
         isPrefixRealigned = false;

         isSuffixProcessed = false;
         isSuffixRealigned = false;
      }

      // region Methods to retrieve data.

      public int getChildIndex()
      {
         return childIndex;
      }

      public int getMatchStart()
      {
         return matchStart;
      }

      public int getMatchStartOffset()
      {
         return matchStartOffset;
      }

      public int getMatchStartWithPrefix()
      {
         return matchStartWithPrefix;
      }

      public int getMatchEnd()
      {
         return matchEnd;
      }

      public int getMatchEndOffset()
      {
         return matchEndOffset;
      }

      public int getMatchEndWithSuffix()
      {
         return matchEndWithSuffix;
      }

      public int getMainStart()
      {
         return mainStart;
      }

      public int getMainStartWithPrefix()
      {
         return mainStartWithPrefix;
      }

      public int getMainStartWithOffset()
      {
         return matchStartOffset == 0 ? mainStart : mainStart - 1;
      }

      public int getMainStartWithPrefixAndOffset()
      {
         return Math.min(getMainStartWithPrefix(), getMainStartWithOffset());
      }

      public int getMainEnd()
      {
         return mainEnd;
      }

      public int getMainEndWithSuffix()
      {
         return mainEndWithSuffix;
      }

      public int getMainEndWithOffset()
      {
         // A non-zero end offset moves the end one position right, mirroring the start.
         return matchEndOffset == 0 ? mainEnd : mainEnd + 1;
      }

      public int getMainEndWithSuffixAndOffset()
      {
         // Takes whichever value reaches further right, mirroring getMainStartWithPrefixAndOffset.
         return Math.max(getMainEndWithSuffix(), getMainEndWithOffset());
      }

      public int getLength()
      {
         return matchEnd - matchStart;
      }

      public int getLengthWithPrefixAndSuffix()
      {
         // Measured in main coordinates, unlike getLength, which uses match coordinates.
         return getMainEndWithSuffix() - getMainStartWithPrefix();
      }

      public int getLengthWithPrefixAndSuffixAndOffsets()
      {
         return getMainEndWithSuffixAndOffset() - getMainStartWithPrefixAndOffset();
      }

      public boolean hasPrefix()
      {
         return matchStart != matchStartWithPrefix;
      }

      public int getPrefixLength()
      {
         return matchStart - matchStartWithPrefix;
      }

      public boolean hasSuffix()
      {
         return matchEndWithSuffix != matchEnd;
      }

      public int getSuffixLength()
      {
         return matchEndWithSuffix - matchEnd;
      }

      public void isProcessed(boolean isProcessed)
      {
         this.isProcessed = isProcessed;
      }

      public boolean isProcessed()
      {
         return isProcessed;
      }

      public boolean setRealignedBla(BasicLocalAlignment realignedBla)
      {
         // A result equal to the original is not stored, and the method returns false. Any earlier
         // realigned alignment is kept in that case.
         if (BasicLocalAlignmentTools.areEqual(bla, realignedBla))
         {
            return false;
         }

         this.realignedBla = realignedBla;
         return true;
      }

      public boolean isRealigned()
      {
         return realignedBla != null;
      }

      public void isPrefixProcessed(boolean isPrefixProcessed)
      {
         this.isPrefixProcessed = isPrefixProcessed;
      }

      public boolean isPrefixProcessed()
      {
         return isPrefixProcessed;
      }

      public void isPrefixRealigned(boolean isPrefixRealigned)
      {
         this.isPrefixRealigned = isPrefixRealigned;
      }

      public boolean isPrefixRealigned()
      {
         return isPrefixRealigned;
      }

      public void isSuffixProcessed(boolean isSuffixProcessed)
      {
         this.isSuffixProcessed = isSuffixProcessed;
      }

      public boolean isSuffixProcessed()
      {
         return isSuffixProcessed;
      }

      public void isSuffixRealigned(boolean isSuffixRealigned)
      {
         this.isSuffixRealigned = isSuffixRealigned;
      }

      public boolean isSuffixRealigned()
      {
         return isSuffixRealigned;
      }

      public BasicLocalAlignment getBla()
      {
         return bla;
      }

      public BasicLocalAlignment getRealignedOrOriginalBla()
      {
         return realignedBla == null ? bla : realignedBla;
      }

      // endregion

      public void copyRealignmentDataFrom(Child child)
      {
         isProcessed = child.isProcessed;
         // The source's realigned alignment is re-created through the factory at the same start
         // positions rather than stored as is. Null stays null.
         realignedBla = cloneBasicLocalAlignment(child.realignedBla);

         isPrefixProcessed = child.isPrefixProcessed;
         isPrefixRealigned = child.isPrefixRealigned;

         isSuffixProcessed = child.isSuffixProcessed;
         isSuffixRealigned = child.isSuffixRealigned;
      }

      private BasicLocalAlignment cloneBasicLocalAlignment(BasicLocalAlignment bla)
      {
         if (bla == null)
         {
            return null;
         }
         else
         {
            return SEQUENCE_CLUSTER_FACTORY.createMovedBasicLocalAlignment(
              bla, bla.getMainStartPosition(), bla.getMatchStartPosition());
         }
      }
   }
}

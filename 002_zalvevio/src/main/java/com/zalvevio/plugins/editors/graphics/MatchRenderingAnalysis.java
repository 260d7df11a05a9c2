/*
 * Builds a column-by-column record of one aligned sequence: its symbols, with gaps stored as -1,
 * index sets for mismatches and gaps, half-open runs of unaligned symbols, and insertions keyed by
 * the column they precede. Callers append columns in order, and every aligned symbol or gap closes
 * any open unaligned run. getStart and getEnd add the fixed offset and can optionally trim
 * unaligned runs at either end. MatchIterator turns the stored columns back into AlignmentEntry
 * objects. setQualityScores has to wait until the last column is appended.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class MatchRenderingAnalysis {


   private final Alphabet alphabet;
   /**
    * Every column gets an entry here, including unaligned ones, so index i is the column number
    * used by every set, map and interval in this class.
    */
   private final List<Byte> characters = new ArrayList<Byte>();
   /**
    * Each entry spans [n1, n2) with n2 exclusive. Unaligned symbols at columns 0 and 1 give (0,
    * 2). Entries are added in increasing column order and do not overlap.
    */
   private final List<DoubleInt> unalignedIntervals = new ArrayList<DoubleInt>();
   private final Set<Integer> mismatchIndices = new HashSet<Integer>();
   private final Set<Integer> gapIndices = new HashSet<Integer>();
   private final int offset;
   /**
    * The key is the column count at the moment of insertion, which is the index the next appended
    * column will get. A second insertion at the same column replaces the first.
    */
   private final Map<Integer,Byte> hiddenInsertions = new HashMap<Integer, Byte>();

   // Optional argument
   private List<Byte> qualityScores;
   /**
    * Points at the last entry of unalignedIntervals while unaligned symbols keep arriving, and is
    * null once an aligned symbol or gap has been appended.
    */
   private DoubleInt openUnalignedInterval = null;

   MatchRenderingAnalysis(int offset, Alphabet alphabet) {
      if (alphabet == null) {
         throw new IllegalArgumentException("Alphabet required");
      }
      this.offset = offset;
      this.alphabet = alphabet;
      this.qualityScores = null;
   }

   Alphabet getAlphabet() {
      return alphabet;
   }

   List<Byte> getCharacters() {
      return characters;
   }

   List<DoubleInt> getUnalignedIntervals() {
      return unalignedIntervals;
   }

   Set<Integer> getMismatchIndices() {
      return mismatchIndices;
   }

   Set<Integer> getGapIndices() {
      return gapIndices;
   }

   Map<Integer,Byte> getHiddenInsertions() { return hiddenInsertions; }

   /**
    * The list size must equal getLength() at call time, so call this after the last append.
    * Passing null fails with NullPointerException on size().
    */
   void setQualityScores(List<Byte> qualityScores) {
      if (qualityScores.size() == getLength()) {
         this.qualityScores = qualityScores;
      } else {
         throw new IllegalArgumentException("QualityScore must have the same length as the matchRenderingAnalysis");
      }
   }

   List<Byte> getQualityScores() {
      return qualityScores;
   }

   /**
    * With the flag false, only a run starting at column 0 is skipped. Unaligned A and B, then
    * aligned C, at offset 100 give interval (0,2) and a start of 102.
    */
   int getStart(boolean includeUninaligned) {

      if (includeUninaligned == true) {
         return offset;
      } else if (unalignedIntervals.size() > 0 && unalignedIntervals.get(0).n1 == 0) {
         return offset + unalignedIntervals.get(0).n2;
      }
      return offset;
   }

   /**
    * Aligned C, then unaligned D and E, at offset 100 leave interval (1,3). Its n2 equals the
    * length 3, so the trimmed end is 101 and the untrimmed end is 103, one past the last column.
    */
   int getEnd (boolean includeUnaligned) {

      if (includeUnaligned == true) {
         return offset + characters.size();
      } else if (unalignedIntervals.size() > 0 && unalignedIntervals.get(unalignedIntervals.size()-1).n2 == characters.size()) {
         return offset + unalignedIntervals.get(unalignedIntervals.size()-1).n1;
      }
      return offset + characters.size();
   }

   int getLength() {
      return characters.size();
   }

   /**
    * The unaligned flag is checked first, so an unaligned entry is never recorded as a gap or
    * mismatch.
    */
   void appendEntry(AlignmentEntry entry) {

      if (!entry.aligned) {
         appendUnalignedSymbol(entry.symbol);
      } else if (entry.gap){
         appendGap();
      } else if (entry.mismatch){
         appendMismatch(entry.symbol);
      } else {
         appendSymbol(entry.symbol);
      }
   }

   void appendSymbol(byte symbol) {
      characters.add(symbol);
      closeUnalignedInterval();
   }

   void appendMismatch(byte symbol) {
      // The index is taken before appendSymbol adds the symbol, so it equals the column the symbol
      // lands in.
      mismatchIndices.add(characters.size());
      appendSymbol(symbol);
   }

   void appendUnalignedSymbol(byte symbol) {
      characters.add(symbol);
      extendUnalignedInterval();
   }

   void appendGap() {
      gapIndices.add(characters.size());
      // gaps are stored as -1 in the character list
      characters.add((byte) -1);
      closeUnalignedInterval();
   }

   void putHiddenInsertion(byte symbol) {

      // No column is added here, so repeated calls before the next append all target the same
      // column.
      int position = characters.size();
      hiddenInsertions.put(position,symbol);
   }

   private void extendUnalignedInterval() {
      if (openUnalignedInterval == null) {
         // The symbol is already added, so size()-1 is its column and size() is the exclusive end.
         openUnalignedInterval = new DoubleInt(characters.size() - 1, characters.size());
         unalignedIntervals.add(openUnalignedInterval);
      } else {
         openUnalignedInterval.n2++;
      }
   }

   private void closeUnalignedInterval() {
      if (openUnalignedInterval != null) {
         // After an aligned append, size()-1 is the new column, which equals the run's exclusive
         // end, so n2 keeps its value. Dropping the open reference makes the next unaligned symbol
         // start a new interval.
         unalignedIntervals.get(unalignedIntervals.size() - 1).n2 = characters.size() - 1;
         openUnalignedInterval = null;
      }
   }

   MatchIterator iterator() {
      return new MatchIterator(this);
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof MatchRenderingAnalysis)) return false;

      MatchRenderingAnalysis other = (MatchRenderingAnalysis)o;
      return  alphabet.equals(other.alphabet) &&
              characters.equals(other.characters) &&
              unalignedIntervals.equals(other.unalignedIntervals) &&
              mismatchIndices.equals(other.mismatchIndices) &&
              gapIndices.equals(other.gapIndices) &&
              hiddenInsertions.equals(other.hiddenInsertions) &&
              offset == other.offset &&
              Null.equals(qualityScores, other.qualityScores);
   }

   @Override
   public int hashCode() {

      // Sums the hashes of the fields equals compares, skipping quality scores when they are
      // unset.
      int hash = 31 + alphabet.hashCode() + characters.hashCode() + unalignedIntervals.hashCode()
            + mismatchIndices.hashCode() + gapIndices.hashCode() + hiddenInsertions.hashCode() + offset;
      if (qualityScores != null) hash+= qualityScores.hashCode();
      return hash;
   }

   @Override
   public String toString() {
      byte[] text = new byte[characters.size()];
      int timeWriterHelper = 0;
      for (Byte b : characters) {
         text[timeWriterHelper++] = b.byteValue();
      }
      return String.format("%s %d: '%s' (unalignedIntervals=%s, mismatchIndices=%s, gapIndices=%s, "
            + "hiddenInsertions=%s, qualityScores=%s", alphabet.getType(), offset,
            new String(alphabet.getCharNames(text)), unalignedIntervals, mismatchIndices, gapIndices,hiddenInsertions,qualityScores);
   }

   /**
    * Reads the analysis's lists directly and computes each entry one step ahead, so hasNext is
    * only a null check.
    */
   class MatchIterator implements Iterator<AlignmentEntry> {

      private final List<Byte> symbols;
      private final Set<Integer> mismatches;
      private final Set<Integer> gaps;
      private final Iterator<DoubleInt> intervalIterator;
      private int position = 0;
      private DoubleInt nextInterval = null;
      private AlignmentEntry nextEntry = null;

      private MatchIterator(MatchRenderingAnalysis matchRenderingAnalysis) {
         this.symbols = matchRenderingAnalysis.getCharacters();
         this.mismatches = matchRenderingAnalysis.getMismatchIndices();
         this.gaps = matchRenderingAnalysis.getGapIndices();
         this.intervalIterator = unalignedIntervals.iterator();
         if (intervalIterator.hasNext()) nextInterval = intervalIterator.next();

         // An analysis with no columns yields no entries.
         this.nextEntry = matchRenderingAnalysis.characters.size() > 0 ? entryAt(0) : null;
      }

      @Override
      public boolean hasNext() {
         return nextEntry != null;
      }

      @Override
      public AlignmentEntry next() {
         if (nextEntry == null) throw new NoSuchElementException();

         AlignmentEntry current = nextEntry;

         position++;
         if (position < symbols.size()) {
            // Moves to the next run once position reaches the current run's exclusive end. With
            // intervals (0,2) and (4,5) over five columns, columns 0 and 1 come out unaligned, the
            // move to (4,5) happens at 2, columns 2 and 3 are aligned, column 4 is unaligned, and
            // at 5 iteration stops.
            if (nextInterval != null && position >= nextInterval.n2) {
               nextInterval = intervalIterator.hasNext() ? intervalIterator.next() : null;
            }

            nextEntry = entryAt(position);
         } else {
            nextEntry = null;
         }

         return current;
      }

      private AlignmentEntry entryAt(int position) {
         return new AlignmentEntry(
               symbols.get(position),
               mismatches.contains(position),
               gaps.contains(position),
               (nextInterval == null || position < nextInterval.n1)
         );
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException();
      }
   }
}

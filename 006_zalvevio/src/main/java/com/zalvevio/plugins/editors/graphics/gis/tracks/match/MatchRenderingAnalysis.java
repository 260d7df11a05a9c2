package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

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

/**
 * The non-view-specific analysis of a reference/match pair, describing how the reference
 * can be shown with mismatches, insertions and deletions.
 */
public class MatchRenderingAnalysis {

    /**
     * Stored in symbols for every gap, so a gap still takes one index like any other symbol.
     */
    private static final byte GAP = (byte) -1;
    
    private final Alphabet alphabet;
    /**
     * Holds aligned, unaligned and gap entries in insertion order. Every index kept in the other
     * collections refers to a position in this list.
     */
    private final List<Byte> symbols = new ArrayList<Byte>();
    /**
     * Each interval is half-open [n1, n2) over symbol indices, appended in ascending order as
     * symbols are added.
     */
    private final List<DoubleInt> unalignedIntervals = new ArrayList<DoubleInt>();
    private final Set<Integer> mismatchIndices = new HashSet<Integer>();
    private final Set<Integer> gapIndices = new HashSet<Integer>();
    private final int position;
    /**
     * The key is the index of the symbol that follows the insertion. A second insertion at the
     * same index replaces the first.
     */
    private final Map<Integer, Byte> hiddenInsertions = new HashMap<Integer, Byte>();
    private List<Byte> qualityScores;
    
    /**
     * Non-null while a run of unaligned symbols is still open. The next aligned symbol closes it.
     */
    private DoubleInt currentUnalignedInterval = null;

    /**
     * Instantiates a new MatchRenderingAnalysis.
     * @param position The genomic/chromosomal/overall position of the reference sequence (the first
     * symbol of a sequence gets this position, the second position + 1 etc.
     * @param alphabet The alphabet of the reference and match.
     **/
    public MatchRenderingAnalysis(int position, Alphabet alphabet) {
        if (alphabet == null) {
            throw new IllegalArgumentException("Alphabet required");
        }
        this.position = position;
        this.alphabet = alphabet;
        // Stays null until setQualityScores is called.
        this.qualityScores = null;
    }

    /**
     * @return A reference to the alphabet used in this MatchRenderingAnalysis.
     */
    public Alphabet getAlphabet() {
        return alphabet;
    }

    /**
     * @return A reference to the list of symbols.
     */
    public List<Byte> getSymbols() {
        return symbols;
    }

    /**
     * @return A reference to set of intervals of symbols that are unaligned
     * (lying beyond one end or the other of the reference.)
     */
    public List<DoubleInt> getUnalignedIntervals() {
        return unalignedIntervals;
    }

    /**
     * @return A reference to the set of indices in the symbols list
     * which mismatches (as opposed to matches).
     */
    public Set<Integer> getMismatchIndices() {
        return mismatchIndices;
    }

    /**
     * @return A reference to the set of indices in the <code>symbols</code> which are gaps.
     */
    public Set<Integer> getGapIndices() {
        return gapIndices;
    }

    /**
     * @return a reference to the set of indices and insertion symbols that should be inserted in the reference
     * sequence at the given index.
     *  These symbols are not part of the reference sequence but will be used when rendering the assembly.
     */
    public Map<Integer, Byte> getHiddenInsertions() {
        return hiddenInsertions;
    }

    /**
     *
     * @param qualityScores The quality scores of the symbols.
     * The size of the list must match the number of symbols in matchRenderingAnalysis.
     */
    public void setQualityScores(List<Byte> qualityScores) {
        // Call this only after all symbols are added. The list is kept as given, so adding symbols
        // later leaves it shorter than getSize().
        if (qualityScores.size() != getSize()) {
            throw new IllegalArgumentException("QualityScore must have the same length as the matchRenderingAnalysis");
        }
        this.qualityScores = qualityScores;
    }

    /**
     *
     * @return A reference to the internal set of quality scores.
     */
    public List<Byte> getQualityScores() {
        return qualityScores;
    }

    /**
     *
     * @param includeUnaligned Whether to include unaligned bases in the start position
     * @return the x position relative the reference data used to create this match representation.
     * If <code>includeUnaligned</code> is true, returns the position of the first symbol in the reference,
     * either unaligned or aligned. If <code>includeUnaligned</code> is false, returns the first aligned
     * position.
     */
    public int getStartPosition(boolean includeUnaligned) {
        if (!includeUnaligned) {
            // A leading unaligned run always starts at index 0, and n2 is its length. For example,
            // position 100 with "acGT" gives interval [0,2) and a start of 102.
            if (unalignedIntervals.size() > 0 && unalignedIntervals.get(0).n1 == 0) {
                //Symbols exist before alignment but the position should ignore them
                return position + unalignedIntervals.get(0).n2;
            }
            return position;
        }
        return position;
    }

    /**
     *
     * @param includeUnaligned Whether to include unaligned bases in the end position
     * @return the x position relative the reference data used to create this match representation.
     * If <code>includeUnaligned</code> is true, returns the position beyond the end of the last symbol in the reference,
     * either unaligned or aligned. If <code>includeUnaligned</code> is false, returns the end of the last aligned position.
     */
    public int getEndPosition(boolean includeUnaligned) {
        if (!includeUnaligned) {
            // A trailing run ends at symbols.size(). For example, position 100 with "ACgt" gives
            // interval [2,4), so the end is 102 here and 104 with unaligned symbols included.
            if (unalignedIntervals.size() > 0 &&
                    unalignedIntervals.get(unalignedIntervals.size() - 1).n2 == symbols.size()) {
                //Symbols exist after alignment but the position should ignore them
                return position + unalignedIntervals.get(unalignedIntervals.size() - 1).n1;
            }
            return position + symbols.size();
        }
        return position + symbols.size();
    }
    
    /**
     * @return The number of "filled" entries in this match analysis, including
     * mismatches and gaps (but excluding hidden insertions). 
     */
    public int getSize() {
        return symbols.size();
    }

    /**
     * Adds a symbol.
     * @param matchRenderingAnalysisSymbol the symbol plus associated information.
     */
    public void addSymbol(MatchRenderingAnalysisSymbol matchRenderingAnalysisSymbol) {
        // Unaligned is tested first, so isGap and isMismatch are ignored for unaligned symbols. A
        // gap flagged as a mismatch is a deletion; otherwise it is a gap in an insertion.
        if (!matchRenderingAnalysisSymbol.isAligned) {
            addUnalignedSymbol(matchRenderingAnalysisSymbol.symbol);
        } else  if (matchRenderingAnalysisSymbol.isGap) {
            if (matchRenderingAnalysisSymbol.isMismatch) {
                addGap();
            } else {
                addGapInInsertion();
            }
        } else if (matchRenderingAnalysisSymbol.isMismatch) {
            addAlignedMismatch(matchRenderingAnalysisSymbol.symbol);
        } else {
            addAlignedMatch(matchRenderingAnalysisSymbol.symbol);
        }
    }
    
    /**
     * Adds an aligned symbol to the individual renderings, ie which
     * is part of the reference.
     * @param symbol The aligned symbol to add.
     */
    public void addAlignedMatch(byte symbol) {
        symbols.add(symbol);
        alignedAdded();
    }
    
    /**
     * Adds an aligned symbol which mismatches (as opposed to matches) the reference.
     * @param symbol the mismatched symbol.
     */
    public void addAlignedMismatch(byte symbol) {
        // The index is recorded before the add, so it equals the index the symbol receives.
        mismatchIndices.add(symbols.size());
        addAlignedMatch(symbol);
    }

    /**
     * Adds an unaligned symbol - ie outside one end of the reference and possibly
     * not contiguous.
     * @param symbol the unaligned symbol to add.
     */
    public void addUnalignedSymbol(byte symbol) {
        symbols.add(symbol);
        unalignedAdded();
    }
    
    /**
     * Adds a gap caused by a deletion in the match. A match without a gap could not align 
     * to the reference at this position.
     */
    public void addGap() {
        addGap(true);
    }
    
    /**
     * Adds a gap caused by an insertion, which is not counted as a mismatch.
     */
    public void addGapInInsertion() {
        addGap(false);
    }
    
    private void addGap(boolean mismatch) {
        // The size is read before GAP is added, so both sets get the gap's own index.
        gapIndices.add(symbols.size());
        if (mismatch) {
            mismatchIndices.add(symbols.size());
        }
        symbols.add(GAP);
        alignedAdded();
    }
    
    /**
     * Add an insertion in this reference (the hidden renderings)
     * @param symbol The symbol to insert.
     */
    public void addHiddenInsertion(byte symbol) {
        // The insertion is keyed to the index the next added symbol will get, so it renders before
        // that symbol.
        int pos = symbols.size();
        hiddenInsertions.put(pos, symbol);
    }

    private void unalignedAdded() {
        if (currentUnalignedInterval == null) {
            // Starts a new interval covering just the symbol that was added, [size-1, size).
            currentUnalignedInterval = new DoubleInt(symbols.size() - 1, symbols.size());
            unalignedIntervals.add(currentUnalignedInterval);
        } else {
            currentUnalignedInterval.n2++;
        }
    }
    
    private void alignedAdded() {
        if (currentUnalignedInterval != null) {
            // Closes the run with its exclusive end at this aligned symbol's index. The next
            // unaligned symbol then starts a new interval.
            unalignedIntervals.get(unalignedIntervals.size() - 1).n2 = symbols.size() - 1;
            currentUnalignedInterval = null;
        }
    }
    
    /**
     * @return an iterator over analysis objects corresponding to individual symbols of this MatchRenderingAnalysis.
     */
    public MatchRenderingAnalysisSymbolIterator iterator() {
        return  new MatchRenderingAnalysisSymbolIterator(this);
    }
    
    /**
     * An iterator over MatchRenderingAnalysisSymbols.
     */
    public class MatchRenderingAnalysisSymbolIterator implements Iterator<MatchRenderingAnalysisSymbol> {
        private final List<Byte> symbols;
        private final Set<Integer> mismatchIndeces;
        private final Set<Integer> gapIndeces;
        private final Iterator<DoubleInt> unalignedIntervalIterator;
        
        private int symbolIndex = 0;
        private DoubleInt unalignedInterval = null;
        private MatchRenderingAnalysisSymbol next = null;
        
        private MatchRenderingAnalysisSymbolIterator(MatchRenderingAnalysis analysis) {
            this.symbols = analysis.getSymbols();
            this.mismatchIndeces = analysis.getMismatchIndices();
            this.gapIndeces = analysis.getGapIndices();
            // Reads the live lists of the enclosing analysis without copying them. Adding symbols
            // while iterating changes what the iterator sees.
            this.unalignedIntervalIterator = unalignedIntervals.iterator();
            if (unalignedIntervalIterator.hasNext()) {
                this.unalignedInterval = unalignedIntervalIterator.next();
            }
            // The iterator stays one element ahead. An empty analysis has no next element from the
            // start.
            this.next = analysis.symbols.size() > 0 ? createMatchRenderingAnalysisSymbol(0) : null;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public MatchRenderingAnalysisSymbol next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            MatchRenderingAnalysisSymbol result = next;
            ++symbolIndex;
            if (symbolIndex < symbols.size()) {
                // Moves to the next interval once the index reaches the current interval's
                // exclusive end. This relies on the intervals being in ascending order.
                if (unalignedInterval != null && symbolIndex >= unalignedInterval.n2) {
                    unalignedInterval = unalignedIntervalIterator.hasNext() ? unalignedIntervalIterator.next() : null;
                }
                next = createMatchRenderingAnalysisSymbol(symbolIndex);
            } else {
                next = null;
            }
            return result;
        }
        
        private MatchRenderingAnalysisSymbol createMatchRenderingAnalysisSymbol(int index) {
            return new MatchRenderingAnalysisSymbol(symbols.get(index), mismatchIndeces.contains(index),
                    gapIndeces.contains(index), unalignedInterval == null || index < unalignedInterval.n1);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof MatchRenderingAnalysis)) { return false; }
        MatchRenderingAnalysis other = (MatchRenderingAnalysis) obj;
        // currentUnalignedInterval is left out of the comparison, so two analyses with the same
        // content are equal whether or not a run is still open.
        return this.alphabet.equals(other.alphabet) &&
                this.symbols.equals(other.symbols) &&
                this.unalignedIntervals.equals(other.unalignedIntervals) &&
                this.mismatchIndices.equals(other.mismatchIndices) &&
                this.gapIndices.equals(other.gapIndices) &&
                this.hiddenInsertions.equals(other.hiddenInsertions) &&
                this.position == other.position &&
                Null.equals(this.qualityScores, other.qualityScores);
    }
    
    @Override
    public int hashCode() {
        // Sums the hashes of the same fields equals compares. qualityScores adds nothing when it
        // is null, which matches Null.equals.
        int value = 31;
        value += alphabet.hashCode();
        value += symbols.hashCode();
        value += unalignedIntervals.hashCode();
        value += mismatchIndices.hashCode();
        value += gapIndices.hashCode();
        value += hiddenInsertions.hashCode();
        value += position;
        if (qualityScores != null) {
            value += qualityScores.hashCode();
        }
        return value;
    }
    
    /**
     * Parse a MatchRenderingAnalysis from a string of symbols and information about mismatches
     * and hidden insertions.
     * @param position The x position of the reference.
     * @param alphabet The alphabet of the reference data and match.
     * @param source String specifying what symbols consists of (unaligned symbols in lower case).
     * @param mismatchIndices indices for where we have mismatches.
     * @param hiddenInsertions (indices, symbol)-pairs for hidden insertions.
     * @return A MatchRenderingAnalysis initialized from the input.
     */
    public static MatchRenderingAnalysis fromString(int position, Alphabet alphabet, String source, Set<Integer> mismatchIndices, Map<Integer, Byte> hiddenInsertions) {
        MatchRenderingAnalysis analysis = new MatchRenderingAnalysis(position, alphabet);
        char symbol;
        for (int i = 0; i < source.length(); ++i) {
            symbol = source.charAt(i);
            // Each character adds exactly one symbol, so each source index i is also a symbol
            // index. For example, "acGT" with mismatches {3} gives unaligned [0,2) and a mismatch
            // at 3.
            if (symbol == ' ') { // gap
                if (mismatchIndices.contains(i)) { // gap mismatch
                    analysis.addGap();
                } else {
                    analysis.addGapInInsertion();
                }
            } else if (Character.isLowerCase(symbol)) { // unaligned
                analysis.addUnalignedSymbol(alphabet.getResidueIndex(symbol));
            } else {
                // The insertion is added before its symbol so it is keyed to index i. Entries at
                // space or lower-case positions are never read.
                if (hiddenInsertions.containsKey(i)) { // hidden insertion
                    analysis.addHiddenInsertion(hiddenInsertions.get(i));
                }
                if (mismatchIndices.contains(i)) { // mismatch
                    analysis.addAlignedMismatch(alphabet.getResidueIndex(symbol));
                } else {
                    analysis.addAlignedMatch(alphabet.getResidueIndex(symbol));
                }
            }
        }
        return analysis;
    }
    
    @Override
    public String toString() {
        // getCharNames takes a primitive array, so the boxed list is copied, GAP entries included.
        byte[] symbolBytes = new byte[symbols.size()];
        int i = 0;
        for (byte symbolByte : symbols) {
            symbolBytes[i++] = symbolByte;
        }
        return String.format("%s %d: '%s' (unalignedIntervals=%s, mismatchIndices=%s, gapIndices=%s, hiddenInsertions=%s, qualityScores=%s",
                alphabet.getType(), position, new String(alphabet.getCharNames(symbolBytes)),
                unalignedIntervals, mismatchIndices, gapIndices, hiddenInsertions, qualityScores);
   }
}

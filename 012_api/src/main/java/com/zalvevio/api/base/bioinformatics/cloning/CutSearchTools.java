/*
 * Finds where a cutter cuts a sequence and returns the result as a count, a list, a lazy iterator,
 * a unique site or a unique pair. Every entry point asks the cutter's pattern for an
 * AlphabetMatcher over the sequence and passes it to a private CutSiteFinder. The finder keeps
 * only matches whose cut is valid for the sequence length and the wrapping mode. Overloads without
 * a wrapping flag allow wrapping exactly when the sequence is not linear. Each call builds a new
 * matcher, so separate calls share no search state.
 */
package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetMatcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CutSearchTools {

    private CutSearchTools() {}

    public static int countCutSites( BasicSequence sequence, Cutter cutter ) {
        // Circular sequences are searched across the origin and linear ones are not.
        return countCutSites(sequence, ! sequence.isLinear(), cutter);
    }

    public static int countCutSites( BasicSequence sequence, boolean allowWrapping, Cutter cutter ) {
        AlphabetMatcher matcher = cutter.pattern().matcher(sequence, allowWrapping);
        CutSiteFinder finder = new CutSiteFinder(cutter, sequence.getLength(), allowWrapping, matcher);
        int count = 0;
        // Counts sites without building them; a palindromic match that is valid on both strands
        // counts twice.
        while ( finder.find() ) {
            ++ count;
        }
        return count;
    }

    public static List<CutSite> collectCutSites( BasicSequence sequence, Cutter cutter ) {
        return collectCutSites(sequence, ! sequence.isLinear(), cutter);
    }

    public static List<CutSite> collectCutSites( BasicSequence sequence, boolean allowWrapping, Cutter cutter ) {
        AlphabetMatcher matcher = cutter.pattern().matcher(sequence, allowWrapping);
        CutSiteFinder finder = new CutSiteFinder(cutter, sequence.getLength(), allowWrapping, matcher);
        List<CutSite> result = new ArrayList<>();
        while ( finder.find() ) {
            // cutSite is read right after each successful find, because the next find overwrites
            // the finder's position.
            result.add(finder.cutSite());
        }
        return result;
    }

    public static Iterator<CutSite> iterateCutSites( BasicSequence sequence, Cutter cutter ) {
        return iterateCutSites(sequence, ! sequence.isLinear(), cutter);
    }

    public static Iterator<CutSite> iterateCutSites( final BasicSequence sequence, final boolean allowWrapping,
                                                     final Cutter cutter ) {
        final AlphabetMatcher matcher = cutter.pattern().matcher(sequence, allowWrapping);
        // The iterator keeps one site looked ahead: hasNext only checks it, and next returns it
        // and fetches the following one.
        return new Iterator<CutSite>() {
            private final CutSiteFinder finder = new CutSiteFinder(cutter, sequence.getLength(), allowWrapping, matcher);
            // Field initializers run in declaration order, so finder exists before this first
            // lookahead runs during construction.
            private CutSite next = findNext();
            @Override public boolean hasNext() {
                return next != null;
            }
            @Override public CutSite next() {
                if ( next == null ) throw new NoSuchElementException();
                CutSite result = next;
                next = findNext();
                return result;
            }
            @Override public void remove() {
                throw new UnsupportedOperationException();
            }
            private CutSite findNext() {
                return finder.find() ? finder.cutSite() : null;
            }
        };
    }

    public static CutSite getUniqueCutSite( BasicSequence sequence, Cutter cutter ) {
        return getUniqueCutSite(sequence, ! sequence.isLinear(), cutter);
    }

    public static CutSite getUniqueCutSite( BasicSequence sequence, boolean allowWrapping, Cutter cutter ) {
        AlphabetMatcher matcher = cutter.pattern().matcher(sequence, allowWrapping);
        CutSiteFinder finder = new CutSiteFinder(cutter, sequence.getLength(), allowWrapping, matcher);
        // Stops after at most two finds: no site, or a second site, means the cut is not unique
        // and null is returned.
        if ( finder.find() ) {
            CutSite cutSite = finder.cutSite();
            if ( finder.find() ) {
                return null;
            }
            else {
                return cutSite;
            }
        }
        else {
            return null;
        }
    }

    public static CutSitePair getUniqueCutSitePair( BasicSequence sequence, Cutter left, Cutter right ) {
        return getUniqueCutSitePair(sequence, ! sequence.isLinear(), left, right);
    }

    public static CutSitePair getUniqueCutSitePair( BasicSequence sequence, boolean allowWrapping, Cutter left,
                                                    Cutter right ) {
        // Returns null when either cutter lacks a unique site or the two sites fail
        // CutSitePair.isValid; a non-null result is therefore always a valid pair.
        CutSite leftSite = CutSearchTools.getUniqueCutSite(sequence, allowWrapping, left);
        if ( leftSite == null ) return null;
        CutSite rightSite = CutSearchTools.getUniqueCutSite(sequence, allowWrapping, right);
        if ( rightSite == null ) return null;
        if ( CutSitePair.isValid(leftSite, rightSite, allowWrapping) ) {
            return new CutSitePair(leftSite, rightSite, allowWrapping);
        }
        else {
            return null;
        }
    }

    /**
     * Iterates valid cut sites found by a given matcher.
     */
    private static class CutSiteFinder {

        private final Cutter cutter;
        private final int sequenceLength;
        private final boolean allowWrapping;
        private final AlphabetMatcher matcher;
        /**
         * Set when the pattern reads the same on both strands but the cutter's cuts are not
         * symmetric, so a match without a strand must be tried both as plus and as minus.
         */
        private final boolean suppressPalindromicity;

        /**
         * Holds a second site back when one match is valid on both strands; a null savedStrand
         * means nothing is pending.
         */
        private int savedPos;
        private Region.Strand savedStrand;

        /**
         * Site from the latest successful find, read by cutSite.
         */
        private int pos;
        private Region.Strand strand;

        CutSiteFinder( Cutter cutter, int sequenceLength, boolean allowWrapping, AlphabetMatcher matcher ) {
            this.cutter = cutter;
            this.sequenceLength = sequenceLength;
            this.allowWrapping = allowWrapping;
            suppressPalindromicity = cutter.pattern().isPalindromic() && ! cutter.isPalindromic()
                // For a palindromic pattern and a non-palindromic cutter a single match is checked on both strands:
                // - If the cutter is valid on plus only, the plus cut site is reported.
                // - If the cutter is valid on minus only, the minus cut site is reported.
                // - If the cutter is valid on both plus and minus, both cut sites are reported.
            ;
            this.matcher = matcher;
        }

        boolean find() {
            // A pending minus site is returned before the matcher advances, so the two sites of
            // one match come out one after the other, plus first.
            if ( savedStrand != null ) {
                pos = savedPos;
                strand = savedStrand;
                // Clearing the slot marks it empty so the next call goes back to the matcher.
                savedPos = -1;
                savedStrand = null;
                return true;
            }
            while ( matcher.find() ) {
                // Only strandless matches get the two-strand check; stranded matches, and every
                // match when the flag is off, go through the single check below.
                if ( suppressPalindromicity && matcher.strand() == Region.Strand.UNDEFINED ) {
                    boolean found = false;
                    if ( CutSite.isValid(cutter, matcher.position(), Region.Strand.PLUS, sequenceLength,
                                         allowWrapping) ) {
                        pos = matcher.position();
                        strand = Region.Strand.PLUS;
                        found = true;
                    }
                    if ( CutSite.isValid(cutter, matcher.position(), Region.Strand.MINUS, sequenceLength,
                                         allowWrapping) ) {
                        // When both strands are valid, the plus site is returned now and the minus
                        // site is saved for the next call.
                        if ( found ) {
                            savedPos = matcher.position();
                            savedStrand = Region.Strand.MINUS;
                        }
                        else {
                            pos = matcher.position();
                            strand = Region.Strand.MINUS;
                            found = true;
                        }
                    }
                    if ( found ) {
                        return true;
                    }
                }
                else if ( CutSite.isValid(cutter, matcher.position(), matcher.strand(), sequenceLength,
                                          allowWrapping) ) {
                    pos = matcher.position();
                    strand = matcher.strand();
                    return true;
                }
            }
            return false;
        }

        CutSite cutSite() {
            // Meaningful only after find returned true; the CutSite constructor checks validity
            // again.
            return new CutSite(cutter, pos, strand, sequenceLength, allowWrapping);
        }

    }

}

package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Arrays;

/**
 * Pattern matching facility for {@link BasicSequence sequence}s. An AlphabetPattern can be
 * used to find all occurences of a particular motif in any byte sequence of a suitable (compatible)
 * alphabet. For instance, the pattern <code>AGCTAGC</code> can be used to compile patterns that search
 * for the motif <code>AGCTAGC</code> in DNA sequences over the DNA alphabet, while the pattern <code>CCT(A/C)(A/G)G</code>
 * can be used to search for any of the motifs <code>CCTAAG</code>, <code>CCTAGG</code>,
 * <code>CCTCAG</code>, and <code>CCTCGG</code>. AlphabetPatterns can be compiled as palindromic, which is
 * advantageous for palindromic patterns such as <code>AGCGCT</code>, which also searches for
 * <code>AGCGCT</code> and <code>AGCGCT</code>.
 * <br><br>
 * In addition to attempting exact matches to the given pattern one byte at a time, concepts of
 * matching using {@link Alphabet#gte synonyms} and the {@link Alphabet#majorGT partial ordering}
 * are supported. See {@link MatchMode} for details.
 * <br><br>
 * Instances of this class are compiled by using one of the static
 * {@link AlphabetPattern#compile compile}(<i>pattern</i>, <i>alphabet</i>, <i>mode</i>, <i>strand</i>)-methods.
 * Instances of this class are <i>immutable</i>, <i>thread-safe</i>, and non-interruptible.
 *
 */
public final class AlphabetPattern {

    /**
     * Represents various modes in which an {@link AlphabetPattern} can match symbols in patterns and sequences.
     * <br><br>
     * The modes differ in how two symbols match each other:
     * <ul>
     * <li>{@link #ID}: The given symbols must exactly match. No other symbols match.
     * <li>{@link #SYN}: The given symbols must match exactly after mapping them to synonyms, most notably, ambiguity symbols
     * in the DNA and RNA alphabets are effectively merged. Note that this does not include symbols brought
     * to match via the {@link Alphabet#majorGT partial order}; "most specific" symbols match only identical symbols.
     * For instance, '>' only matches '>' and 'A' much as 'T' only matches 'T'.
     * <li>{@link #GTE}: A symbol must matches another symbol if it is identical or precedes it in the partial ordering
     * defined by  Alphabet#majorGT.
     * <li>{@link #LTE}: This is the "reverse" of its {@link #GTE} mode.
     * <li>{@link #CBI}: (Shorthand for "could be identical") The two symbols "could be" identical if it is possible to assign
     * "most specific" symbols to each of them such that the resulting symbols are equal. In other words, it is only
     * possible to evaluate whether two symbols are identical if none of them is ambiguous.
     * For instance, 'A' and 'T' could not be identical but 'x' and 'T' could be identical. Likewise, '5' and '6'
     * could not be identical but '5' and '>' could.
     * </ul>
     */
    public static enum MatchMode {
        /** Two symbols match if they are identical */
        ID {
            @Override boolean matches(byte patternSymbol, byte sequenceSymbol, Alphabet alpha) {
                return patternSymbol == sequenceSymbol;
            }
        },
        /** Two symbols match if they have the same synonym. */
        SYN {
            // Identical symbols are accepted before the synonym lookup, so two equal bytes always
            // match in this mode.
            @Override boolean matches(byte patternSymbol, byte sequenceSymbol, Alphabet alpha) {
                return patternSymbol == sequenceSymbol
                        || alpha.getSynonym(patternSymbol) == alpha.getSynonym(sequenceSymbol);
            }
        },
        /** A symbol matches another if it is "more specific than" the other. */
        GTE {
            @Override boolean matches(byte patternSymbol, byte sequenceSymbol, Alphabet alpha) {

                // The pattern symbol is the first argument of gte here; LTE swaps the arguments,
                // so the two modes differ only in direction.
                return alpha.gte(patternSymbol, sequenceSymbol);
            }
        },
        /** A symbol matches another if it is "less specific than" the other */
        LTE {
            @Override boolean matches(byte patternSymbol, byte sequenceSymbol, Alphabet alpha) {
                return alpha.gte(sequenceSymbol, patternSymbol);
            }
        },
        /** Two symbols match if they could be identical; this can only be determined if neither symbol is ambiguous */
        CBI {
            @Override boolean matches(byte patternSymbol, byte sequenceSymbol, Alphabet alpha) {
                return alpha.couldBeIdentical(patternSymbol, sequenceSymbol);
            }
        };

        /**
         * Called with a pattern symbol and a sequence symbol during search, and with two pattern
         * symbols when the KMP table is built. In both cases the first argument is a pattern
         * symbol.
         */
        abstract boolean matches(byte patternSymbol, byte sequenceSymbol, Alphabet alpha);
    }

    /**
     * Holds a private copy; every accessor hands out clones, so this array is never changed after
     * construction.
     */
    final byte[] pattern;
    final String patternString;
    final boolean isPalindrome;
    final Alphabet alphabet;
    final MatchMode mode;
    final Region.Strand strand;
    /**
     * Failure table for pattern. It is null only when the strand is minus, since only the reverse
     * complement is searched then.
     */
    final int[] kmpTable;

    /**
     * Non-null only for complementable alphabets, either on the minus strand or on the undefined
     * strand with a non-palindromic pattern. kmpSearch chooses a single or dual scan by which of
     * the two tables is null.
     */
    final byte[] reverseComplementPattern;
    final int[] reverseComplementKmpTable;

    /**
     * Compiles an AlphabetPattern of the given <i>pattern</i>, match mode (<i>alphabet</i> and <i>strand</i>.
     * See {@link AlphabetPattern} class description.
     * Note that it is only possible to compile patterns over complementable alphabets for plus and
     * minus strand, which means that it cannot include case-sensitivity (or at least not of in a manner
     * that observes complementation).
     * @param pattern pattern to match
     * @param alphabet alphabet covering pattern
     * @param matchMode match mode to use
     * @param strand strand to match against
     * @return an AlphabetPattern for the specified parameter set
     */
    public static AlphabetPattern compile(byte[] pattern, Alphabet alphabet, MatchMode matchMode, Region.Strand strand) {
        // The constructor clones the array, so later changes by the caller do not alter the
        // compiled pattern.
        return new AlphabetPattern(pattern, alphabet, matchMode, strand);
    }

    /**
     * Compiles an AlphabetPattern of the given <i>pattern</i>, match mode (<i>alphabet</i> and <i>strand</i>.
     * <p>See {@link AlphabetPattern} class description.
     * Note that it is only possible to compile patterns over complementable alphabets for plus and
     * minus strand, which means that it cannot include case-sensitivity (or at least not of in a manner
     * that observes complementation).
     * @param pattern pattern to match
     * @param alphabet alphabet covering pattern
     * @param matchMode match mode to use
     * @param strand strand to match against
     * @return an AlphabetPattern for the specified parameter set
     */
    public static AlphabetPattern compile(CharSequence pattern, Alphabet alphabet, MatchMode matchMode, Region.Strand strand) {
        // The text is converted to bytes and then back to a string, so patternString() returns the
        // alphabet's rendering of those bytes rather than the given character sequence.
        return new AlphabetPattern(AlphabetTools.convertToBytes(pattern, alphabet), alphabet, matchMode, strand);
    }

    private AlphabetPattern(byte[] pattern, Alphabet alphabet, MatchMode mode, Region.Strand strand) {
        this((byte[]) pattern.clone(), AlphabetTools.convertToString(pattern, alphabet), alphabet, mode, strand);
    }

    private AlphabetPattern(String stringPattern, Alphabet alphabet, MatchMode mode, Region.Strand strand) {
        this(AlphabetTools.convertToBytes(stringPattern, alphabet), stringPattern, alphabet, mode, strand);
    }

    private AlphabetPattern(byte[] pattern, String stringPattern, Alphabet alphabet, MatchMode mode, Region.Strand strand) {
        // Any strand other than undefined needs complements, so a non-complementable alphabet
        // accepts only the undefined strand.
        if(strand != Region.STRAND_UNDEFINED && !alphabet.isComplementable()) {
            throw new IllegalArgumentException("Strand cannot be specified; alphabet " + alphabet + " is not complementable");
        }
        this.pattern = pattern;
        this.patternString = stringPattern;
        this.alphabet = alphabet;
        // Always false for a non-complementable alphabet, which then only ever uses the forward
        // table.
        isPalindrome = alphabet.isComplementable() && alphabet.isPalindrome(pattern);
        this.strand = strand;
        this.mode = mode;

        // A minus-only pattern never scans the forward pattern, so no table is built for it.
        if(strand != Region.STRAND_MINUS) {
            kmpTable = createKmpSearchTable(this.pattern, alphabet, mode);
        } else {
            kmpTable = null;
        }

        // && binds tighter than ||. The reverse complement is built for the minus strand, or for
        // the undefined strand unless the pattern is its own reverse complement. In that case the
        // forward scan already finds every hit.
        if(alphabet.isComplementable() &&
                (strand == Region.STRAND_MINUS || strand == Region.STRAND_UNDEFINED && !isPalindrome)) {

            // Cloned because reverseComplement works on the array in place and the forward pattern
            // must stay unchanged.
            reverseComplementPattern = (byte[]) pattern.clone();
            AlphabetTools.reverseComplement(reverseComplementPattern, alphabet);
            reverseComplementKmpTable = createKmpSearchTable(reverseComplementPattern, alphabet, mode);
        } else {
            reverseComplementPattern = null;
            reverseComplementKmpTable = null;
        }
    }

    /**
     * Returns the symbols defining this pattern. Note that changing the content of the array
     * will not affect the behavior of the pattern but only the return value of this method.
     * @return the symbols defining this pattern
     */
    public byte[] patternSymbols() {
        // Cloned so callers cannot alter the symbols the search tables were built from.
        return (byte[]) pattern.clone();
    }

    /**
     * Returns the {@link String} used to compile this pattern.
     * @return the string used to compile this pattern
     */
    public String patternString() {
        return patternString;
    }

    /**
     * Returns the length of this pattern.
     * @return the length of this pattern
     */
    public int length() {
        return pattern.length;
    }

    /**
     * Returns the alphabet of this pattern.
     * @return the alphabet of this pattern
     */
    public Alphabet alphabet() {
        return alphabet;
    }

    /**
     * Returns the match mode of this pattern.
     * @return the match mode of this pattern
     */
    public MatchMode mode() {
        return mode;
    }

    /**
     * Returns the strand of this pattern.
     * @return the strand of this pattern
     */
    public Region.Strand strand() {
        return strand;
    }

    /**
     * Returns <code>true</code> if and only if this pattern is palindromic with respect to complementation
     * @return <code>true</code> if and only if this pattern is palindromic with respect to complementation
     */
    public boolean isPalindromic() {
        return isPalindrome;
    }

    @Override
    public String toString() {
        return "AlphabetPattern[" + patternString + ", " + alphabet.getType() + ", " + mode + ", " + strand + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. patternString, the palindrome flag and the tables are
        // left out because they are derived from these fields.
        int result = 19;
        result = 31 * result + Arrays.hashCode(pattern);
        result = 31 * result + alphabet.hashCode();
        result = 31 * result + mode.hashCode();
        result = 31 * result + strand.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        } else if(!(obj instanceof AlphabetPattern)) {
            return false;
        }
        final AlphabetPattern other = (AlphabetPattern) obj;
        // The alphabet is compared by reference, which stays consistent with hashCode since one
        // instance always yields one hash.
        return Arrays.equals(pattern, other.pattern)
                && strand == other.strand
                && mode == other.mode
                && alphabet == other.alphabet;
    }

    /**
     * Returns <code>true</code> if and only if the complete given sequence matches this pattern.
     * The return value is equivalent to <code>{@link #matcher matcher(sequence, false)}.{@link AlphabetMatcher#find find()}</code>.
     * @param sequence sequence to match
     * @return <code>true</code> if and only if the complete given sequence matches this pattern
     */
    public boolean matches(byte[] sequence) {
        // find() looks for an occurrence anywhere, so requiring equal lengths first turns it into
        // a whole-sequence match. A sequence of length 7 against a pattern of length 6 returns
        // false here.
        if(sequence.length != pattern.length) {
            return false;
        }
        final AlphabetMatcher matcher = matcher(sequence, false);
        return matcher.find();
    }

    /**
     * Returns <code>true</code> if and only if the complete given sequence matches this pattern.
     * The return value is equivalent to <code>{@link #matcher matcher(sequence, false)}.{@link AlphabetMatcher#find find()}</code>.
     * @param sequence sequence to match
     * @return <code>true</code> if and only if the complete given sequence matches this pattern
     */
    public boolean matches(CharSequence sequence) {        
        if(sequence.length() != pattern.length) {
            return false;
        }
        final AlphabetMatcher matcher = matcher(sequence, false);
        return matcher.find();
    }

    /**
     * Returns <code>true</code> if and only if the complete given sequence matches this pattern.
     * The return value is equivalent to <code>{@link #matcher matcher(sequence, false)}.{@link AlphabetMatcher#find find()}</code>.
     * @param sequence sequence to match
     * @return <code>true</code> if and only if the complete given sequence matches this pattern
     */
    public boolean matches(BasicSequence sequence) {
        if(sequence.getLength() != pattern.length) {
            return false;
        }
        final AlphabetMatcher matcher = matcher(sequence, false);
        return matcher.find();
    }

    /**
     * Returns <code>true</code> if and only if the complete given sequence from <i>offset</i> matches this pattern.
     * The return value is equivalent to <code>{@link #matcher matcher(sequence, allowWrapping)}
     * .{@link AlphabetMatcher#findSubsequence findSubsequence(offset)}</code>. If this pattern is longer than the remaining
     * sequence, it is only considered a match if <i>wrapping</i> is allowed for circular {@link BasicSequence}s.
     * @param sequence sequence to match
     * @param offset offset in sequence
     * @param allowWrapping allow wrapping
     * @return <code>true</code> if and only if the complete given sequence from <i>offset</i> matches this pattern
     * @throws IndexOutOfBoundsException if the offset is out of bounds
     */
    public boolean matches(byte[] sequence, int offset, boolean allowWrapping) {
        // An offset equal to the length is allowed; with nothing left to read it can only match
        // through wrapping or for an empty pattern.
        if(offset < 0 || sequence.length < offset) {
            throw new IndexOutOfBoundsException("offset (" + offset
                    + ") is out of bounds [0.." + sequence.length + "]");
        }
        // Wraps only when the window runs past the end and the pattern fits within the whole
        // sequence, so the sequence is never traversed more than once. For length 10, offset 8 and
        // a pattern of 4, symbols 8..9 are joined with 0..1. If the window fits, the plain branch
        // is taken even when wrapping is allowed.
        if(allowWrapping && pattern.length <= sequence.length && sequence.length < offset + pattern.length) {
            final byte[] wrap = ArrayTools.concatenate(
                    ArrayTools.getSubArray(sequence, offset, sequence.length),
                    ArrayTools.getSubArray(sequence, 0, pattern.length - (sequence.length - offset)));
            return matches(wrap);
        } else if(offset + pattern.length <= sequence.length) {
            return matches(ArrayTools.getSubArray(sequence, offset, offset + pattern.length));
        } else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if and only if the complete given sequence from <i>offset</i> matches this pattern.
     * The return value is equivalent to <code>{@link #matcher matcher(sequence, allowWrapping)}
     * .{@link AlphabetMatcher#findSubsequence findSubsequence(offset)}</code>. If this pattern is longer than the remaining
     * sequence, it is only considered a match if <i>wrapping</i> is allowed for circular {@link BasicSequence}s.
     * @param sequence sequence to match
     * @param offset offset in sequence
     * @param allowWrapping allow wrapping
     * @return <code>true</code> if and only if the complete given sequence from <i>offset</i> matches this pattern
     * @throws IndexOutOfBoundsException if the offset is out of bounds
     */
    public boolean matches(CharSequence sequence, int offset, boolean allowWrapping) {
        final int n = sequence.length();
        if(offset < 0 || n < offset) {
            throw new IndexOutOfBoundsException("offset (" + offset
                    + ") is out of bounds [0.." + n + "]");
        }
        // Same wrap rule as for byte arrays. The two pieces are joined into a String, which
        // matches(CharSequence) converts to bytes again.
        if(allowWrapping && pattern.length <= n && n < offset + pattern.length) {
            final String wrap = sequence.subSequence(offset, n).toString()
                    + sequence.subSequence(0, pattern.length - (n - offset));
            return matches(wrap);
        } else if(offset + pattern.length <= n) {
            return matches(sequence.subSequence(offset, offset + pattern.length));
        } else {
            return false;
        }
    }

    /**
     * Returns <code>true</code> if and only if the complete given sequence from <i>offset</i> matches this pattern.
     * The return value is equivalent to <code>{@link #matcher matcher(sequence, allowWrapping)}
     * .{@link AlphabetMatcher#findSubsequence findSubsequence(offset)}</code>. If this pattern is longer than the remaining
     * sequence, it is only considered a match if <i>wrapping</i> is allowed for circular {@link BasicSequence}s.
     * @param sequence sequence to match
     * @param offset offset in sequence
     * @param allowWrapping allow wrapping
     * @return <code>true</code> if and only if the complete given sequence from <i>offset</i> matches this pattern
     * @throws IndexOutOfBoundsException if the offset is out of bounds
     */
    public boolean matches(BasicSequence sequence, int offset, boolean allowWrapping) {
        final int n = sequence.getLength();
        if(offset < 0 || n < offset) {
            throw new IndexOutOfBoundsException("offset (" + offset
                    + ") is out of bounds [0.." + n + "]");
        }
            
        // Same wrap rule as for byte arrays, with the two ranges read out of the sequence before
        // matching.
        if(allowWrapping && pattern.length <= n && n < offset + pattern.length) {
            byte[] wrap = ArrayTools.concatenate(
                    sequence.getSymbols(offset, n), 
                    sequence.getSymbols(0, pattern.length - (n - offset)));
            return matches(wrap);
        } else if(offset + pattern.length <= n) {
            return matches(sequence.getSymbols(offset, offset + pattern.length));
        } else {
            return false;
        }
    }

    /**
     * Returns a matcher over the given byte sequence.
     * @param sequence symbols to match against
     * @param allowWrapping allow wrapping for circular sequences
     * @return {@link AlphabetMatcher} on the sequence
     */
    public AlphabetMatcher matcher(byte[] sequence, boolean allowWrapping) {
        // The matcher keeps a reference to the array rather than a copy, so changes to the array
        // are seen by the matcher.
        return new ByteArrayAlphabetMatcher(this, sequence, allowWrapping);
    }

    /**
     * Returns a matcher over the given sequence.
     * <p>Note: The sequence will be converted to a byte[]; consider using the method with the same
     * signature accepting a Sequence parameter if mapping will not fail due to out-of-range symbols.
     * @param sequence sequence to match against
     * @param allowWrapping allow wrapping for circular sequences
     * @return {@link AlphabetMatcher} on the sequence
     */
    public AlphabetMatcher matcher(CharSequence sequence, boolean allowWrapping) {
        // Converted once here; the matcher then works on the converted bytes only.
        return new ByteArrayAlphabetMatcher(this, AlphabetTools.convertToBytes(sequence, alphabet), allowWrapping);
    }

    /**
     * Returns a matcher over the sequence implicitly represented by the given {@link BulkByteIterator}.
     * Since no better information is available, the sequence is assumed to contain the given number of
     * symbols. Note that it is assumed that the passed in byte iterator is at offset 0, which means
     * that the pattern matching is conducted relative to the iterator, rather than relative to its
     * backing storage.
     * <p>The method
     * {@link #matcher(com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence)}
     * should be preferred to this method where applicable.
     *
     * @param sequence iterator defining the sequence being matched against
     * @param length number of symbols in sequence
     * @param allowWrapping allow wrapping for circular sequences
     * @return {@link AlphabetMatcher} on the sequence
     */
    public AlphabetMatcher matcher(BulkByteIterator sequence, int length, boolean allowWrapping) {
        // The given length bounds every search, and positions are counted from the iterator's
        // start rather than its backing storage.
        return new SequenceAlphabetMatcher(this, sequence, length, allowWrapping);
    }

    /**
     * Returns a matcher over the given sequence. Wrapping is determined by
     * testing if the sequence is circular.
     * @param sequence sequence to match against
     * @return {@link AlphabetMatcher} on the sequence
     */
    public AlphabetMatcher matcher(BasicSequence sequence) {
        // A circular sequence allows wrapping and a linear one does not.
        return matcher(sequence, !sequence.isLinear());
    }

    /**
     * Returns a matcher over the given sequence.
     * @param sequence sequence to match against
     * @param allowWrapping allow wrapping for circular sequences
     * @return {@link AlphabetMatcher} on the sequence
     */
    public AlphabetMatcher matcher(BasicSequence sequence, boolean allowWrapping) {
        // A Sequence is read through its symbol iterator in buffered chunks; any other
        // BasicSequence is read in full with getSymbols().
        if(sequence instanceof Sequence) {
            return new SequenceAlphabetMatcher(this, ((Sequence) sequence).getSymbolIterator(), sequence.getLength(), allowWrapping);
        } else {
            return new ByteArrayAlphabetMatcher(this, sequence.getSymbols(), allowWrapping);
        }
    }

    /**
     * Searches [start, end) and returns the leftmost match start with its strand, or null if none.
     * With one table the result carries this pattern's strand, which may be undefined; the dual
     * search reports plus or minus.
     */
    final Pair<Integer, Region.Strand> kmpSearch(byte[] sequence, int start, int end) {
        if(reverseComplementKmpTable == null) {
            final int result = kmpSearch(pattern, kmpTable, sequence, start, end, mode, alphabet);
            return 0 <= result ? Pair.of(result, strand) : null ;
        } else if(kmpTable == null) {
            final int result = kmpSearch(reverseComplementPattern, reverseComplementKmpTable, sequence, start, end, mode, alphabet);
            return 0 <= result ? Pair.of(result, strand) : null;
        } else {
            return dualKmpSearch(pattern, reverseComplementPattern, kmpTable, reverseComplementKmpTable, sequence, start, end, mode, alphabet);
        }
    }

    /*
     *  Knuth-Morris-Pratt search, generalized to compare symbols according to the given match mode.
     */
    private static int[] createKmpSearchTable(byte[] pattern, Alphabet alpha, MatchMode mode) {

        // Entry i is the length of the longest proper prefix of pattern[0..i) that is also its
        // suffix under the match mode. The -1 at position 0 means advance past that symbol. For
        // ABAB in ID mode the table is [-1, 0, 0, 1]. An empty pattern yields an empty table,
        // which the search never reads.
        final int[] result = new int[pattern.length];

        if (0 < pattern.length) {
            result[0] = -1;
        }

        if (1 < pattern.length) {
            result[1] = 0;
        }

        int pos = 2;
        int cnd = 0;
        while (pos < pattern.length) {
            // The prefix symbol is passed as the pattern argument, so GTE and LTE compare in the
            // same direction as during the search.
            if (mode.matches(pattern[cnd], pattern[pos - 1], alpha)) {
                result[pos] = cnd + 1;
                pos++;
                cnd++;
            } else if (0 < cnd) {
                // Falls back to the next shorter border without advancing pos.
                cnd = result[cnd];
            } else {
                result[pos] = 0;
                pos++;
            }
        }

        return result;
    }

    private static final int kmpSearch(byte[] pattern, int[] kmpTable, byte[] sequence, int start, int end, MatchMode mode, Alphabet alphabet) {
        // A range shorter than the pattern cannot contain it; this also rejects negative widths.
        if (end - start < pattern.length) {
            return -1;
        }
        // The empty pattern matches at start and must return before the loop reads pattern[0].
        if (pattern.length == 0) {
            return start;
        }

        int m = start; // The beginning of the current match in S
        int i = 0;      // The position of the current character in W

        // Since i stays below the pattern length inside the loop, a match is only reported when it
        // lies entirely before end.
        while (m + i < end) {
            if (mode.matches(pattern[i], sequence[m + i], alphabet)) {
                i++;
                if (i == pattern.length) {
                    return m;   // Match found
                }
            } else {
                // m + i never decreases. After a mismatch at i > 0 the matched border is kept, and
                // at i = 0 the table value -1 advances m by one. With table [-1, 0, 0, 1], a
                // mismatch at i = 3 moves m by 2 and resumes at i = 1.
                m = m + i - kmpTable[i];
                if (0 < i) {
                    i = kmpTable[i];
                }
            }
        }
        return -1;
    }

    private static final Pair<Integer, Region.Strand> dualKmpSearch(byte[] patternPlus, byte[] patternMinus, int[] kmpTablePlus, int[] kmpTableMinus,
                                                                     byte[] sequence, int start, int end, MatchMode mode, Alphabet alphabet) {
        // Both patterns have the same length, one being the reverse complement of the other, so
        // checking the plus pattern suffices.
        if (end - start < patternPlus.length) {
            return null;
        }
        if (patternPlus.length == 0) {
            // An empty pattern is reported on the plus strand.
            return Pair.of(start, Region.STRAND_PLUS);
        }

        int mPlus = start; // The beginning of the current match in S
        int iPlus = 0;      // The position of the current character in W

        int mMinus = start; // The beginning of the current match in S
        int iMinus = 0;      // The position of the current character in W

        /*
         *  Scan for both the plus and the minus strand pattern at once, always advancing the strand
         *  whose current position in the sequence lags behind.
         */
        while(mPlus + iPlus < end || mMinus + iMinus < end) {
            // Both scan positions never decrease and the patterns have equal length, so whichever
            // match completes first also starts first. On a tie the plus strand advances and wins.
            // Once one scan reaches end the other continues alone, and neither reads past end.
            if(mPlus + iPlus <= mMinus + iMinus) {
                if (mode.matches(patternPlus[iPlus], sequence[mPlus + iPlus], alphabet)) {
                    iPlus++;
                    if (iPlus == patternPlus.length) {
                        return Pair.of(mPlus, Region.STRAND_PLUS);   // Match found
                    }
                } else {
                    mPlus = mPlus + iPlus - kmpTablePlus[iPlus];
                    if (0 < iPlus) {
                        iPlus = kmpTablePlus[iPlus];
                    }
                }
            } else {
                if (mode.matches(patternMinus[iMinus], sequence[mMinus + iMinus], alphabet)) {
                    iMinus++;
                    if (iMinus == patternMinus.length) {
                        return Pair.of(mMinus, Region.STRAND_MINUS);    // Match found
                    }
                } else {
                    mMinus = mMinus + iMinus - kmpTableMinus[iMinus];
                    if (0 < iMinus) {
                        iMinus = kmpTableMinus[iMinus];
                    }
                }
            }
        }
        return null;    // No match found
    }
}

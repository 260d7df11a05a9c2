package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Fields and methods shared by all AlphabetMatcher implementations.
 *
 */
abstract class AbstractAlphabetMatcher implements AlphabetMatcher {

    private final AlphabetPattern pattern;
    private final int n;
    private final int m;
    private final boolean allowWrapping;

    private int position = -1;
    private Region.Strand strand;
    private boolean done;

    byte[] buffer;
    int offset;
    int count;

    /** Encoded string constants used by toString(). */
    private static final String[] STRINGS = { decode(""), decode("") };

    AbstractAlphabetMatcher(AlphabetPattern pattern, int sequenceLength, boolean allowWrapping) {
        this.pattern =pattern;
        this.n = sequenceLength;
        this.m = pattern.length();
        this.allowWrapping = allowWrapping;
    }

    /**
     * {@inheritDoc}
     */
    public final AlphabetPattern pattern() {
        return pattern;
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowWrapping() {
        return allowWrapping;
    }

    /**
     * {@inheritDoc}
     */
    public int position() {
        return position;
    }

    /**
     * {@inheritDoc}
     */
    public Region.Strand strand() {
        return strand;
    }

    /**
     * Returns a <code>String</code> containing the <code>position()</code> as well as the
     * <code>pattern()</code>.
     * @return A string representation of this class.
     */
    @Override
    public String toString() {
        return STRINGS[1] +
            pattern +
            STRINGS[0] +
            allowWrapping +
            STRINGS[0] +
            n +
            STRINGS[0] +
            position;
    }

    /** Decodes an XOR-encoded string constant. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public final boolean find() {
        if (done) {
            return false;
        }
        if (n < m) {
            done = true;
            return false;
        }
        int i = position + 1;
        if (n < i) {
            done = true;
            return false;
        }
        Pair<Integer, Region.Strand> p = find(i);
        if (p == null && allowWrapping && i < n) {
            p = findWrapped(i);
        }
        if (p == null) {
            done = true;
            return false;
        }
        this.position = p.left();
        strand = p.right();
        return true;
    }

    /**
     * Searches for the next occurrence of the pattern, allowing wrapping past the end of
     * the sequence to the start.
     * @param fromPosition The starting position in the sequence, inclusive.
     * @return The next position of the pattern, or null if not found.
     */
    private Pair<Integer,Region.Strand> findWrapped(int fromPosition) {
        int firstPos = Math.max(fromPosition, n - m + 1);
        byte[] beginning = getSymbols(firstPos, n);
        byte[] end = getSymbols(0, m - 1);
        byte[] wrapped = ArrayTools.concatenate(beginning, end);
        Pair<Integer, Region.Strand> p = pattern.kmpSearch(wrapped, 0, wrapped.length);
        if (p == null) {
            return null;
        } else {
            Integer index = p.left() < (n - firstPos) ? firstPos + p.left() : p.left();
            return Pair.of(index,p.right());
        }
    }

    /**
     * Searches for the next occurrence of the pattern, not allowing wrapping.
     * @param fromPosition The starting position in the sequence, inclusive.
     * @return The next position of the pattern, or null if not found.
     */
    private Pair<Integer,Region.Strand> find(int fromPosition) {
        if (n - m >= fromPosition) {
            if (m == 0) {
                return Pair.of(fromPosition, pattern.strand());
            } else {
                int pos = fromPosition;
                while (pos <= n - m) {
                    fillBuffer(pos, n, m);
                    Pair<Integer, Region.Strand> p = pattern.kmpSearch(buffer, offset, offset + count);
                    if (p != null) {
                        return Pair.of(pos + p.left() - offset, p.right());
                    }
                    pos += count - m + 1;
                }
                return null;
            }
        } else {
            return null;
        }
    }

    private byte[] getSymbols(int from, int to) {
        byte[] result = new byte[to - from];
        int pos = from;
        while (pos < to) {
            fillBuffer(pos, to, 1);
            System.arraycopy(buffer, offset, result, pos - from, count);
            pos += count;
        }
        return result;
    }

    /**
     * Fills the <code>buffer</code> with characters from the sequence, starting at sequence
     * position <code>from</code>, inclusive, and ending at <code>to</code>, exclusive. Updates
     * <code>offset</code> to the array offset of the <code>from</code> position, and
     * <code>count</code> to the number of characters read. Ensures that at least
     * <code>required</code> number of characters is available from offset.
     * @param from The sequence position of the first character, inclusive.
     * @param to The sequence position of the last character, exclusive.
     * @param required The minimum number of characters (used to ensure correct behavior at
     * array boundaries.
     */
    protected abstract void fillBuffer(int from, int to, int required);

}

package com.zalvevio.api.base.misc;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Generate ids consisting of an increasing counter prefix followed by a randomly generated constant suffix.
 * The random characters are regenerated when the number of generated ids reaches a reset threshold.
 */
public class IdGenerator2 {
    /**
     * Random numbers for the generated characters
     */
    private static final SecureRandom SRANDOM = new SecureRandom();

    /**
     * Number of trailing digits in the id.
     */
    private static final int DEFAULT_SUFFIX_LENGTH = 5;
        

    /**
     * Number of trailing digits in the id.
     */
    private final int suffixLength;

    /**
     * Number of leading digits in the id. This field is represents the range for the numbers being generated.
     */
    private final int prefixLength;

    /**
     * Restart threshold
     */
    private final int resetThreshold;

    /**
     * The current id characters: the counter prefix followed by the constant suffix.
     */
    private final char[] id;

    /**
     * Contains the last, constant, part of the id as a string.
     */
    private String suffix;

    /**
     * Number of generated ids for current random base.
     */
    private int generated = 0;

    /**
     * Generate with default suffix length.
     * @param prefixLength the counter prefix length
     */
    public IdGenerator2(int prefixLength) {
        this(prefixLength, DEFAULT_SUFFIX_LENGTH);
    }

    /**
     * Initialize this object and create the initial random suffix.
     * @param prefixLength the counter prefix length
     * @param suffixLength the suffix length
     */
    public IdGenerator2(int prefixLength, int suffixLength) {
        // Shorter prefixes are rejected. With 4 base-36 digits, the threshold below is 36^4 / 4 =
        // 419904.
        if (prefixLength < 4) {
            throw new RuntimeException("prefixLength too short");
        }

        this.suffixLength = suffixLength;
        this.prefixLength = prefixLength;
        // 36^6 does not fit in an int, so intValue would wrap. From 6 digits on, a fixed cap is
        // used instead.
        if (prefixLength >= 6) {
            resetThreshold = 1073741823;
        } else {
            // A quarter of the counter's range, e.g. 36^5 / 4 = 15116544 for 5 digits. Within one
            // run, the counter never comes back round to an id it already issued.
            resetThreshold = BigInteger.valueOf(Character.MAX_RADIX).pow(prefixLength).intValue() / 4;
        }
        id = new char[prefixLength + suffixLength];
        init();
    }

    /**
     * Randomizes the whole id, prefix included, so each run starts its counter at a random value
     * with a new suffix. The count restarts at zero.
     */
    public void init() {
        for (int i = 0; i < id.length; i++) {
            // forDigit with radix 36 yields '0'-'9' and lowercase 'a'-'z', the only characters the
            // increment below handles.
            id[i] = Character.forDigit(SRANDOM.nextInt(Character.MAX_RADIX), Character.MAX_RADIX);
        }
        suffix = new String(id, prefixLength, suffixLength);
        generated = 0;
    }

    /**
     * Increase the counter and keep the constant suffix.
     */
    private void increasePrefix() {
        // Once the threshold is reached, the next call draws a fresh random id instead of
        // counting, and that id is returned without an increment.
        if (generated == resetThreshold) {
            init();
            return;
        }
        int i = 0;
        // id[0] is the least significant digit. Trailing 'z's roll over to '0' and carry to the
        // next position, e.g. "zz3" becomes "004".
        for (i = 0; i < prefixLength; i++) {
            if (id[i] == 'z') {
                id[i] = '0';
            } else {
                break;
            }
        }
        // If every prefix digit was 'z', the prefix rolls over to all '0's with no carry out.
        if (i < prefixLength) {
            switch (id[i]) {
                // The character after '9' is not a base-36 digit, so the step to 'a' is explicit.
                case '9':
                    id[i] = 'a';
                    break;
                default:
                    id[i]++;
                    break;
            }
        }
        generated++;
    }

    /**
     * Generate only the prefix. Useful if we have a known suffix.
     * @return prefix only
     */
    public String getNextIdPrefix() {
        // Because id is final, it serves as a stable lock shared by all methods that touch the
        // counter.
        synchronized (id) {
            increasePrefix();
            // Returns only the prefix. The suffix is read separately and changes when the
            // threshold triggers a new random id.
            return new String(id, 0, prefixLength);
        }
    }

    /**
     * Generate id with increasing prefix.
     * @return generated id
     */
    public String getNextId() {
        synchronized (id) {
            increasePrefix();
            return new String(id);
        }
    }

    /**
     * Get length of counter field that should be added to the suffix to form an id.
     * @return the length of the counter field of the generated ids
     */
    public int getPrefixCounterFieldLength() {
        return prefixLength;
    }

    /**
     * Get the constant suffix which always should be added to the prefix.
     * @return the constant part of the id. {@link IdGenerator2#getPrefixCounterFieldLength() } indicates the number of digits
     * that should preceede this field in order form the id.
     */
    public String getConstantSuffixField() {
        synchronized (id) {
            return suffix; // string so no need to copy
        }
    }
}

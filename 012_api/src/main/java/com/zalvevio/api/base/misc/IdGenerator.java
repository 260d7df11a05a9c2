/*
 * Hands out sequential ids made of a counter of lowercase letters and an optional fixed suffix.
 * The constructor sets every counter letter to 'a'. Each call to getNextIdPrefix or getNextId
 * advances the one shared counter while holding the prefix buffer's lock. The two methods
 * therefore draw from the same sequence.
 */
package com.zalvevio.api.base.misc;

import java.math.BigInteger;
import java.util.Arrays;

public class IdGenerator {

    /**
     * The id of this VM, encoded in base 36.
     */
    public static final String VMID = new BigInteger(new java.rmi.dgc.VMID().toString().replace("-8000", "").replace(":", "").replace("-", ""), 16).toString(36); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private final int prefixLength;
    private final String suffix;

    private final char[] prefixBuffer;
    private final char[] fullBuffer;

    public IdGenerator(int prefixCounterFieldLength, String constantSuffixField) {
        this.prefixLength = prefixCounterFieldLength;
        this.suffix = constantSuffixField;
        prefixBuffer = new char[prefixCounterFieldLength];
        fullBuffer = new char[prefixCounterFieldLength+constantSuffixField.length()];
        // Start with a just before the first value, b
        Arrays.fill(prefixBuffer, 'a');
        Arrays.fill(fullBuffer, 0, prefixCounterFieldLength, 'a');
        // The suffix is copied once, right after the counter letters; afterwards only the counter
        // positions of fullBuffer change.
        constantSuffixField.getChars(0, constantSuffixField.length(), fullBuffer, prefixCounterFieldLength);
    }

    public String getNextIdPrefix() {
        synchronized (prefixBuffer) {
            // Increment - like an odometer.
            int index = 0;
            // Index 0 is the fastest-changing letter: with length 2, "aa" becomes "ba", and "za"
            // becomes "ab".
            while (prefixBuffer[index] == 'z') {
                prefixBuffer[index] = 'a';
                fullBuffer[index] = 'a';
                ++index;
            }
            ++prefixBuffer[index];
            // Both buffers are stepped together so they hold the same counter.
            ++fullBuffer[index];
            return new String(prefixBuffer);
        }
    }

    public String getNextId() {
        synchronized (prefixBuffer) {
            // Increment - like an odometer.
            int index = 0;
            while (prefixBuffer[index] == 'z') {
                prefixBuffer[index] = 'a';
                fullBuffer[index] = 'a';
                ++index;
            }
            ++prefixBuffer[index];
            ++fullBuffer[index];
            return new String(fullBuffer);
        }
    }

    public int getPrefixCounterFieldLength() {
        return prefixLength;
    }

    public String getConstantSuffixField() {
        return suffix;
    }

}

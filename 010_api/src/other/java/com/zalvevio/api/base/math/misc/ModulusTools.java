package com.zalvevio.api.base.math.misc;

/**
 * ModulusTools contains tools helping to find non-negative results of modulus calculations.
 */
public class ModulusTools {
    // Encoded string constants, decoded once at class load.
    private static final String[] STRINGS = {decode(""), decode("")};

    private ModulusTools() {
        // Not to be instantiated.
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Calculates {@code n % q} and transforms it to a non-negative result if it is negative. Note that Java's
     * standard modulus operator '%' gives non-negative results if 'n' is non-negative.
     */
    public static int nonNegativeMod(int n, int q) {
        int mod = n % q;
        if (mod < 0) {
            mod += q;
        }
        return mod;
    }

    /**
     * See the int-variant.
     */
    public static float nonNegativeMod(float n, int q) {
        float mod = n % q;
        if (mod < 0) {
            mod += q;
        }
        return mod;
    }

    /**
     * See the int-variant.
     */
    public static double nonNegativeMod(double n, int q) {
        double mod = n % q;
        if (mod < 0) {
            mod += q;
        }
        return mod;
    }

    /**
     * Calculates the number of buckets, each of a certain capacity, requires to hold a certain amount of items.
     * Both parameters must be non-negative and the bucketCapacity must be positive - otherwise an
     * IllegalArgumentException will be thrown.
     */
    public static int bucketCount(int n, int bucketCapacity) {
        if (n < 0) {
            throw new IllegalArgumentException(STRINGS[0] + n);
        }
        if (bucketCapacity <= 0) {
            throw new IllegalArgumentException(STRINGS[1] + bucketCapacity);
        }

        int result = n / bucketCapacity;
        if (n == result * bucketCapacity) {
            // All buckets were full of items - we got the right result.
            return result;
        }

        // Not all buckets were full, we add one to the result.
        return result + 1;
    }

    /**
     * Rounds up 'n' to the nearest multiple of 'q' such that 'n' becomes a multiple of 'q'. This works of course
     * only for non-negative parameters. If q is negative, the result is undefined.
     */
    public static int roundUpToNearestMulipleOf(int q, int n) {
        int currentMod = ModulusTools.nonNegativeMod(n, q);
        if (currentMod == 0) {
            return n; // Already a multiple of 'q'
        }

        return n + q - currentMod;
    }

    /**
     * Rounds down 'n' to the nearest multiple of 'q' such that 'n' becomes a multiple of 'q'. This works of course
     * only for non-negative parameters. If 'q' is negative, the result is undefined.
     */
    public static int roundDownToNearestMulipleOf(int q, int n) {
        int currentMod = ModulusTools.nonNegativeMod(n, q);
        return n - currentMod;
    }
}

package com.zalvevio.api.clc.datatypes.bioinformatics.alignment;

/** Collection of static methods for joining arrays */
final class PackedArrayTools {

    /** Private constructor to prevent instance creation */
    private PackedArrayTools() {
    }

    /** Mask for the low field of a char */
    public static final char LOW_MASK = 0x00ff;
    /** Mask for the high field of a char */
    public static final char HIGH_MASK = 0xff00;
    /** The max value of a field */
    public static final char FIELD_MAX = LOW_MASK;

    /**
     * Given two ends, getOverlap returns an array of one or two chars that
     * can substitute the overlapping ends
     *
     * @param pos1 The last char of the upstream string
     * @param pos2 The first char of the downstream string
     *
     * @return An array of one or two char substituting the two last
     */
    private static char[] getOverlap(char pos1, char pos2) {
        // Each char packs two 8-bit counts, a low field and a high field. If the upstream char has
        // no high count, its low count is merged into the downstream low field. Example: low
        // fields 200 and 100 sum to 300, which is more than FIELD_MAX 255, so the result is {255,
        // 45 plus the downstream high field}.
        if ((pos1 & HIGH_MASK) == 0) {
            int sum = (pos1 & LOW_MASK);
            sum += (pos2 & LOW_MASK);
            if (sum > FIELD_MAX) {
                sum -= FIELD_MAX;
                return new char[]{FIELD_MAX, (char) (sum + (pos2 & HIGH_MASK))};
            } else {
                return new char[]{(char) (sum + (pos2 & HIGH_MASK))};
            }
        } else if ((pos2 & LOW_MASK) == 0) {
            int sum = (pos1 >> 8);
            sum += (pos2 >> 8);
            if (sum > FIELD_MAX) {
                sum -= FIELD_MAX;
                return new char[]{(char) ((pos1 & LOW_MASK) + HIGH_MASK), (char) (sum << 8)};
            } else {
                return new char[]{(char) ((pos1 & LOW_MASK) + (sum << 8))};
            }
        }
        // Both chars carry data on the touching sides, so nothing can be merged and both stay as
        // they are.
        return new char[]{pos1, pos2};
    }

    /**
     * Joins two chararras into one. If there is necessary, the elements in the
     * arrays, are changed to satisfy the internal requirements of the packing
     * schedule
     *
     * @param array1 The upstream chararray
     * @param array2 The downstream chararray
     *
     * @return A chararray which is the merger of the two argument charrarrays
     */
    public static CharArrayWrapper joinArrays(CharArrayWrapper array1, CharArrayWrapper array2) {
        int len1 = array1.getLength();
        int len2 = array2.getLength();
        // An empty upstream array leaves nothing to merge across the seam, but the downstream
        // array must still be normalised.
        if (len1 == 0) {
            array2 = fixData(array2);
            return array2;
        }
        if (len2 == 0) {
            return array1;
        }
        char c1 = 0;
        if (len1 > 0) {
            c1 = array1.getCharAt(len1 - 1);
        }
        char c2 = 0;
        if (len2 > 0) {
            c2 = array2.getCharAt(0);
        }
        // The inputs are never changed; every edit is a wrapper view over them.
        char[] overlap = getOverlap(c1, c2);
        if (overlap.length == 2) {
            if (array1.getCharAt(len1 - 1) != overlap[0]) {
                array1 = new SingleDifferenceCharArrayWrapper(array1, len1 - 1, overlap[0]);
            }
            if (array2.getCharAt(0) != overlap[1]) {
                array2 = new SingleDifferenceCharArrayWrapper(array2, 0, overlap[1]);
            }
        } else if (overlap.length == 1) {
            if (len2 > 0) {
                if (array2.getCharAt(0) != overlap[0]) {
                    array2 = new SingleDifferenceCharArrayWrapper(array2, 0, overlap[0]);
                }
                if (len1 > 0) {
                    // The merged value now lives in the downstream first char, so the upstream
                    // last char is dropped to avoid counting it twice.
                    array1 = new SubCharArrayWrapper(array1, 0, len1 - 1);
                }
            } else {
                if (array1.getCharAt(len1 - 1) != overlap[0]) {
                    array1 = new SingleDifferenceCharArrayWrapper(array1, len1 - 1, overlap[0]);
                }
            }
        }
        // Only the downstream part is normalised; the upstream part is kept as joined.
        array2 = fixData(array2);
        return new CompoundCharArrayWrapper(array1, array2);
    }

    /**
     * Ensures that the the argument chararray is fixed with respect to the
     * packing rules.
     */
    private static CharArrayWrapper fixData(CharArrayWrapper array) {
        // First pass: find the first index i, at most the last, whose high field is non-zero. The
        // low count of char 0 is folded into char i. If the sum fits, char 0 is dropped. Otherwise
        // char 0 becomes 255 and char i keeps the remainder.
        int len2 = array.getLength();
        int i = 0;
        for (; i < len2 - 1; i++) {
            if ((array.getCharAt(i) & HIGH_MASK) != 0) {
                break;
            }
        }
        if (i > 0) {
            char first = (char) (array.getCharAt(0) & LOW_MASK);
            char second = (char) (array.getCharAt(i) & LOW_MASK);
            if (first + second > FIELD_MAX) {
                // A char 0 that is already full has nothing to move, so the array is left as is.
                if (first < FIELD_MAX) {
                    second += first;
                    second -= FIELD_MAX;
                    second += (array.getCharAt(i) & HIGH_MASK);
                    array = new SingleDifferenceCharArrayWrapper(array, i, second);
                    array = new SingleDifferenceCharArrayWrapper(array, 0, FIELD_MAX);
                }
            } else {
                second += first;
                second += (array.getCharAt(i) & HIGH_MASK);
                array = new SingleDifferenceCharArrayWrapper(array, i, second);
                array = new SubCharArrayWrapper(array, 1, len2);
            }
        }
        // The first pass may have dropped char 0, so the length is read again.
        len2 = array.getLength();
        // Second pass: chars 1..i have an empty low field, so the high count of char 0 is folded
        // into char i the same way. If the sum fits, char 0's low count moves into char 1 and char
        // 0 is dropped.
        for (i = 0; i < len2 - 1; i++) {
            if ((array.getCharAt(i + 1) & LOW_MASK) != 0) {
                break;
            }
        }
        if (i > 0) {
            char first = (char) (array.getCharAt(0) >> 8);
            char second = (char) (array.getCharAt(i) >> 8);
            if (first + second > FIELD_MAX) {
                if (first < FIELD_MAX) {
                    second += first;
                    second -= FIELD_MAX;
                    second = (char) (second << 8);
                    array = new SingleDifferenceCharArrayWrapper(array, i, second);
                    first = HIGH_MASK;
                    first += array.getCharAt(0) & LOW_MASK;
                    array = new SingleDifferenceCharArrayWrapper(array, 0, first);
                }
            } else {
                second = (char) (second + first);
                second = (char) (second << 8);
                array = new SingleDifferenceCharArrayWrapper(array, i, second);
                first = (char) ((array.getCharAt(0) & LOW_MASK) + (array.getCharAt(1) & HIGH_MASK));
                array = new SingleDifferenceCharArrayWrapper(array, 1, first);
                array = new SubCharArrayWrapper(array, 1, len2);
            }
        }
        return array;
    }
}

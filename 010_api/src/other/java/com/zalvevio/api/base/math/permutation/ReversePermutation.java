/*
 * Describes reversing a whole sequence of fixed length, where position i moves to length - 1 - i
 * and nothing is inserted or removed. The getPermuted overloads reverse a copy and leave the input
 * unchanged, while the permute overloads reverse the operand in place after checkOperandLength
 * confirms its size. One int[] overload reverses only a window of length elements starting at an
 * offset, so longer arrays are allowed there. Reversal undoes itself, so the inverse is the same
 * instance, and serialization stores only the length in a value object.
 */
package com.zalvevio.api.base.math.permutation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.ReversePermutationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ReversePermutation implements Permutation, Replaceable {

    /**
     * Length of array reversed.
     */
    private int length;

    /**
     * Constant empty ints array for returning in getInsertedIds and getRemovedIds.
     */
    private static final int [] EMPTY = new int[0];

    /**
     * Constructor for ReversePermutation.
     * @param length int
     */
    ReversePermutation(final int length) {
        this.length = length;
    }

    public boolean isIdentity() {
        return false;
    }

    public boolean isRearrangement() {
        // The result is a reordering of the same elements, with zero inserts and zero removals, so
        // this reports true.
        return true;
    }

    public int getInsertCount() {
        return 0;
    }

    public int[] getInsertedIds() {
        return EMPTY;
    }

    public Permutation getInverse() {
        // Reversing twice restores the original order, so no new object is needed.
        return this;
    }

    public int getNewId(final int oldId) {
        // For length 5, 0 maps to 4, 4 maps to 0, and the middle index 2 maps to itself.
        return (length - oldId) - 1;
    }

    public int getNewLength() {
        return length;
    }

    public int getOldLength() {
        return length;
    }

    public <T> List<T> getPermuted(final List<T> toPermute) {
        // The copy is reversed, so the caller's list keeps its order.
        List<T> permuted = new ArrayList<T>(toPermute);
        Collections.reverse(permuted);

        return permuted;
    }

    public <T> T[] getPermuted(final T[] toPermute) {
        checkOperandLength(toPermute.length);

        // clone keeps the runtime component type of the array; the loop runs length / 2 times, so
        // for length 5 it swaps (0,4) and (1,3) and leaves index 2 in place.
        final T[] permuted = toPermute.clone();
        for (int i = 0; i < (permuted.length / 2); i++) {
            // Swap elements in the two ends of the array
            final T temp = permuted[i];
            permuted[i] = permuted[(permuted.length - i) - 1];
            permuted[(permuted.length - i) - 1] = temp;
        }

        return permuted;
    }

    public boolean[] getPermuted(final boolean[] toPermute) {
        checkOperandLength(toPermute.length);
        final boolean[] permuted = toPermute.clone();
        for (int i = 0; i < (permuted.length / 2); i++) {
            // Swap elements in the two ends of the array
            final boolean temp = permuted[i];
            permuted[i] = permuted[(permuted.length - i) - 1];
            permuted[(permuted.length - i) - 1] = temp;
        }

        return permuted;
    }

    public int[] getPermuted(final int[] toPermute) {
        checkOperandLength(toPermute.length);
        final int[] permuted = toPermute.clone();
        for (int i = 0; i < (permuted.length / 2); i++) {
            // Swap elements in the two ends of the array
            final int temp = permuted[i];
            permuted[i] = permuted[(permuted.length - i) - 1];
            permuted[(permuted.length - i) - 1] = temp;
        }

        return permuted;
    }

    public int getRemoveCount() {
        return 0;
    }

    public int[] getRemovedIds() {
        return EMPTY;
    }

    public void permute(final List<?> list) {
        checkOperandLength(list.size());
        // Collections.reverse changes the given list itself, so the list must support element
        // replacement.
        Collections.reverse(list);
    }

    public void permute(final Object[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    public void permute(final double[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    public void permute(final float[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    public void permute(final long[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    public void permute(final int[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    public void permute(final int[] toPermute, final int offset) {
        // The window needs length elements starting at offset; for length 4 and offset 3 the array
        // must have at least 7 elements, and then positions 3 and 6, then 4 and 5, are swapped.
        if (toPermute.length < length + offset) {
            throw new IllegalArgumentException(messages[2] + toPermute.length + messages[3] + offset);
        }
        for (int i = 0; i < (length / 2); i++) {
            final int temp = toPermute[offset + i];
            toPermute[offset + i] = toPermute[offset + (length - i) - 1];
            toPermute[offset + (length - i) - 1] = temp;
        }
    }

    public void permute(final char[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    public void permute(final short[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    public void permute(final byte[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    public void permute(final boolean[] toPermute) {
        checkOperandLength(toPermute.length);
        ArrayTools.reverse(toPermute);
    }

    private void checkOperandLength(final int length) {
        // The parameter hides the field, so this.length is the expected size and length is the
        // operand's size, and both numbers are placed in the message.
        if (this.length != length) {
            throw new IllegalArgumentException(messages[1] + length + messages[0] + this.length);
        }
    }

    ////////////////////////////////
    ////// Customized state restoration

    ReversePermutation() {};

    @Override
    public void restoreState(final Object stream) throws ObjectStreamException {
        // The argument must be a ReversePermutationValue, and only the length is restored, since
        // it is the sole state.
        final ReversePermutationValue value = (ReversePermutationValue) stream;

        length = value.length;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ReversePermutationValue value = new ReversePermutationValue();
        value.length = length;
        return value;
    }
    
    /**
     * Indexes 0 and 1 build the message for a size mismatch, and indexes 2 and 3 build the one for
     * an array too short for the offset window.
     */
    private static final String[] messages;

   static {
      messages = new String[]{decode(""), decode(""), decode(""), decode("")};
   }

    // Messages are stored XOR-obfuscated
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with a key chosen by its position modulo 5, in the same way as
        // RemovePermutation but with its own cycle of keys.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

/*
 * Describes removing the single element at removedIndex from a sequence of the stored old length:
 * positions are remapped, and shortened copies of lists and arrays are produced. Each list or
 * copying operation first calls checkPermute, so the operand's size must equal the old length
 * before anything is copied or removed. Arrays cannot shrink, so every in-place array overload
 * throws an IllegalStateException. For serialization, writeReplace stores both fields in a
 * separate value object, and restoreState fills an instance made by the no-argument constructor.
 */
package com.zalvevio.api.base.math.permutation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.RemovePermutationValue;

import java.io.ObjectStreamException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

final class RemovePermutation implements Permutation, Replaceable {

    private int removedIndex;
    private int length;

    RemovePermutation(final int removedIndex, final int length) {
        this.removedIndex = removedIndex;
        this.length = length;
    }

    @Override
    public boolean isIdentity() {
        return false;
    }

    @Override
    public boolean isRearrangement() {
        return false;
    }

    @Override
    public int getOldLength() {
        return length;
    }

    @Override
    public int getNewLength() {
        return length - 1;
    }

    @Override
    public int getRemoveCount() {
        return 1;
    }

    @Override
    public int getInsertCount() {
        return 0;
    }

    @Override
    public int[] getRemovedIds() {
        return new int[]{removedIndex};
    }

    @Override
    public int[] getInsertedIds() {
        return new int[]{};
    }

    /**
     * Positions before the removed one keep their index, later ones move down by one, and the
     * removed position maps to -1; for example, with removedIndex 2, index 1 stays 1, index 3
     * becomes 2 and index 2 gives -1.
     */
    @Override
    public int getNewId(final int index) {
        if (index < removedIndex) {
            return index;
        }
        if (index > removedIndex) {
            return index - 1;
        }
        return -1;
    }

    @Override
    public void permute(final List<?> list) {
        checkPermute(list.size());
        // The argument is an int, so the index overload of List.remove is chosen even for lists of
        // Integer; the list must support removal.
        list.remove(removedIndex);
    }

    protected void checkPermute(int size) {
        // Only an exact match with the old length passes, so a removal built for one size cannot
        // be applied to another.
        if (size != length) {
            throw new IllegalArgumentException(messages[0]);
        }
    }

    @Override
    public <T> List<T> getPermuted(final List<T> list) {
        checkPermute(list.size());
        // Capacity is the new length, because exactly one element is dropped.
        ArrayList<T> result = new ArrayList<T>(list.size() - 1);
        result.addAll(list.subList(0, removedIndex));
        // Together the two sublists cover every element except the one at removedIndex, in their
        // original order.
        result.addAll(list.subList(removedIndex + 1, list.size()));
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getPermuted(T[] array) {
        checkPermute(array.length);
        // The result array gets the runtime component type of the input, so the unchecked cast
        // holds; a String[] input yields a String[] result.
        Class componentType = array.getClass().getComponentType();
        T[] result = (T[]) Array.newInstance(componentType, getNewLength());
        System.arraycopy(array, 0, result, 0, removedIndex);
        // The tail holds length - removedIndex - 1 elements and shifts left by one; for length 5
        // and removedIndex 1, three elements are copied from source index 2 to result index 1.
        System.arraycopy(array, removedIndex + 1, result, removedIndex, length - removedIndex - 1);
        return result;
    }

    public boolean[] getPermuted(final boolean[] array) {
        checkPermute(array.length);
        boolean[] result = new boolean[getNewLength()];
        System.arraycopy(array, 0, result, 0, removedIndex);
        System.arraycopy(array, removedIndex + 1, result, removedIndex, length - removedIndex - 1);
        return result;
    }

    public int[] getPermuted(int[] array) {
        checkPermute(array.length);
        int[] result = new int[getNewLength()];
        System.arraycopy(array, 0, result, 0, removedIndex);
        System.arraycopy(array, removedIndex + 1, result, removedIndex, length - removedIndex - 1);
        return result;
    }

    @Override
    public Permutation getInverse() {
        // Inserting at the same index into a sequence of the new length (length - 1) restores the
        // old length and positions.
        return new InsertPermutation(removedIndex, length - 1);
    }

    // In-place permutation of arrays is not supported, so these calls fail
    public void permute(Object[] array) { throwIllegalStateException(); }
    public void permute(double[] array) { throwIllegalStateException(); }
    public void permute(float[] array) { throwIllegalStateException(); }
    public void permute(long[] array) { throwIllegalStateException(); }
    public void permute(int[] array) { throwIllegalStateException(); }
    public void permute(int[] array, int fromIndex) { throwIllegalStateException(); }
    public void permute(char[] array) { throwIllegalStateException(); }
    public void permute(final short[] array) { throwIllegalStateException(); }
    public void permute(final byte[] array) { throwIllegalStateException(); }
    public void permute(final boolean[] array) { throwIllegalStateException(); }

    private void throwIllegalStateException() {
        throw new IllegalStateException(messages[1]);
    }

    ////////////////////////////////
    ////// Customized state restoration

    RemovePermutation() {};

    @Override
    public void restoreState(final Object stream) throws ObjectStreamException {
        // The argument must be a RemovePermutationValue; any other type fails with a
        // ClassCastException before either field changes.
        RemovePermutationValue value = (RemovePermutationValue) stream;
        removedIndex = value.removedIndex;
        length = value.length;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        RemovePermutationValue value = new RemovePermutationValue();
        value.removedIndex = removedIndex;
        value.length = length;
        return value;
    }

    /**
     * Index 0 is the message for a size mismatch and index 1 for the rejected in-place array
     * calls.
     */
    private static final String[] messages;

    static {
        messages = new String[]{decode(""), decode("")};
    }

    // Messages are stored XOR-obfuscated
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with a key picked by its position modulo 5, so the keys repeat
        // every five characters and running the routine twice gives back the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 87;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The decoded text is interned, so equal messages share one String instance.
        return new String(chars).intern();
    }
}

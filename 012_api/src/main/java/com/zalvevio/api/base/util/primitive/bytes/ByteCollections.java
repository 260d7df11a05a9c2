package com.zalvevio.api.base.util.primitive.bytes;

import java.util.Collection;

/**
 * Static methods and constants for working with primitive byte collections.
 */
public final class ByteCollections {

    /**
     * Static members only, so no instances are created.
     */
    private ByteCollections() {}

    /**
     * An immutable collection with no elements.
     */
    public static final ByteSet EMPTY_SET = ImmutableByteSet.EMPTY;

    /**
     * An immutable list with no elements.
     */
    public static final ByteList EMPTY_LIST = ImmutableByteList.EMPTY;

    /**
     * Creates a new mutable set containing no elements.
     * @return a mutable set containing no elements
     */
    public static ByteSet mutableSetOf() {
        // A fresh instance on every call, unlike the shared immutable empty constants.
        return new MutableByteSet();
    }

    /**
     * Creates a new mutable set containing the specified <code>byte</code> value.
     * @return a mutable set containing the specified <code>byte</code> value
     */
    public static ByteSet mutableSetOf(byte value) {
        // A single byte argument resolves to this overload, not the varargs one.
        return new MutableByteSet(value);
    }

    /**
     * Creates a new mutable set containing the specified <code>byte</code> values.
     * @return a mutable set containing the specified <code>byte</code> values
     */
    public static ByteSet mutableSetOf(byte... values) {
        return new MutableByteSet(values);
    }

    /**
     * Creates a new mutable set containing the elements from the specified collection.
     * @return a mutable set containing the elements from the specified collection
     */
    public static ByteSet mutableSetOf(ByteCollection c) {
        return new MutableByteSet(c);
    }

    /**
     * Creates a new mutable set containing the elements from the specified collection.
     * @return a mutable set containing the elements from the specified collection
     */
    public static ByteSet mutableSetOf(Collection<Byte> c) {
        return new MutableByteSet(c);
    }

    /**
     * Returns an immutable collection containing no elements.
     * @return an immutable collection containing no elements
     */
    public static ByteSet immutableSetOf() {
        // Always the same shared instance.
        return EMPTY_SET;
    }

    /**
     * Returns an immutable collection containing the specified <code>byte</code> value.
     * @param value the value to include
     */
    public static ByteSet immutableSetOf(byte value) {
        // A new instance on every call. Single values are not cached.
        return new ImmutableByteSet(value);
    }

    /**
     * Returns an immutable collection containing the specified <code>byte</code> values.
     * @return an immutable set containing the specified <code>byte</code> values
     */
    public static ByteSet immutableSetOf(byte... values) {
        // Empty input returns the shared empty set instead of allocating.
        if (values.length == 0)
            return EMPTY_SET;
        return new ImmutableByteSet(values);
    }

    /**
     * Returns an immutable set containing the elements from the specified collection.
     * @return an immutable set containing the elements from the specified collection
     */
    public static ByteSet immutableSetOf(ByteCollection c) {
        // Empty input returns the shared empty set instead of allocating.
        if (c.isEmpty())
            return EMPTY_SET;
        return new ImmutableByteSet(c);
    }

    /**
     * Returns an immutable set containing the elements from the specified collection.
     * @return an immutable set containing the elements from the specified collection
     */
    public static ByteSet immutableSetOf(Collection<Byte> c) {
        if (c.isEmpty())
            return EMPTY_SET;
        return new ImmutableByteSet(c);
    }

    /**
     * Creates a new mutable list containing no elements.
     * @return a mutable list containing no elements
     */
    public static ByteList mutableListOf() {
        // A fresh list on every call, which callers may modify independently.
        return new MutableByteList();
    }

    /**
     * Creates a new mutable list containing the specified <code>byte</code> value.
     * @return a mutable list containing the specified <code>byte</code> value
     */
    public static ByteList mutableListOf(byte value) {
        return new MutableByteList(value);
    }

    /**
     * Creates a new mutable list containing the specified <code>byte</code> values.
     * @return a mutable list containing the specified <code>byte</code> values
     */
    public static ByteList mutableListOf(byte... values) {
        // A call with no arguments resolves to mutableListOf(), not this overload.
        return new MutableByteList(values);
    }

    /**
     * Creates a new mutable list containing the elements from the specified collection.
     * @return a mutable list containing the elements from the specified collection
     */
    public static ByteList mutableListOf(Collection<Byte> c) {
        return new MutableByteList(c);
    }

    /**
     * Creates a new mutable list containing the elements from the specified collection.
     * @return a mutable list containing the elements from the specified collection
     */
    public static ByteList mutableListOf(ByteCollection c) {
        return new MutableByteList(c);
    }

    /**
     * Returns an immutable list containing no elements.
     * @return an immutable list containing no elements.
     */
    public static ByteList immutableListOf() {
        return EMPTY_LIST;
    }

    /**
     * Returns an immutable list containing a single element with the given value.
     * @param value the value to include.
     * @return an immutable list of length 1.
     */
    public static ByteList immutableListOf(byte value) {
        // A new one-element list on every call.
        return new ImmutableByteList(value);
    }

    /**
     * Returns an immutable list containing the given <code>byte</code> values in the specified order.
     *
     * @param values the values to include.
     * @return an immutable list of the given values.
     */
    public static ByteList immutableListOf(byte... values) {
        // Empty input returns the shared empty list instead of allocating.
        if (values.length == 0)
            return EMPTY_LIST;
        // Copied, so later writes to values do not affect the list.
        return new ImmutableByteList(values, true);
    }

    /**
     * Wraps the values of the specified array in an immutable byte list.
     * @param values array with the values to wrap
     * @return an immutable {@link ByteList} wrapping the specified byte array.
     */
    public static ByteList immutableListWrapping(byte[] values) {
        // Not copied. Later writes to values show in the returned list, and its array() hands back
        // this same array.
        return new ImmutableByteList(values, false);
    }

    /**
     * Returns an immutable list containing the given <code>byte</code> values in the specified order.
     * @param c the collection containing the values to include.
     * @return an immutable list of the given values.
     */
    public static ByteList immutableListOf(Collection<Byte> c) {
        // Empty input returns the shared empty list instead of allocating.
        if (c.isEmpty())
            return EMPTY_LIST;
        return new ImmutableByteList(c);
    }

    /**
     * Returns an immutable list containing the given <code>byte</code> values in the specified order.
     * @param c the collection containing the values to include.
     * @return an immutable list of the given values.
     */
    public static ByteList immutableListOf(ByteCollection c) {
        // Empty input returns the shared empty list instead of allocating.
        if (c.isEmpty())
            return EMPTY_LIST;
        return new ImmutableByteList(c);
    }

}

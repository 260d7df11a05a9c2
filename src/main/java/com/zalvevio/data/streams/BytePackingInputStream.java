/*
 * Decodes, in writing order, the values that BytePackingOutputStream encodes: non-negative ints in
 * 7-bit groups, fixed-width big-endian ints, longs and doubles, strings and arrays prefixed by
 * length plus one (0 meaning null), and objects led by a PackingTags tag. While reading it builds
 * two tables, shared strings and shared objects, each growing in the order the writer first met
 * its entries, so later indexes refer back to earlier values. Values must therefore be read by one
 * stream instance in exactly the order they were written. Reading objects recurses through
 * unpackObject, each BytePackable's unpack method and the resolver for replaced values.
 */
package com.zalvevio.data.streams;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.data.ResolverFactory;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what {@link BytePackingOutputStream} writes, in the same order. Classes named in the
 * stream are loaded through the class loader given to the constructor (by default the one that
 * loaded this class). Reading past the end throws {@link EOFException}.
 */
public class BytePackingInputStream extends InputStream {

    private final InputStream in;
    private final ClassLoader classLoader;

    /**
     * Both lists only grow; position i holds the i-th new shared value met in the stream, which is
     * the index the writer assigned from the size of its map.
     */
    private final List<String> sharedStrings = new ArrayList<>();
    private final List<Object> sharedObjects = new ArrayList<>();

    public BytePackingInputStream(InputStream in) {
        this(in, BytePackingInputStream.class.getClassLoader());
    }

    public BytePackingInputStream(InputStream in, ClassLoader classLoader) {
        this.in = in;
        // A null loader falls back to the one that loaded this class, so classes are never looked
        // up with a null loader.
        this.classLoader = classLoader != null ? classLoader : BytePackingInputStream.class.getClassLoader();
    }

    @Override
    public int read() throws IOException {
        // Raw reads pass straight through, so a caller may mix plain bytes with packed values as
        // long as the writer did the same.
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    /**
     * Unlike read(), end of stream becomes EOFException, so a truncated stream makes every unpack
     * method fail instead of returning -1 as data.
     */
    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private void readFully(byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            // One read may return fewer bytes than asked, hence the loop until the array is full.
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    /**
     * Groups of 7 bits, lowest group first; a set high bit means another byte follows. Example:
     * bytes 0xAC 0x02 give 0x2C | (2 << 7) = 300.
     */
    public int unpackNonNegativeInt() throws IOException {
        int value = 0;
        int shift = 0;
        while (true) {
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            shift += 7;
            // At most five bytes (shifts 0 to 28) make an int; a continuation bit on the fifth
            // byte throws.
            if (shift > 28) {
                throw new IOException("Malformed packed int");
            }
        }
    }

    public int unpackInt() throws IOException {
        // Operands are evaluated left to right, so the four bytes are consumed most significant
        // first.
        return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
    }

    public long unpackLong() throws IOException {
        long high = unpackInt();
        // The low half is masked so its sign bit does not spread into the high half; a low int of
        // -1 becomes 0xFFFFFFFF, not -1L.
        long low = unpackInt() & 0xFFFFFFFFL;
        return (high << 32) | low;
    }

    public double unpackDouble() throws IOException {
        return Double.longBitsToDouble(unpackLong());
    }

    public byte unpackByte() throws IOException {
        return (byte) readByte();
    }

    public boolean unpackBoolean() throws IOException {
        return readByte() != 0;
    }

    /**
     * The count is length plus one, so 0 is null and 1 is the empty string; each char is a packed
     * non-negative int, so chars below 128 take one byte.
     */
    public String unpackUnsharedString() throws IOException {
        int n = unpackNonNegativeInt();
        if (n == 0) {
            return null;
        }
        int length = n - 1;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) unpackNonNegativeInt();
        }
        return new String(chars);
    }

    /**
     * Marker 0 is null, 1 means the string follows in full and is appended to the table, and n of
     * 2 or more refers to entry n - 2. Example: "abc" first comes as 1 plus the string, and each
     * later time as 2, meaning index 0.
     */
    public String unpackSharedString() throws IOException {
        int n = unpackNonNegativeInt();
        if (n == 0) {
            return null;
        }
        if (n == 1) {
            String value = unpackUnsharedString();
            sharedStrings.add(value);
            return value;
        }
        int index = n - 2;
        if (index >= sharedStrings.size()) {
            throw new IOException("Unknown shared string " + index);
        }
        return sharedStrings.get(index);
    }

    public int[] unpackIntArray() throws IOException {
        int n = unpackNonNegativeInt();
        if (n == 0) {
            return null;
        }
        int[] values = new int[n - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = unpackInt();
        }
        return values;
    }

    public byte[] unpackByteArray() throws IOException {
        int n = unpackNonNegativeInt();
        if (n == 0) {
            return null;
        }
        byte[] values = new byte[n - 1];
        readFully(values);
        return values;
    }

    public boolean[] unpackBooleanArray() throws IOException {
        // Bits are packed eight per byte, first element in the lowest bit, and a new byte is read
        // at every eighth element. Example: 10 values take two bytes; the second holds elements 8
        // and 9 in bits 0 and 1.
        int n = unpackNonNegativeInt();
        if (n == 0) {
            return null;
        }
        boolean[] values = new boolean[n - 1];
        int bits = 0;
        for (int i = 0; i < values.length; i++) {
            if ((i & 7) == 0) {
                bits = readByte();
            }
            values[i] = (bits & (1 << (i & 7))) != 0;
        }
        return values;
    }

    /**
     * Reads a constant written by {@link BytePackingOutputStream#packEnum}.
     * @return the constant, or null.
     */
    public <E extends Enum<E>> E unpackEnum(Class<E> enumClass) throws IOException {
        // The stream holds the ordinal plus one, so the constants must be declared in the same
        // order when reading as when writing.
        int n = unpackNonNegativeInt();
        if (n == 0) {
            return null;
        }
        E[] constants = enumClass.getEnumConstants();
        if (n - 1 >= constants.length) {
            throw new IOException("No constant " + (n - 1) + " in " + enumClass.getName());
        }
        return constants[n - 1];
    }

    /**
     * Reads an object written by {@link BytePackingOutputStream#packObject}.
     */
    public Object unpackObject() throws IOException, ClassNotFoundException {
        int tag = unpackNonNegativeInt();
        switch (tag) {
            case PackingTags.NULL:
                return null;
            case PackingTags.SHARED_REFERENCE: {
                int index = unpackNonNegativeInt();
                if (index >= sharedObjects.size()) {
                    throw new IOException("Unknown shared object " + index);
                }
                return sharedObjects.get(index);
            }
            case PackingTags.SHARED_NEW: {
                // The slot is reserved before the nested read so this object keeps the index the
                // writer gave it before writing its contents; shared objects nested inside take
                // the following indexes, and the slot holds null until the contents are read.
                int index = sharedObjects.size();
                sharedObjects.add(null);
                Object value = unpackObject();
                sharedObjects.set(index, value);
                return value;
            }
            case PackingTags.PACKABLE:
                return unpackPackable();
            case PackingTags.REPLACED_PACKABLE: {
                Object value = unpackPackable();
                // Value objects are handed to the resolver, which supplies the object returned in
                // their place; other packables are returned as read.
                if (value instanceof AbstractValue) {
                    return ResolverFactory.getResolver().getReplacementFor((AbstractValue) value);
                }
                return value;
            }
            case PackingTags.STRING:
                return unpackUnsharedString();
            case PackingTags.ENUM:
                return unpackNamedEnum();
            case PackingTags.SERIALIZED:
                return deserialize(unpackByteArray());
            default:
                throw new IOException("Unknown object tag " + tag);
        }
    }

    private Object unpackPackable() throws IOException, ClassNotFoundException {
        // The class is loaded through the chosen loader without initializing it; its name is a
        // shared string, so repeated types cost only an index.
        Class<?> c = Class.forName(unpackSharedString(), false, classLoader);
        BytePackable value;
        try {
            // Needs a no-argument constructor; any reflective failure is rethrown as IOException
            // with the cause kept.
            value = (BytePackable) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + c.getName(), e);
        }
        value.unpack(this);
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object unpackNamedEnum() throws IOException, ClassNotFoundException {
        // Constants written this way are matched by name, not by ordinal as in unpackEnum.
        Class c = Class.forName(unpackSharedString(), false, classLoader);
        String name = unpackUnsharedString();
        return Enum.valueOf(c, name);
    }

    private Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        // The serialized bytes are read by a separate ObjectInputStream whose class lookup tries
        // this stream's loader first and falls back to the default resolution.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, classLoader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return ois.readObject();
        }
    }

    /**
     * Reads an array written by {@link BytePackingOutputStream#packObjectArray}.
     */
    public Object[] unpackObjectArray() throws IOException, ClassNotFoundException {
        // Elements are read one by one with unpackObject, each starting with its own tag.
        int n = unpackNonNegativeInt();
        if (n == 0) {
            return null;
        }
        Object[] values = new Object[n - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = unpackObject();
        }
        return values;
    }
}

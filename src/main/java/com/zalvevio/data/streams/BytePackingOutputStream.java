package com.zalvevio.data.streams;

import com.zalvevio.data.Replaceable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes numbers, strings, arrays and objects in a compact form that {@link BytePackingInputStream}
 * reads back in the same order. Non-negative ints are written in 7-bit groups; other ints, longs
 * and doubles in fixed width. Shared strings and shared objects are written once and then referred
 * to by index; the tables of written shared values are kept across {@link #reopen}, so a file that
 * is appended to in several sessions is read back by one input stream.
 */
public class BytePackingOutputStream extends OutputStream {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private OutputStream out;
    private byte[] buffer;
    private int count;

    private final Map<String, Integer> sharedStrings = new HashMap<>();
    private final Map<Object, Integer> sharedObjects = new IdentityHashMap<>();

    public BytePackingOutputStream(OutputStream out) {
        this(out, DEFAULT_BUFFER_SIZE);
    }

    public BytePackingOutputStream(OutputStream out, int bufferSize) {
        this(out, new byte[bufferSize]);
    }

    /**
     * @param buffer the array used as write buffer; it must not be used elsewhere until this
     *               stream is closed.
     */
    public BytePackingOutputStream(OutputStream out, byte[] buffer) {
        this.out = out;
        this.buffer = buffer;
    }

    /**
     * Starts writing to another stream after this one was closed, keeping the shared tables.
     */
    public void reopen(OutputStream out, int bufferSize) throws IOException {
        reopen(out, new byte[bufferSize]);
    }

    /**
     * Starts writing to another stream after this one was closed, keeping the shared tables.
     */
    public void reopen(OutputStream out, byte[] buffer) throws IOException {
        if (this.out != null) {
            flushBuffer();
        }
        this.out = out;
        this.buffer = buffer;
        this.count = 0;
    }

    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (count == buffer.length) {
            flushBuffer();
        }
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len >= buffer.length) {
            flushBuffer();
            out.write(b, off, len);
            return;
        }
        if (len > buffer.length - count) {
            flushBuffer();
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (out == null) {
            return;
        }
        try {
            flushBuffer();
        } finally {
            out.close();
            out = null;
        }
    }

    public void packNonNegativeInt(int value) throws IOException {
        if (value < 0) {
            throw new IllegalArgumentException("Negative value: " + value);
        }
        while ((value & ~0x7F) != 0) {
            write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        write(value);
    }

    public void packInt(int value) throws IOException {
        write(value >>> 24);
        write(value >>> 16);
        write(value >>> 8);
        write(value);
    }

    public void packLong(long value) throws IOException {
        packInt((int) (value >>> 32));
        packInt((int) value);
    }

    public void packDouble(double value) throws IOException {
        packLong(Double.doubleToLongBits(value));
    }

    public void packByte(byte value) throws IOException {
        write(value);
    }

    public void packBoolean(boolean value) throws IOException {
        write(value ? 1 : 0);
    }

    /**
     * Writes the string in full. null is allowed.
     */
    public void packUnsharedString(String value) throws IOException {
        if (value == null) {
            packNonNegativeInt(0);
            return;
        }
        int length = value.length();
        packNonNegativeInt(length + 1);
        for (int i = 0; i < length; i++) {
            packNonNegativeInt(value.charAt(i));
        }
    }

    /**
     * Writes the string the first time it is seen on this stream and its index afterwards. null is
     * allowed.
     */
    public void packSharedString(String value) throws IOException {
        if (value == null) {
            packNonNegativeInt(0);
            return;
        }
        Integer index = sharedStrings.get(value);
        if (index != null) {
            packNonNegativeInt(index + 2);
            return;
        }
        sharedStrings.put(value, sharedStrings.size());
        packNonNegativeInt(1);
        packUnsharedString(value);
    }

    public void packIntArray(int[] values) throws IOException {
        if (values == null) {
            packNonNegativeInt(0);
            return;
        }
        packNonNegativeInt(values.length + 1);
        for (int value : values) {
            packInt(value);
        }
    }

    public void packByteArray(byte[] values) throws IOException {
        if (values == null) {
            packNonNegativeInt(0);
            return;
        }
        packNonNegativeInt(values.length + 1);
        write(values, 0, values.length);
    }

    public void packBooleanArray(boolean[] values) throws IOException {
        if (values == null) {
            packNonNegativeInt(0);
            return;
        }
        packNonNegativeInt(values.length + 1);
        int bits = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i]) {
                bits |= 1 << (i & 7);
            }
            if ((i & 7) == 7) {
                write(bits);
                bits = 0;
            }
        }
        if ((values.length & 7) != 0) {
            write(bits);
        }
    }

    /**
     * Writes the constant's ordinal. null is allowed.
     */
    public void packEnum(Enum<?> value) throws IOException {
        packNonNegativeInt(value == null ? 0 : value.ordinal() + 1);
    }

    /**
     * Writes an object of any kind: a BytePackable through its pack method, a Replaceable whose
     * value object is BytePackable through the value object, strings and enum constants directly,
     * and anything else by Java serialization.
     * @param shared when true, an object already written as shared on this stream is written as a
     *               reference to it, and the object read back is the same instance.
     */
    public void packObject(Object value, boolean shared) throws IOException {
        if (value == null) {
            packNonNegativeInt(PackingTags.NULL);
            return;
        }
        if (shared) {
            Integer index = sharedObjects.get(value);
            if (index != null) {
                packNonNegativeInt(PackingTags.SHARED_REFERENCE);
                packNonNegativeInt(index);
                return;
            }
            sharedObjects.put(value, sharedObjects.size());
            packNonNegativeInt(PackingTags.SHARED_NEW);
        }
        if (value instanceof BytePackable) {
            packNonNegativeInt(PackingTags.PACKABLE);
            packSharedString(value.getClass().getName());
            ((BytePackable) value).pack(this);
        } else if (value instanceof String) {
            packNonNegativeInt(PackingTags.STRING);
            packUnsharedString((String) value);
        } else if (value instanceof Enum) {
            Enum<?> e = (Enum<?>) value;
            packNonNegativeInt(PackingTags.ENUM);
            packSharedString(e.getDeclaringClass().getName());
            packUnsharedString(e.name());
        } else {
            Object replacement = value instanceof Replaceable ? ((Replaceable) value).writeReplace() : null;
            if (replacement instanceof BytePackable) {
                packNonNegativeInt(PackingTags.REPLACED_PACKABLE);
                packSharedString(replacement.getClass().getName());
                ((BytePackable) replacement).pack(this);
            } else {
                packNonNegativeInt(PackingTags.SERIALIZED);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
                    oos.writeObject(value);
                }
                packByteArray(bytes.toByteArray());
            }
        }
    }

    /**
     * Writes the array's length and each element with packObject, unshared. null is allowed.
     */
    public void packObjectArray(Object[] values) throws IOException {
        if (values == null) {
            packNonNegativeInt(0);
            return;
        }
        packNonNegativeInt(values.length + 1);
        for (Object value : values) {
            packObject(value, false);
        }
    }
}

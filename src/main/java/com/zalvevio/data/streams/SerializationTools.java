package com.zalvevio.data.streams;

import java.io.IOException;

/**
 * Helpers for writing groups of objects to the byte packing streams.
 */
public final class SerializationTools {

    private SerializationTools() {
    }

    /**
     * Writes the array's length (or null) and each element with
     * {@link BytePackingOutputStream#packObject}.
     */
    public static void packObjects(BytePackingOutputStream stream, Object[] objects, boolean shared) throws IOException {
        if (objects == null) {
            stream.packNonNegativeInt(0);
            return;
        }
        stream.packNonNegativeInt(objects.length + 1);
        for (Object object : objects) {
            stream.packObject(object, shared);
        }
    }

    /**
     * Reads an array written by {@link #packObjects}.
     */
    public static Object[] unpackObjects(BytePackingInputStream stream) throws IOException, ClassNotFoundException {
        int n = stream.unpackNonNegativeInt();
        if (n == 0) {
            return null;
        }
        Object[] objects = new Object[n - 1];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = stream.unpackObject();
        }
        return objects;
    }
}

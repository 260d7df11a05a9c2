package com.zalvevio.data.streams;

import java.io.IOException;

/**
 * An object that writes itself to a {@link BytePackingOutputStream} and reads itself back from a
 * {@link BytePackingInputStream}. It needs a public no-argument constructor, which
 * {@link BytePackingInputStream#unpackObject()} calls before {@link #unpack}.
 */
public interface BytePackable {

    void pack(BytePackingOutputStream stream) throws IOException;

    void unpack(BytePackingInputStream stream) throws IOException, ClassNotFoundException;
}

package com.zalvevio.data.streams;

/**
 * The tags that start each object written by {@link BytePackingOutputStream#packObject} and read
 * by {@link BytePackingInputStream#unpackObject()}.
 */
final class PackingTags {

    /** null */
    static final int NULL = 0;
    /** an object written earlier as shared; its index follows */
    static final int SHARED_REFERENCE = 1;
    /** a shared object written for the first time; the object follows with its own tag */
    static final int SHARED_NEW = 2;
    /** a BytePackable: its class name, then what its pack method writes */
    static final int PACKABLE = 3;
    /** a Replaceable whose value object is BytePackable: the value's class name and contents */
    static final int REPLACED_PACKABLE = 4;
    /** a String */
    static final int STRING = 5;
    /** an enum constant: its class name and constant name */
    static final int ENUM = 6;
    /** any other object, written by Java serialization: the byte count, then the bytes */
    static final int SERIALIZED = 7;

    private PackingTags() {
    }
}

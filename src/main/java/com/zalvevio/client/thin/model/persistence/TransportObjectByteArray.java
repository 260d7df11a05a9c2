/*
 * Holds a byte array together with a tag that records which compression, if any, was applied to
 * it. The class itself never compresses or decompresses, so a reader must check the tag before it
 * interprets the bytes.
 */
package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TransportObjectByteArray implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private TransportObjectByteArray.TransportCompressionType compressionType;
    private byte[] data;

    public TransportObjectByteArray() {
    }

    public TransportObjectByteArray.TransportCompressionType getCompressionType() {
        return compressionType;
    }

    public byte[] getData() {
        return data;
    }

    public void setCompressionType(TransportObjectByteArray.TransportCompressionType compressionType) {
        this.compressionType = compressionType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Java serialization writes enum constants by name, so renaming a constant breaks values
     * already written, while reordering the constants does not.
     */
    public enum TransportCompressionType {
        NO_COMPRESSION, COMPRESSION_LZ4, COMPRESSION_ZSTD;
    }
}

package com.zalvevio.client.thin.model.persistence;

public class TransportObjectByteArray implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object compressionType;
    private byte[] data;

    public TransportObjectByteArray() {
    }

    public java.lang.Object getCompressionType() {
        return compressionType;
    }

    public byte[] getData() {
        return data;
    }

    public void setCompressionType(java.lang.Object arg0) {
        this.compressionType = arg0;
    }

    public void setData(byte[] arg0) {
        this.data = arg0;
    }

    public enum TransportCompressionType {
        NO_COMPRESSION, COMPRESSION_LZ4, COMPRESSION_ZSTD;
    }
}

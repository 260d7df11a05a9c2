package com.zalvevio.cloud.db.api;

/**
 * Data chunk
 *
 */
public class DataBlock {
    private int size;
    private byte[] data;

    /**
     * Constructor
     * @param blockSize
     * @param data
     */
    public DataBlock(int blockSize, byte[] data) {
        this.size = blockSize;
        this.data = data;
    }

    /**
     * Get size of block
     * @return Size
     */
    public int getSize() {
        return size;
    }

    /**
     * Get the data in the block
     * @return Data
     */
    public byte[] getData() {
        return data;
    }

}

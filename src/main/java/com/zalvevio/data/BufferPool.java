package com.zalvevio.data;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A pool of byte arrays used as stream buffers. {@link #get()} hands out a buffer, which its
 * user gives back with {@link Buffer#release()} when done.
 */
public final class BufferPool {

    /** Size of each pooled array. */
    public static final int BUFFER_SIZE = 64 * 1024;

    /** Released arrays kept for reuse; more than this are left to the garbage collector. */
    private static final int MAX_POOLED = 32;

    private static final ConcurrentLinkedQueue<byte[]> POOL = new ConcurrentLinkedQueue<>();

    private BufferPool() {
    }

    public static Buffer get() {
        byte[] bytes = POOL.poll();
        return new Buffer(bytes != null ? bytes : new byte[BUFFER_SIZE]);
    }

    /**
     * A byte array taken from the pool.
     */
    public static final class Buffer {
        private byte[] bytes;

        private Buffer(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            if (bytes == null) {
                throw new IllegalStateException("The buffer has been released");
            }
            return bytes;
        }

        /**
         * Gives the array back to the pool. The array must not be used afterwards.
         */
        public void release() {
            byte[] b = bytes;
            bytes = null;
            if (b != null && POOL.size() < MAX_POOLED) {
                POOL.offer(b);
            }
        }
    }
}

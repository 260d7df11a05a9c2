/*
 * Wraps an output stream, passes every write on to it, and keeps a running total of the bytes
 * written. Flush is not overridden, so it uses the do-nothing flush of OutputStream.
 */
package com.zalvevio.api.base.io;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream
{
    private final OutputStream os;
    private long counter;

    public CountingOutputStream(OutputStream os)
    {
        this.os = os;
    }// CountingOutputStream()

    public long getByteCount()
    {
        return this.counter;
    }// getByteCount()

    public void write(int symbol) throws IOException
    {
        this.os.write(symbol);
        // The counter is incremented only after the delegate write returns, so a write that throws
        // is not counted.
        ++this.counter;
    }// write()

    public void write(byte[] buffer) throws IOException
    {
        this.os.write(buffer);
        // Counts the full array length; a null buffer fails in the delegate before the counter
        // changes.
        this.counter += buffer.length;
    }// write()

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        this.os.write(buffer, offset, length);
        this.counter += length;
    }// write()

    public void close() throws IOException
    {
        this.os.close();
    }// close()
}

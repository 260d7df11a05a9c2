package com.zalvevio.api.clc.util.namedpipes;

import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.spi.AbstractInterruptibleChannel;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Server end of a single-instance Windows named pipe using overlapped I/O. All I/O goes through
 * one lock, so the shared OVERLAPPED, txedBytes and pipeBuffer are used by only one operation at a
 * time.
 */
class Win32NamedPipe extends AbstractInterruptibleChannel implements ByteChannel {

    private static final Win32 WIN32 = Win32.INSTANCE;

    /**
     * Upper bound on one chunk of intermediate buffering for heap ByteBuffers.
     */
    private static final int INTERNAL_PIPE_BUFFER_SIZE = 131072;    // 128k

    // instance fields
    private final File pipePath;
    private final WinNT.HANDLE pipeHandle;
    private final ByteBuffer pipeBuffer;
    private final WinBase.OVERLAPPED overlapped;
    /**
     * Shared by every call. It is only meaningful right after the call that filled it, while the
     * lock is held.
     */
    private final IntByReference txedBytes;         // Number of bytes actually transacted
    private volatile boolean isConnected;

    // The reentrant lock is taken during entry into any I/O-related method,
    // so reads and writes never run in parallel.
    private final ReentrantLock activeInNativeIo;


    public Win32NamedPipe(final String name) throws IOException {
        // Pipe names must live under the \\.\pipe\ namespace.
        pipePath = new File("\\\\.\\pipe\\" + name);
        pipeHandle = Win32.INSTANCE.CreateNamedPipe(
                pipePath.getAbsolutePath(),
                1073741827, // PIPE_ACCESS_DUPLEX | FILE_FLAG_OVERLAPPED
                0,          // PIPE_TYPE_BYTE
                1,          // support only one connection (instance) at a time
                8192,       // "suggest" outbound buffer size
                8192,       // "suggest" inbound buffer size
                1000,       // 1 second timeout on connection attempts
                null);      // default security settings

        if (WinBase.INVALID_HANDLE_VALUE.equals(pipeHandle))
            throw new IOException(getWin32ErrorMessage(WIN32.GetLastError()));

        pipeBuffer = ByteBuffer.allocateDirect(INTERNAL_PIPE_BUFFER_SIZE);
        overlapped = new WinBase.OVERLAPPED();
        // Manual-reset event, created signalled. It is used as the completion event for every
        // overlapped call.
        overlapped.hEvent = WIN32.CreateEvent(null, true, true, null);
        // Stops JNA copying this structure to and from native memory around each call, because the
        // kernel keeps using it after an overlapped call returns.
        overlapped.setAutoSynch(false);
        txedBytes = new IntByReference(0);
        isConnected = false;
        activeInNativeIo = new ReentrantLock(false);
    }

    public File getPipePath() {
        return pipePath;
    }

    @Override
    protected void implCloseChannel() throws IOException {

        // Keeps only the first failure, but every step still runs so both handles are always
        // released.
        String errMsg = null;

        if (!WIN32.CancelIo(pipeHandle) && errMsg == null)
            errMsg = "CancelIO: " + getWin32ErrorMessage(WIN32.GetLastError());

        // isLocked() is true while any thread is inside connect, read or write. Closing never
        // takes the lock, so it can run while that operation is still blocked in the wait.
        if (activeInNativeIo.isLocked())
            if (!WIN32.DisconnectNamedPipe(pipeHandle) && errMsg == null)
                errMsg = "DisconnectNamedPipe: " + getWin32ErrorMessage(WIN32.GetLastError());

        if (!WIN32.CloseHandle(pipeHandle) && errMsg == null)
            errMsg = "ClosePipeHandle: " + getWin32ErrorMessage(WIN32.GetLastError());

        if (!WIN32.CloseHandle(overlapped.hEvent) && errMsg == null)
            errMsg = "CloseEventHandle: " + getWin32ErrorMessage(WIN32.GetLastError());

        if (errMsg != null)
            throw new IOException(errMsg);
    }

    public void connectClient() throws IOException {

        activeInNativeIo.lock();

        try {

            if (!isOpen())
                throw new ClosedChannelException();

            // call ConnectNamedPipe and interpret/recover from error code
            if (!WIN32.ConnectNamedPipe(pipeHandle, overlapped)) {
                // 997: ERROR_IO_PENDING.
                // Even though this is a blocking connectClient(), we still need to use the poll operation,
                //  since if thread.interrupt is called on this thread while in connectClient(),
                //  the poll will throw an ClosedByInterruptException asynchronous exception,
                //  while an ordinary blocking operation will not.
                boolean completed = WIN32.GetLastError() == 997 && waitForOverlappedIO();
                // 535: ERROR_PIPE_CONNECTED, the client is already connected
                if (!completed && WIN32.GetLastError() != 535)
                    throw new IOException(getWin32ErrorMessage(WIN32.GetLastError()));
            }

            // Also reached when ConnectNamedPipe succeeds at once, or fails with 535 because a
            // client connected before the call.
            isConnected = true;

        } finally {

            activeInNativeIo.unlock();

        }

    }

    @Override
    public int read(ByteBuffer bb) throws IOException {

        activeInNativeIo.lock();

        try {

            if (!isOpen())
                throw new ClosedChannelException();

            if (!isConnected)
                throw new NotYetConnectedException();

            if (bb.isDirect())
                // byteBuffer is a direct buffer, so just pass it through without intermediary buffering
                return readDirect(bb);

            // byteBuffer is non-direct, so use (double buffered) intermediary internal direct buffering
            pipeBuffer.clear();
            // Caps the read so the put below cannot overflow bb. For example, if bb has 300000
            // bytes free, at most 131072 are read.
            pipeBuffer.limit(Math.min(bb.remaining(), pipeBuffer.capacity()));
            int nRead = readDirect(pipeBuffer);
            pipeBuffer.flip();
            // If nothing was read, pipeBuffer is empty after flip, so nothing is put.
            bb.put(pipeBuffer);

            return nRead;

        } finally {

            activeInNativeIo.unlock();

        }
    }

    @Override
    public int write(ByteBuffer bb) throws IOException {

        activeInNativeIo.lock();

        try {

            if (!isOpen())
                throw new ClosedChannelException();

            if (!isConnected)
                throw new NotYetConnectedException();

            if (bb.isDirect())
                // byteBuffer is a direct buffer, so no intermediary buffering required,
                //  meaning we can pass it straight through to an underlying direct write
                return writeDirect(bb);

            // byteBuffer is non-direct, so use double buffering with our internal pipeBuffer (which is a direct
            // buffer) to perform blocked writes (and prevent buffer overflows)
            int originalLimit = bb.limit();
            int originalRemaining = bb.remaining();
            int nWritten = 0;
            while (bb.hasRemaining()) {
                // clear byte buffer and reset limit for blocked writing
                pipeBuffer.clear();
                // Feeds bb through pipeBuffer in chunks no larger than its capacity. For example,
                // 300000 bytes go out as 131072 + 131072 + 37856.
                if (pipeBuffer.capacity() < bb.remaining())
                    bb.limit(bb.position() + pipeBuffer.capacity());
                // write blocked data to byte buffer
                pipeBuffer.put(bb);
                // Restores bb's limit so the loop condition sees the bytes still left.
                if (bb.limit() != originalLimit)
                    bb.limit(originalLimit);
                // flip byte buffer before write
                pipeBuffer.flip();
                int blockRemaining = pipeBuffer.remaining();
                // keep track of the number of bytes written fro blocked writing
                int currentNWritten = writeDirect(pipeBuffer);
                // A short write of any chunk is treated as failure, so write() returns the full
                // count or throws.
                if (currentNWritten != blockRemaining)
                    throw new IOException(String.format("wrote %d of %d bytes requested to be written", currentNWritten, blockRemaining));
                nWritten += currentNWritten;
            }
            if (nWritten != originalRemaining)
                throw new IOException(String.format("wrote %d of %d bytes requested to be written in total", nWritten, originalRemaining));

            return nWritten;

        } finally {

            activeInNativeIo.unlock();

        }

    }

    // internal – directly read to the specified ByteBuffer (which *must* be a direct buffer)
    private int readDirect(ByteBuffer readBuffer) throws IOException {

        if (!readBuffer.isDirect())
            throw new RuntimeException("readBuffer must be direct");

        // An empty buffer throws instead of returning 0, which would be read as end of stream.
        if (!readBuffer.hasRemaining())
            throw new BufferUnderflowException();

        // call ReadFile and interpret/recover from error code
        if (!WIN32.ReadFile(pipeHandle, readBuffer, readBuffer.remaining(), txedBytes, overlapped)) {
            // 997: ERROR_IO_PENDING, wait for the overlapped read to complete
            boolean completed = WIN32.GetLastError() == 997 && waitForOverlappedIO();
            // 234: ERROR_MORE_DATA, 109: ERROR_BROKEN_PIPE (the client closed the pipe)
            if (!completed && WIN32.GetLastError() != 234 && WIN32.GetLastError() != 109)
                throw new IOException(getWin32ErrorMessage(WIN32.GetLastError()));
        }

        // adjust byte buffer to reflect the space read by readFile
        int nRead = txedBytes.getValue();
        readBuffer.position(readBuffer.position() + nRead);

        // A read of zero bytes is reported as -1, the end-of-stream value for channels.
        return nRead == 0 ? -1 : nRead;
    }

    // internal – directly write from the specified ByteBuffer (which *must* be a direct buffer)
    private int writeDirect(ByteBuffer writeBuffer) throws IOException {

        if (!writeBuffer.isDirect())
            throw new RuntimeException("writeBuffer must be direct");

        if (!writeBuffer.hasRemaining())
            throw new BufferOverflowException();

        // call WriteFile and interpret/recover from error code
        if (!WIN32.WriteFile(pipeHandle, writeBuffer, writeBuffer.remaining(), txedBytes, overlapped)) {
            // 997: ERROR_IO_PENDING
            if (WIN32.GetLastError() == 997) {
                if (!waitForOverlappedIO())
                    throw new IOException(getWin32ErrorMessage(WIN32.GetLastError()));
            } else
                throw new IOException(getWin32ErrorMessage(WIN32.GetLastError()));
        }

        // adjust byte buffer to reflect the space written by writeFile
        int nWritten = txedBytes.getValue();
        writeBuffer.position(writeBuffer.position() + nWritten);

        return nWritten;
    }

    // Returns the status from GetOverlappedResult
    private boolean waitForOverlappedIO() throws IOException {
        try {
            // begin()/end() make the blocking wait interruptible. An interrupt or a close from
            // another thread runs implCloseChannel. end(false) then throws
            // AsynchronousCloseException or ClosedByInterruptException instead of returning.
            begin(); // ensure a potential async interrupt (close) is honored
            // bWait=true blocks until the operation finishes and stores its byte count in
            // txedBytes.
            return WIN32.GetOverlappedResult(pipeHandle, overlapped, txedBytes, true);
        } finally {
            end(false); // cleanup after async interrupt
        }
    }

    /**
     * Adds the numeric code to the system text so the error stays identifiable even if the text is
     * empty.
     */
    private String getWin32ErrorMessage(int winError) {
        return Kernel32Util.formatMessage(winError) + " (errCode=" + winError + ")";
    }

}

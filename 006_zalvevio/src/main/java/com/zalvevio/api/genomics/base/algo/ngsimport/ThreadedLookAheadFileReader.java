/*
 * Extends the threaded line reader so it can report how far into a file it has read. When FileUtil
 * allows reading the contents through a FileInputStream, getInstance passes that stream's channel
 * to a task that copies the channel position into a shared AtomicLong on the reader thread;
 * otherwise it builds a reader without position tracking.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

public final class ThreadedLookAheadFileReader extends ThreadedLookAheadBufferedReader
{
    /**
     * Null when the file is not read through a FileInputStream; otherwise it holds the channel
     * position last sampled by the reader thread, which runs ahead of the lines readLine hands
     * out.
     */
    private final AtomicLong readPosition;

    public static ThreadedLookAheadFileReader getInstance(final File f) throws IOException
    {
        if (FileUtil.canReadContentsFromFileInputStream(f))
        {
            final FileInputStream fis = new FileInputStream(f);
            final FileChannel channelToFile = fis.getChannel();
            // Starts from the channel's current position, so getPosition has a value before the
            // task first runs, which happens only after 99 groups.
            return new ThreadedLookAheadFileReader(FileUtil.getInputStream(f, fis), channelToFile, new AtomicLong(channelToFile.position()));
        }
        else
            return new ThreadedLookAheadFileReader(FileUtil.getInputStream(f));

    } // getInstance()

    public long getPosition()
    {
        return readPosition.get();
    }


    private ThreadedLookAheadFileReader(InputStream is, FileChannel ch, AtomicLong readPosition) throws IOException
    {
        super(is, new UpdateReadPositionTask(ch, readPosition));
        if (ch == null || readPosition == null)
            throw new NullPointerException("When using this constructor, both ch and readPosition must be non-null");

        this.readPosition = readPosition;
    }

    private ThreadedLookAheadFileReader(final InputStream is) throws IOException
    {
        super(is);
        this.readPosition = null;
    }

    // A small internal task for updating the readPosition of file.
    private static class UpdateReadPositionTask implements RegularTask
    {
        private FileChannel channelToFile;
        private AtomicLong readPosition;

        UpdateReadPositionTask(FileChannel channelToFile, AtomicLong readPosition)
        {
            this.channelToFile = channelToFile;
            this.readPosition = readPosition;
        }

        @Override public void doTask() throws IOException
        {
            // Runs on the reader thread; the AtomicLong carries the value to callers of
            // getPosition on other threads.
            readPosition.set(channelToFile.position());
        }

    } // UpdateReadPositionTask
} // ThreadedLookAheadFileReader

/*
 * Adds a coarse read position to the threaded look-ahead reader when the file can be read through
 * a FileInputStream. getInstance picks the path: with a channel, it passes a task that copies the
 * channel position into a shared AtomicLong. The worker runs that task every 100 line groups, and
 * getPosition reads the value from any thread. Because the worker reads ahead, the reported
 * position can lead the lines the caller has consumed.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

public final class ThreadedLookAheadFileReader extends ThreadedLookAheadBufferedReader {

    /**
     * Null when the instance was built without a channel.
     */
    private final AtomicLong readPosition;

    public static ThreadedLookAheadFileReader getInstance(File f) throws IOException {
        if (FileUtil.canReadContentsFromFileInputStream(f)) {
            FileInputStream fileInputStream = new FileInputStream(f);
            FileChannel ch = fileInputStream.getChannel();
            // Starts at the channel position when the file is opened, so getPosition has a value
            // before the first task run.
            return new ThreadedLookAheadFileReader(FileUtil.getInputStream(f, fileInputStream), ch, new AtomicLong(ch.position()));
        } else {
            return new ThreadedLookAheadFileReader(FileUtil.getInputStream(f));
        }
    }

    private ThreadedLookAheadFileReader(InputStream inputStream, FileChannel ch, AtomicLong readPosition) throws IOException {
        super(inputStream, new UpdateReadPositionTask(ch, readPosition));
        if (ch == null || readPosition == null) {
            throw new NullPointerException("When using this constructor, both ch and readPosition must be non-null");
        }
        this.readPosition = readPosition;
    }

    private ThreadedLookAheadFileReader(InputStream inputStream) throws IOException {
        super(inputStream);
        this.readPosition = null;
    }

    public long getPosition() {
        return readPosition.get();
    }

    private static class UpdateReadPositionTask implements RegularTask {
        private FileChannel channelToFile;
        private AtomicLong readPosition;

        UpdateReadPositionTask(FileChannel channelToFile, AtomicLong readPosition) {
            this.channelToFile = channelToFile;
            this.readPosition = readPosition;
        }

        @Override
        public void doTask() throws IOException {
            readPosition.set(channelToFile.position());
        }
    }
}

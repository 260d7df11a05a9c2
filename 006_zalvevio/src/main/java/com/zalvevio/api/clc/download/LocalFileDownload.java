/*
 * Serves a file from the local filesystem through the same download interface, either copying it
 * to a destination or streaming it with progress and verification. Both paths first check that the
 * source path exists and is readable. getDecompressedStream opens the file and wraps its channel
 * in FileProgressListener so reads report progress. It then adds VerifyDownloadStream and, for gz
 * sources, GZIPInputStream. Problems raise DownloadFailureException with a DownloadStatus.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

public class LocalFileDownload extends FileBasedDownload {
    
    private static final String DATA_LOCATION_KEY = "download_reference_genome_data_location";
    /**
     * Read once when the class loads, so later changes to the system property have no effect. It
     * is the base directory for the locations given to the String constructor.
     */
    private static final String DATA_LOCATION = System.getProperty(DATA_LOCATION_KEY);

    public LocalFileDownload(Logger log, AlgoMessenger algoMessager, final FileSource source, File destination) {
        super(log, algoMessager, source);
        this.localFile = destination;
    }

    /**
     * Uses the source location itself as the destination. download then finds both paths
     * canonically equal, skips the copy and only reports progress.
     */
    public LocalFileDownload(Logger log, AlgoMessenger algoMessager, final FileSource source) {
        this(log,algoMessager,source,new File(source.getLocation()));
    }
    
    public LocalFileDownload(Logger log, AlgoMessenger algoMessager, String location) {
        this(log,algoMessager,new FileSource(){

            @Override
            public String getProvider() {
                return "Local file";
            }

            @Override
            public String getProtocol() {
                return "file";
            }

            @Override
            public String getLocation() {
                // The location is joined onto the configured data directory with the platform file
                // separator. As with the constructor above, this source is its own destination.
                return DATA_LOCATION + Platform.getFileSeparator() + location;
            }
        });
    }

    @Override
    public void abort() {
    }
    
    /**
     * A missing file raises FILE_NOT_FOUND and an unreadable one FILE_NOT_READABLE; existence is
     * checked first.
     */
    private void check(final File sourceFile) {
        if (!sourceFile.exists()) {
            throw new DownloadFailureException("Source file does not exist: "+sourceFile.getAbsolutePath(),DownloadStatus.FILE_NOT_FOUND);
        }
        if (!sourceFile.canRead()) {
            throw new DownloadFailureException("Source file is not readable: "+sourceFile.getAbsolutePath(),DownloadStatus.FILE_NOT_READABLE);
        }
    }

    @Override
    public int download(Activity activity) {
        final File sourceFile = new File(source.getLocation());
        check(sourceFile);
        try {
            // Comparing canonical paths resolves relative parts and links, so a file is never
            // copied onto itself. Files.copy without options fails if the destination already
            // exists, and that failure is reported as HTTP_LOCAL_FILE.
            if(!sourceFile.getCanonicalFile().equals(localFile.getCanonicalFile())) {
                Files.copy(sourceFile.toPath(), localFile.toPath());
            }
            // Progress jumps straight to 1.0 because the copy reports no intermediate progress.
            activity.setProgress(1.0);
        } catch (IOException e) {
            throw new DownloadFailureException("Local file could not be copied: "+localFile.getAbsolutePath(),DownloadStatus.HTTP_LOCAL_FILE);
        }
        return 0;
    }

    @Override
    public InputStream getDecompressedStream(Activity activity) {
        handlerPoster.postMessage("Reading: " + source.getName() + " from " + source.getLocation());
        final String location = source.getLocation();
        final FileProgressListener prog = getProgressListener(source, activity, location);
        try {
            prog.started();
            final InputStream decompressedStream;
            // As with HTTPS, verification applies to the bytes on disk before decompression. The
            // caller must close the returned stream to trigger the checks.
            if (DownloadUtil.isGzCompressed(source)) {
                decompressedStream = new GZIPInputStream(
                        new VerifyDownloadStream(Channels.newInputStream(prog), source));
            } else {
                decompressedStream = new VerifyDownloadStream(Channels.newInputStream(prog), source);
            }
            return decompressedStream;
        } catch (IOException e) {
            prog.failed();
            log.error("Failed to read  " + location, e);
            throw new DownloadFailureException("Local file could not be read: " + localFile.getAbsolutePath(),
                    DownloadStatus.HTTP_LOCAL_FILE);
        }
    }
    
    private FileProgressListener getProgressListener(FileSource source, Activity activity, final String location) {
        final File sourceFile = new File(source.getLocation());
        check(sourceFile);
        InputStream fis = null;
        try {
            fis = new FileInputStream(sourceFile);
            // An empty file reports length 0, which is turned into NaN, the same value used when
            // an HTTP response has no size.
            double totalSize = sourceFile.length();
            return new FileProgressListener(handlerPoster, activity, source, Channels.newChannel(fis),totalSize > 0 ? totalSize : Double.NaN);
        } catch (IOException e1) {
           log.error("Failed to access " + location, e1);
            throw new DownloadFailureException("Local file could not be accessed: "+localFile.getAbsolutePath(),DownloadStatus.HTTP_LOCAL_FILE);
        }
    }
    
    /**
     * Adapts the file channel so each read reports its byte count to the progress base class, with
     * end of stream counted as zero.
     */
    private final class FileProgressListener extends AbstractProgressListener implements ReadableByteChannel {

        private final ReadableByteChannel from;

        FileProgressListener(AlgoMessenger handlerPoster, Activity activity,
                FileSource source, ReadableByteChannel from, double totalSize) {
            super(handlerPoster, activity, source, LocalFileDownload.this, totalSize);
            this.from = from;
        }

        @Override
        public boolean isOpen() {
            return from.isOpen();
        }

        @Override
        public void close() throws IOException {
            from.close();
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            final int read = from.read(dst);
            transferred(Math.max(0, read));
            return read;
        }
    }

}

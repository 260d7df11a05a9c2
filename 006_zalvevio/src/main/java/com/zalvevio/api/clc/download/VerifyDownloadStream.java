/*
 * Passes bytes through from another stream, counting them and, when the source has an MD5, feeding
 * them to a digest. The checks run in close. Once the whole stream has been read, a short read
 * against a known size or a digest mismatch raises DownloadFailureException. The HTTPS and
 * local-file readers use the two-argument constructor, so only the MD5 check applies to them.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.util.Null;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

class VerifyDownloadStream extends InputStream {

    private boolean endOfFileReached = false;
    private InputStream in = null;
    /**
     * Expected byte count; zero or a negative value, such as the default -1, disables the size
     * checks.
     */
    private long remoteFilesize = 0;
    private long bytesRead = 0;
    private FileSource source = null;
    private MessageDigest md = null;

    public VerifyDownloadStream(InputStream in, FileSource source) {
        this(in, source, -1);
    }

    public VerifyDownloadStream(InputStream in, FileSource source, long remoteFilesize) {
        this.source = source;
        this.in = in;
        this.remoteFilesize = remoteFilesize;

        if (Null.notNull(this.source.getMd5())) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                // Without an MD5 implementation the digest stays null and the MD5 comparison is
                // skipped.
                md = null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        in.close();

        // only verify when the whole stream has been read
        if (!endOfFileReached && !((remoteFilesize > 0 && bytesRead == remoteFilesize))) {
            return;
        }
        // Reached only after end of stream. For example, a size of 1000 with end of stream after
        // 900 bytes raises STREAM_TRUNCATED.
        if (remoteFilesize > 0 && bytesRead < remoteFilesize) {
            throw new DownloadFailureException(
                    "Failed to retrieve the entire content of the file: " + source.getLocation(),
                    DownloadStatus.STREAM_TRUNCATED);
        }

        if (!Null.notNull(source.getMd5(), md)) {
            return;
        }

        String streamMd5 = new String(Hex.encodeHex(md.digest()));

        // Hex case is ignored, so an expected digest in uppercase still matches.
        if (!source.getMd5().equalsIgnoreCase(streamMd5)) {
            throw new DownloadFailureException(
                    "The md5sum of the downloaded stream (" +
                            streamMd5 + ") was different than expected (" + source.getMd5() + ")",
                    DownloadStatus.STREAM_INVALID_MD5);
        }

    }

    @Override
    public int read() throws IOException {
        int b = in.read();

        if (b != -1) {
            bytesRead++;
            if (Null.notNull(md)) {
                md.update((byte) b);
            }
        } else {
            endOfFileReached = true;
        }

        return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int read = in.read(b);
        if (read == -1) {
            endOfFileReached = true;
            return read;
        }

        bytesRead += read;
        if (Null.notNull(md)) {
            md.update(b, 0, read);
        }

        return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read;

        read = in.read(b, off, len);
        if (read == -1) {
            endOfFileReached = true;
            return read;
        }

        bytesRead += read;
        if (Null.notNull(md)) {
            md.update(b, off, read);
        }

        return read;
    }
}

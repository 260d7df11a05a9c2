/*
 * Fetches a source over HTTPS and either saves the body to a local file or hands it out as a
 * verified, optionally gunzipped stream. Both paths first turn the source location into an https
 * URI and send a GET. The response body is wrapped in an HttpsProgressListener channel that
 * reports each read to the progress base class. download pipes that channel into the local file.
 * getDecompressedStream wraps it in VerifyDownloadStream and, for gz sources, in GZIPInputStream.
 * Failures surface as unchecked SourceDownloadException or DownloadFailureException carrying a
 * DownloadStatus.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.OptionalLong;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

public class HttpsDownload extends FileBasedDownload {
    
    public HttpsDownload(Logger log, AlgoMessenger algoMessager, FileSource source, File localFile) {
        super(log, algoMessager, source);
        this.localFile = localFile;
    }

    @Override
    public void abort() {
    }

    @Override
    public int download(Activity activity) {
        handlerPoster.postMessage("Initialize download: " + source.getLocation() + " from " + source.getProvider());
        final String location = source.getLocation();
        final URI url = getUrlToDownload(location);
        // The request is sent here, before the local file is opened, so a connection failure or
        // HTTP error throws before that file is created or truncated.
        final HttpsProgressListener prog = getProgressListener(source, activity, location,
                url);
        try {
            final FileOutputStream fos = getOutputStream(location, prog);
            startDownload(location, prog, fos);
        } finally {
            // Runs on success and failure alike, so after an error the listener sees failed and
            // then completed. The return value is always 0.
            prog.completed();
        }
        return 0;
    }

    @Override
    public InputStream getDecompressedStream(Activity activity) {
        handlerPoster.postMessage("Initialize download: " + source.getName() + " from " + source.getLocation());
        final String location = source.getLocation();
        final URI url = getUrlToDownload(location);
        final HttpsProgressListener prog = getProgressListener(source, activity, location,
                url);
        try {
            prog.started();
            final InputStream decompressedStream;
            // The verifier sits beneath the gzip layer, so its size and MD5 checks cover the
            // compressed bytes as sent. GZIPInputStream reads the header in its constructor, which
            // is why an IOException can arise here. The caller owns the returned stream; closing
            // it runs the checks and closes the response channel.
            if (DownloadUtil.isGzCompressed(source)) {
                decompressedStream = new GZIPInputStream(
                        new VerifyDownloadStream(
                                Channels.newInputStream(prog),source));
            } else {
                decompressedStream = new VerifyDownloadStream(Channels.newInputStream(prog),source);
            }
            return decompressedStream;
        } catch (IOException e) {
            prog.failed();
            log.error("Failed to download  " + location, e);
            throw new SourceDownloadException("Communication to " + location + " failed.",
                    DownloadStatus.HTTP_TRANSFER, e);
        }
    }
    
    private void startDownload(final String location, final HttpsProgressListener prog,
            final FileOutputStream fos) {
        try {
            prog.started();
            // A count of Long.MAX_VALUE lets the transfer run until the response channel reports
            // end of stream, writing from offset 0 of the freshly opened file.
            fos.getChannel().transferFrom(prog, 0, Long.MAX_VALUE);
        } catch (IOException e) {
            prog.failed();
            log.error("Failed to download  " + location, e);
            throw new SourceDownloadException("Communication to " + location + " failed.",
                    DownloadStatus.HTTP_TRANSFER, e);
        } finally {
            IOUtil.silentClose(fos);
        }
    }

    private FileOutputStream getOutputStream(final String location, final HttpsProgressListener prog) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(localFile);
            return fos;
        } catch (FileNotFoundException e1) {
            log.error("Failed to connect to " + location, e1);
            if (prog != null) {
                prog.failed();
            }
            IOUtil.silentClose(fos);
            throw new SourceDownloadException("Could not open local file.",
                                    DownloadStatus.HTTP_LOCAL_FILE, e1);
        }
    }

    private HttpsProgressListener getProgressListener(FileSource source, Activity activity, final String location,
            final URI url) {
        // Holds the status reported if the request fails; it is set before any call that can
        // throw.
        DownloadStatus status = null;
        try {
            status = DownloadStatus.HTTP_OPEN_STREAM;
            HttpClient client = HttpClients.getFollowRedirectsClient();
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(url).GET();
            // Sources of this type are pinned to HTTP/1.1; all others use the client's default
            // version.
            if (source instanceof Http11OnlyFileSource) {
                requestBuilder.version(HttpClient.Version.HTTP_1_1);
            }
            HttpResponse<InputStream> urlInput = client.send(
                    requestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Codes of 400 and above are rejected with HTTP_OPEN_STREAM. As an unchecked
            // exception, it passes through the catch below unchanged.
            if (urlInput.statusCode() >= 400) {
                throw new SourceDownloadException("The location " + location + " could not be accessed: " +
                            urlInput.statusCode(), status);
            }
            OptionalLong contentSize =
                    urlInput.headers().firstValueAsLong("Content-Length");
            // A response without Content-Length is given a total size of NaN.
            return new HttpsProgressListener(handlerPoster, activity, source, Channels.newChannel(urlInput.body()),
                    contentSize.isPresent() ? contentSize.getAsLong() : Double.NaN);
        } catch (IOException | InterruptedException e1) {
            log.error("Failed to connect to " + location, e1);
            throw new SourceDownloadException("The location " + location + " could not be accessed.", status, e1);
        }
    }

    private URI getUrlToDownload(final String location) {
        try {
            // The location is expected without a scheme, and https is prepended to it. A syntax
            // error becomes DownloadFailureException with HTTP_GET_URL.
            return new URI("https://" + location);
        } catch (URISyntaxException e1) {
            throw new DownloadFailureException("Unknown url", DownloadStatus.HTTP_GET_URL, e1);
        }
    }
    
    /**
     * Decorates the response body channel so that every read also reports progress to the
     * AbstractProgressListener base, which is tied to this download instance.
     */
    private final class HttpsProgressListener extends AbstractProgressListener implements ReadableByteChannel {

        private final ReadableByteChannel from;

        HttpsProgressListener(AlgoMessenger handlerPoster, Activity activity,
                FileSource source, ReadableByteChannel from, double totalSize) {
            super(handlerPoster, activity, source, HttpsDownload.this, totalSize);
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
            // Clamped at zero so that the -1 end-of-stream result is not counted as negative
            // progress.
            transferred(Math.max(0, read));
            return read;
        }
    }

}

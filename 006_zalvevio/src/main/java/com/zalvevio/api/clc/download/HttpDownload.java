/*
 * Downloads one file over HTTP with the standard Java client, either saving it to localFile or
 * returning a stream that is gunzipped when the source is compressed. Both paths first send a GET
 * through getProgressListener. That method returns the response body wrapped in
 * HttpProgressListener, a readable channel that reports each chunk it reads as progress. download
 * pours that channel into the file with one FileChannel transfer, and getDecompressedStream wraps
 * the same channel as an InputStream. Errors become download exceptions tagged with the HTTP step
 * that failed.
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

/**
 * Download a file from a URL using the Java built-in HTTP client.
 */
public class HttpDownload extends FileBasedDownload {
    
    /**
     * download writes to localFile, so it must be set for that path; getDecompressedStream does
     * not use it.
     */
    public HttpDownload(Logger log, AlgoMessenger algoMessager, FileSource source, File localFile) {
        super(log, algoMessager, source);
        this.localFile = localFile;
    }

    @Override
    public void abort() {
        // TODO: Find a way to abort.
    }

    @Override
    public int download(Activity activity) {
        handlerPoster.postMessage("Initialize download: " + source.getName() + " from " + source.getLocation());
        final String location = source.getLocation();
        final URI url = getUrlToDownload(location);
        // The request is sent and its status checked here, before the local file is opened.
        final HttpProgressListener listener = getProgressListener(source, activity, location, url);
        try {
            FileOutputStream fos = getOutputStream(location, listener);
            startDownload(location, listener, fos);
        } finally {
            // completed is called on every exit, including after failed has been reported.
            listener.completed();
        }
        // There is only one attempt and no retry, so the retry count is always 0.
        return 0;
    }

	@Override
    public InputStream getDecompressedStream(Activity activity) {
        handlerPoster.postMessage("Initialize download: " + source.getName() + " from " + source.getLocation());
        final String location = source.getLocation();
        final URI url = getUrlToDownload(location);
        final HttpProgressListener listener = getProgressListener(source, activity, location, url);
        try {
            listener.started();
            // The verifying stream gets no expected size here, unlike the FTP version.
            // GZIPInputStream reads its header right away, so an IOException can come from this
            // line.
            InputStream decompressedStream = 
            	DownloadUtil.isGzCompressed(source)
                    ? new GZIPInputStream(new VerifyDownloadStream(Channels.newInputStream(listener), source))
                    : new VerifyDownloadStream(Channels.newInputStream(listener), source);
            return decompressedStream;
        } catch (IOException e) {
        	listener.failed();
            log.error("Failed to download  " + location, e);
            throw new SourceDownloadException("Communication to " + location + " failed.", DownloadStatus.HTTP_TRANSFER, e);
        }
    }

    private void startDownload(String location, final HttpProgressListener listener, FileOutputStream fos) {
        try {
            listener.started();
            // Long.MAX_VALUE sets no real limit: the copy stops when the response body reaches end
            // of stream.
            fos.getChannel().transferFrom(listener, 0L, Long.MAX_VALUE);
        } catch (IOException e) {
            listener.failed();
            log.error("Failed to download  " + location, e);
            throw new SourceDownloadException("Communication to " + location + " failed.", DownloadStatus.HTTP_TRANSFER, e);
        } finally {
            IOUtil.silentClose(fos);
        }
    }

    private FileOutputStream getOutputStream(String location, final HttpProgressListener listener) {
        FileOutputStream fos = null;
        try {
            // The local file is created, or truncated if it already exists.
            fos = new FileOutputStream(localFile);
        } catch (FileNotFoundException e1) {
            log.error("Failed to connect to " + location, e1);
            if (listener != null) {
                listener.failed();
            }
            IOUtil.silentClose(fos);
            throw new SourceDownloadException("Could not open local file.", DownloadStatus.HTTP_LOCAL_FILE, e1);
        }
        return fos;
    }

    private HttpProgressListener getProgressListener(FileSource source, Activity activity, final String location, final URI url) {
        DownloadStatus status = null;
        try {
        	status = DownloadStatus.HTTP_OPEN_STREAM;

        	HttpClient client = HttpClients.getFollowRedirectsClient();
        	HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
        			.uri(url)
        			.GET();
        	// Sources marked with the HTTP/1.1 marker interface get that protocol version set on
        	// the request; all other requests use the client's default.
        	if (source instanceof Http11OnlyFileSource) {
        		requestBuilder.version(HttpClient.Version.HTTP_1_1);
        	}
            HttpResponse<InputStream> urlInput = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
            // Any status of 400 or more, for example 404, fails with the code added to the
            // message; redirects have already been followed by the client.
            if (urlInput.statusCode() >= 400) {
                throw new SourceDownloadException("The location " + location + " could not be accessed: " + urlInput.statusCode(), status);
            }
            // When there is no Content-Length header, the total is NaN, meaning the size is
            // unknown.
            OptionalLong totalSize = urlInput.headers().firstValueAsLong("Content-Length");
			return new HttpProgressListener(handlerPoster, activity,
						source, Channels.newChannel(urlInput.body()),
						totalSize.isPresent() ? totalSize.getAsLong(): Double.NaN
			);
        } catch (IOException | InterruptedException e1) {
            log.error("Failed to connect to " + location, e1);
            throw new SourceDownloadException("The location " + location + " could not be accessed.", status, e1);
        }
    }

    private URI getUrlToDownload(final String location) {
        final URI url;
		try {
			url = new URI("http://" + location);
		} catch (URISyntaxException e1) {
            throw new DownloadFailureException("Unknown url", DownloadStatus.HTTP_GET_URL, e1);
		}
        return url;
    }
  
    private final class HttpProgressListener extends AbstractProgressListener implements ReadableByteChannel {
        
        private final ReadableByteChannel from;
        
    	HttpProgressListener(AlgoMessenger handlerPoster, Activity activity,
            FileSource source, ReadableByteChannel from, double totalSize) {
    		super(handlerPoster, activity, source, HttpDownload.this, totalSize);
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
            int bytesRead = from.read(dst);
            // At end of stream read returns -1, which is reported as 0 so the progress count never
            // goes down.
            transferred(Math.max(0, bytesRead));
            return bytesRead;
        }
    }
}

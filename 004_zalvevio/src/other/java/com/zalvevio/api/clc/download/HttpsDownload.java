/*
 * Fetches a FileSource over HTTPS in the same two ways as its plain counterpart: download copies
 * the body into localFile, and getDecompressedStream returns a verifying stream that gunzips
 * compressed sources on the fly. A private channel wrapper sits between the connection and every
 * consumer and reports each read's byte count to AbstractProgressListener. The order is URL, then
 * connection and listener, then the local file, then started() and the transfer. completed()
 * follows in a finally block. Errors are raised as SourceDownloadException or
 * DownloadFailureException tagged with the HTTP_* status of the failing step.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

/**
 * Performs downloads using HTTPS.
 */
public class HttpsDownload extends FileBasedDownload
{

	public HttpsDownload(final Logger log, final AlgoMessenger handlerPoster, final FileSource source, final File localFile)
	{
		super(log, handlerPoster, source);
		// Stores the file that download fills, in the field inherited from the base class.
		this.localFile = localFile;
	}

	@Override
	public void abort()
	{
	}

	@Override
	public int download(final Activity activity)
	{
		handlerPoster.postMessage("Initialize download: " + source.getLocation() + " from " + source.getProvider());

		final String location = source.getLocation();
		// Built outside the try, so a malformed location aborts before any connection or listener
		// exists.
		final URL url = getUrlToDownload(location);
		final HttpsProgressListener httpsProgressListener = getProgressListener(source, activity, location, url);
		try
		{
			final FileOutputStream fileOutputStream = getOutputStream(location, httpsProgressListener);
			startDownload(location, httpsProgressListener, fileOutputStream);
		}
		finally
		{
			// Executed whether startDownload returned or threw, so a failed transfer reports
			// failed() followed by completed().
			httpsProgressListener.completed();
		}
		// A normal return always means success; errors are exceptions, not codes.
		return 0;
	}

	@Override
	public InputStream getDecompressedStream(final Activity activity)
	{
		handlerPoster.postMessage("Initialize download: " + source.getName() + " from " + source.getLocation());

		final String location = source.getLocation();
		final URL url = getUrlToDownload(location);
		final HttpsProgressListener httpsProgressListener = getProgressListener(source, activity, location, url);
		try
		{
			httpsProgressListener.started();
			// The gzip header is read when GZIPInputStream is constructed, so a truncated or
			// non-gzip response already fails here; the verifying stream wraps the raw channel
			// beneath decompression.
			return DownloadUtil.isGzCompressed(source)
					? new GZIPInputStream(new VerifyDownloadStream(Channels.newInputStream(httpsProgressListener), source))
					: new VerifyDownloadStream(Channels.newInputStream(httpsProgressListener), source);
		}
		catch (final IOException ex)
		{
			httpsProgressListener.failed();
			log.error("Failed to download  " + location, ex);
			throw new SourceDownloadException("Communication to " + location + " failed.", DownloadStatus.HTTP_TRANSFER, ex);
		}
	}

	private void startDownload(final String location, final HttpsProgressListener httpsProgressListener, final FileOutputStream fileOutputStream)
	{
		try
		{
			httpsProgressListener.started();
			final FileChannel fileOutputChannel = fileOutputStream.getChannel();
			// Transfers into the file from offset 0 until the wrapped channel returns end of
			// stream; the maximum count places no cap on size.
			fileOutputChannel.transferFrom(httpsProgressListener, 0, Long.MAX_VALUE);
		}
		catch (final IOException ex)
		{
			httpsProgressListener.failed();
			log.error("Failed to download  " + location, ex);
			throw new SourceDownloadException("Communication to " + location + " failed.", DownloadStatus.HTTP_TRANSFER, ex);
		}
		finally
		{
			// Always releases the local file handle, on success and after an exception.
			IOUtil.silentClose(fileOutputStream);
		}
	}

	private FileOutputStream getOutputStream(final String location, final HttpsProgressListener httpProgressListener)
	{
		FileOutputStream fileOutputStream = null;
		try
		{
			// Opening truncates an existing file or creates a new one; failure to open at this
			// path is reported as HTTP_LOCAL_FILE.
			fileOutputStream = new FileOutputStream(localFile);
		}
		catch (final FileNotFoundException ex)
		{
			log.error("Failed to connect to " + location, ex);
			if (httpProgressListener != null)
			{
				// The HTTPS connection was opened before the local file, so the listener is marked
				// failed here to keep the progress state consistent.
				httpProgressListener.failed();
			}
			IOUtil.silentClose(fileOutputStream);
			throw new SourceDownloadException("Could not open local file.", DownloadStatus.HTTP_LOCAL_FILE, ex);
		}
		return fileOutputStream;
	}

	private HttpsProgressListener getProgressListener(final FileSource source, final Activity activity, final String location, final URL url)
	{
		DownloadStatus status = null;
		try
		{
			// Assigned before the connection calls so the catch can report which step was in
			// progress.
			status = DownloadStatus.HTTP_OPEN_STREAM;
			final URLConnection urlConnection = url.openConnection();
			final InputStream inputStream = url.openStream();
			final long contentLengthLong = urlConnection.getContentLengthLong();
			// A size of 0 or -1 from the server is replaced by NaN, so the listener gets no bogus
			// total.
			return new HttpsProgressListener(handlerPoster, activity, source, Channels.newChannel(inputStream), contentLengthLong > 0 ? contentLengthLong : Double.NaN);
		}
		catch (final IOException ioex)
		{
			log.error("Failed to connect to " + location, ioex);
			throw new SourceDownloadException("The location " + location + " could not be accessed.", status, ioex);
		}
	}

	private URL getUrlToDownload(final String location)
	{
		try
		{
			// The https scheme is prepended, so a location such as host/path/name.gz must not
			// already include one.
			return new URL("https://" + location);
		}
		catch (final MalformedURLException e)
		{
			throw new DownloadFailureException("Unknown url", DownloadStatus.HTTP_GET_URL, e);
		}
	}

	/**
	 * Delegates reads, open state and close to the connection channel, and counts the bytes of
	 * every read toward progress.
	 */
	private final class HttpsProgressListener extends AbstractProgressListener implements ReadableByteChannel
	{
		private final ReadableByteChannel from;

		HttpsProgressListener(final AlgoMessenger handlerPoster, final Activity activity, final FileSource fileSource, final ReadableByteChannel from,
				final double contentLength)
		{
			super(handlerPoster, activity, fileSource, HttpsDownload.this, contentLength);
			this.from = from;
		}

		@Override
		public boolean isOpen()
		{
			return from.isOpen();
		}

		@Override
		public void close() throws IOException
		{
			from.close();
		}

		@Override
		public int read(final ByteBuffer dst) throws IOException
		{
			final int read = from.read(dst);
			// A read of -1 at end of stream is counted as 0 bytes, so the reported total never
			// shrinks.
			transferred(Math.max(0, read));
			return read;
		}

	}

}

/*
 * Treats a file on the local file system as a download source. download checks that the file
 * exists and is readable, then copies it to localFile, skipping the copy when both paths resolve
 * to the same file. getDecompressedStream instead reads the source file directly through a
 * progress-reporting channel, with verification and optional gzip decompression. The location-only
 * constructor builds an inline FileSource whose location is resolved against a directory read from
 * a JVM system property.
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

public class LocalFileDownload extends FileBasedDownload
{
	private static final String DATA_LOCATION_KEY = "download_reference_genome_data_location";
	/**
	 * Read once when the class is loaded, so changing the property later has no effect here.
	 */
	private static final String DATA_LOCATION = System.getProperty(DATA_LOCATION_KEY);

	public LocalFileDownload(final Logger log, final AlgoMessenger handlerPoster, final FileSource source, final File localFile)
	{
		super(log, handlerPoster, source);
		this.localFile = localFile;
	}

	public LocalFileDownload(final Logger log, final AlgoMessenger handlerPoster, final FileSource source)
	{
		// Source and target are the same path here, so download finds equal canonical files and
		// copies nothing.
		this(log, handlerPoster, source, new File(source.getLocation()));
	}

	public LocalFileDownload(final Logger log, final AlgoMessenger handlerPoster, final String location)
	{
		this(log, handlerPoster, new FileSource()
		{
			@Override
			public String getProvider()
			{
				return "Local file";
			}

			@Override
			public String getProtocol()
			{
				return "file";
			}

			@Override
			public String getLocation()
			{
				// Evaluated on each call; with a directory of /data, a separator of / and a
				// location of g.fa, it yields /data/g.fa.
				return DATA_LOCATION + Platform.getFileSeparator() + location;
			}

		});
	}

	@Override
	public void abort()
	{
	}

	/**
	 * The existence test comes first because canRead is also false for a missing file, so the
	 * order decides between FILE_NOT_FOUND and FILE_NOT_READABLE.
	 */
	private void check(final File file)
	{
		if (!file.exists())
		{
			throw new DownloadFailureException("Source file does not exist: " + file.getAbsolutePath(), DownloadStatus.FILE_NOT_FOUND);
		}
		if (!file.canRead())
		{
			throw new DownloadFailureException("Source file is not readable: " + file.getAbsolutePath(), DownloadStatus.FILE_NOT_READABLE);
		}
	}

	@Override
	public int download(final Activity activity)
	{
		final File sourceFile = new File(source.getLocation());
		check(sourceFile);
		try
		{
			// Canonical forms resolve relative segments and symbolic links, so two spellings of
			// one path count as equal and the file is never copied onto itself.
			if (!sourceFile.getCanonicalFile().equals(localFile.getCanonicalFile()))
			{
				// Without copy options Files.copy throws FileAlreadyExistsException when the
				// target exists, and the catch turns that into a DownloadFailureException.
				Files.copy(sourceFile.toPath(), localFile.toPath());
			}
		}
		catch (final IOException e)
		{
			throw new DownloadFailureException("Local file could not be copied: " + localFile.getAbsolutePath(), DownloadStatus.HTTP_LOCAL_FILE);
		}

		// Progress jumps straight to 1 because the copy gives no intermediate reports.
		activity.setProgress(1);
		return 0;
	}

	@Override
	public InputStream getDecompressedStream(final Activity activity)
	{
		handlerPoster.postMessage("Reading: " + source.getName() + " from " + source.getLocation());

		final String location = source.getLocation();
		final FileProgressListener fileProgressListener = getProgressListener(source, activity, location);

		try
		{
			fileProgressListener.started();
			// Reads the source location rather than localFile; for gzip sources the header is read
			// during construction, so a damaged header fails here.
			return DownloadUtil.isGzCompressed(source)
					? new GZIPInputStream(new VerifyDownloadStream(Channels.newInputStream(fileProgressListener), source))
					: new VerifyDownloadStream(Channels.newInputStream(fileProgressListener), source);
		}
		catch (final IOException ex)
		{
			fileProgressListener.failed();
			log.error("Failed to read  " + location, ex);
			throw new DownloadFailureException("Local file could not be read: " + localFile.getAbsolutePath(), DownloadStatus.HTTP_LOCAL_FILE);
		}
	}

	private FileProgressListener getProgressListener(final FileSource source, final Activity activity, final String location)
	{
		try
		{
			final File sourceFile = new File(source.getLocation());
			check(sourceFile);
			final InputStream inputStream = new FileInputStream(sourceFile);
			// length() is 0 for an empty file, which is then reported as a NaN size.
			final long contentLengthLong = sourceFile.length();
			return new FileProgressListener(handlerPoster, activity, source, Channels.newChannel(inputStream), contentLengthLong > 0 ? contentLengthLong : Double.NaN);
		}
		catch (final IOException ioex)
		{
			log.error("Failed to access " + location, ioex);
			throw new DownloadFailureException("Local file could not be accessed: " + localFile.getAbsolutePath(), DownloadStatus.HTTP_LOCAL_FILE);
		}
	}

	private final class FileProgressListener extends AbstractProgressListener implements ReadableByteChannel
	{
		private final ReadableByteChannel from;

		FileProgressListener(final AlgoMessenger handlerPoster, final Activity activity, final FileSource fileSource, final ReadableByteChannel from, final double fileLength)
		{
			super(handlerPoster, activity, fileSource, LocalFileDownload.this, fileLength);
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
			// Each read's byte count feeds progress, and the -1 returned at end of file is counted
			// as 0.
			transferred(Math.max(0, read));
			return read;
		}

	}
}

package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.process.Activity;

import java.io.InputStream;

/**
 * Interface defining the public interface for downloads.
 * 
 * @param <T>
 *            The type of the download's result.
 */
public interface ProtocolDownload<T>
{

	/**
	 * Gets the result of a download.
	 * 
	 * @return The result.
	 */
	T result();

	/**
	 * Gets the source location for a download.
	 * 
	 * @return The source location.
	 */
	String sourceLocation();

	/**
	 * Downloads a file. The download progress is reported through the specified {@link Activity}.
	 * 
	 * @param activity
	 *            The activity controlling the download, can be polled to monitor download progress.
	 * @return An integer indicating the result status of the download. <code>0</code> indicates a successful download.
	 */
	int download(Activity activity);

	/**
	 * Credentials are ignored unless an implementation overrides this; the call falls back to
	 * download(activity).
	 */
	default int download(Activity activity, String username, String password)
	{
		return download(activity);
	}

	/**
	 * Gets a stream of the downloaded data, decompressed with GZip if the source is compressed.
	 * 
	 * @param activity
	 *            The activity controlling the download, can be polled to monitor download progress.
	 * @return The decompressed stream.
	 */
	InputStream getDecompressedStream(Activity activity);

	/**
	 * As with download, username and password are discarded unless an implementation overrides
	 * this.
	 */
	default InputStream getDecompressedStream(Activity activity, String username, String password)
	{
		return this.getDecompressedStream(activity);
	}

	void abort();

}

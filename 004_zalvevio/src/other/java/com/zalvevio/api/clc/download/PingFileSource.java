/*
 * Checks whether file sources are reachable and records each one's resolved location, size and
 * modification time in a CheckedFileSource. pingSources keeps one slot per source in an
 * insertion-ordered map and calls ping repeatedly, and each pass fills only the slots that are
 * still empty, so results from an earlier pass survive a retry. ping checks non-FTP sources one at
 * a time through URLConnection and groups FTP sources by host, so each host is visited over one
 * login. On that login plain names are queried directly and wildcard names are matched against a
 * cached directory listing.
 */
package com.zalvevio.api.clc.download;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helper class that can be used to test whether a {@link FileSource} can be accessed.
 */
public class PingFileSource
{

	private PingFileSource()
	{
	}

	/**
	 * Pings a list of  {@link FileSource}s until either all are accessible or
	 * no more attempts are left.
	 * 
	 * @param sources
	 *            The sources to ping.
	 * @param nAttempts
	 *            The maximal number of attempts to try.
	 * @param delay
	 *            The delays between failed attempts.
	 * @return The list of sources, one for each source given as input. The sources honor the input's order, and contain
	 *         <code>null</code> entries for pings that failed.
	 * @throws Exception
	 *             Any exception that occurs.
	 */
	public static <T extends FileSource> List<CheckedFileSource<T>> pingSources(final Iterable<T> sources, final long nAttempts, final long delay) throws Exception
	{

		// Sources that are equal to each other collapse into one key, so duplicates in the input
		// yield one result entry.
		final Map<T, CheckedFileSource<T>> checkedSources = new LinkedHashMap<>();
		for (final T source : sources)
		{
			checkedSources.put(source, null);
		}

		Exception lastException = null;

		// With nAttempts 3 and every pass failing, the sequence is ping, sleep, ping, sleep, ping,
		// and then the last exception is rethrown; with 0 or fewer attempts the loop never runs,
		// and throwing the null reference raises NullPointerException.
		for (int k = 0; k < nAttempts; k++)
		{
			lastException = null;
			try
			{
				PingFileSource.ping(checkedSources);
			}
			catch (final Exception ex)
			{
				lastException = ex;
			}
			if (lastException == null)
			{
				// A pass that throws nothing ends the retries, even if unmatched wildcard FTP
				// sources left null entries.
				return new ArrayList<>(checkedSources.values());
			}
			if (k + 1 < nAttempts)
			{
				Thread.sleep(delay);
			}

		}

		throw lastException;

	}

	private static final <T extends FileSource> void ping(final Map<T, CheckedFileSource<T>> checkedSources) throws Exception
	{

		final Map<String, List<T>> ftpSources = CreateMap.of();

		for (final Map.Entry<T, CheckedFileSource<T>> checked : checkedSources.entrySet())
		{

			// Skipping filled slots is what lets a retry redo only the sources that are still
			// unresolved.
			if (checked.getValue() != null)
			{
				continue;
			}

			final T source = checked.getKey();
			// The comparison is exact and case-sensitive, so only the protocol name ftp takes the
			// grouped FTP path.
			if (!source.getProtocol().equals("ftp"))
			{
				// Replacing the value of an existing key is not a structural change, so the
				// iteration over entrySet continues normally.
				checkedSources.put(source, PingFileSource.pingUrl(source));
			}
			else
			{
				final String host = DownloadUtil.host(source.getLocation());
				if (!ftpSources.containsKey(host))
				{
					ftpSources.put(host, CreateList.<T> of(source));
				}
				else
				{
					ftpSources.get(host).add(source);
				}
			}

		}

		for (final Map.Entry<String, List<T>> ftpHost : ftpSources.entrySet())
		{

			final List<T> fileNames = ftpHost.getValue();
			// pingFtpHost returns one result per source in the same order, so index i maps back to
			// fileNames.get(i); if it throws, none of that host's results are stored in this pass.
			final List<CheckedFileSource<T>> pingFtpHost = PingFileSource.pingFtpHost(ftpHost.getKey(), fileNames);
			for (int i = 0; i < pingFtpHost.size(); i++)
			{
				checkedSources.put(fileNames.get(i), pingFtpHost.get(i));
			}

		}

	}

	private static final <T extends FileSource> CheckedFileSource<T> pingUrl(final T source) throws Exception
	{
		final String protocol = source.getProtocol();
		final String host = DownloadUtil.host(source.getLocation());
		final String dir = DownloadUtil.directory(source.getLocation());
		final String filename = DownloadUtil.filename(source.getLocation());
		// The URL is rebuilt as protocol, host and /dir/filename; the size comes back as -1 and
		// the modification time as 0 when the server does not send them.
		final URLConnection connection = new URL(protocol, host, "/" + dir + "/" + filename).openConnection();
		final long size = connection.getContentLengthLong();
		final long lastModified = connection.getLastModified();
		// The recorded location is the source's own location string, unchanged.
		return new CheckedFileSource<T>(source, source.getLocation(), size, lastModified);
	}

	private static final <T extends FileSource> List<CheckedFileSource<T>> pingFtpHost(final String host, final Iterable<T> fileNames) throws Exception
	{
		// Logs in anonymously with an empty password.
		return pingFtpHost(host, fileNames, "anonymous", "");
	}

	private static final <T extends FileSource> List<CheckedFileSource<T>> pingFtpHost(final String host, final Iterable<T> sources, final String user, final String password) throws Exception
	{
		final List<CheckedFileSource<T>> result = new ArrayList<>();
		final Map<String, FTPFile[]> listings = new HashMap<>();
		final FTPClient client = new FTPClient();

		// Proxy settings are applied before connect so that the connection uses them.
		FtpDownload.setProxyInformation(client);
		// connect sits outside the try, so a failed connect leaves without running the disconnect
		// in finally.
		client.connect(host);

		try
		{
			client.login(user, password);

			for (final T source : sources)
			{
				final String location = source.getLocation();
				final String dir = "/" + DownloadUtil.directory(location);
				final String filename = DownloadUtil.filename(location);

				// Names containing '*' or '[' take the pattern path; all others are queried by
				// exact name.
				if (!filename.contains("*") && !filename.contains("["))
				{

					// fileSize and modifiedDate take a name relative to the current directory, so
					// the session moves there first for each source.
					client.changeDirectory(dir);
					final long size = client.fileSize(filename);
					final Date lastModified = client.modifiedDate(filename);
					result.add(new CheckedFileSource<T>(source, host + dir + "/" + filename, size, lastModified));

				}
				else
				{
					// The file name is a regex in which '*' matches any text; the last matching file is used.
					FTPFile ptn_file = null;
					int ptn_files = 0;
					// For example data_*.gz becomes data_(.*?).gz, in which the dot matches any
					// character, and the whole name must match.
					final Pattern pattern = Pattern.compile(filename.replace("*", "(.*?)"));

					final FTPFile[] files;
					// Listings are cached per directory, so several wildcard sources in one
					// directory cost a single listing.
					if (!listings.containsKey(dir))
					{
						client.changeDirectory(dir);
						files = client.list();
						listings.put(dir, files);
					}
					else
					{
						files = listings.get(dir);
					}

					// The last match in listing order wins, with no sorting by name or date.
					for (final FTPFile file : files)
					{
						if (pattern.matcher(file.getName()).matches())
						{
							ptn_files++;
							ptn_file = file;
						}
					}

					if (ptn_files == 0)
					{
						// A null entry keeps result positions aligned with the input sources.
						result.add(null);
					}
					else
					{
						final long size = ptn_file.getSize();
						final Date lastModified = ptn_file.getModifiedDate();
						// The stored location names the file that actually matched, not the
						// pattern.
						result.add(new CheckedFileSource<T>(source, host + dir + "/" + ptn_file.getName(), size, lastModified));
					}
				}
			}
		}
		finally
		{
			try
			{
				// First tries a disconnect that sends the quit command; if the server answers with
				// an FTP error, it closes the connection without sending it.
				client.disconnect(true);
			}
			catch (final FTPException ex)
			{
				client.disconnect(false);
			}
		}

		return result;
	}

}

/*
 * Records where imported data came from in the history of the imported objects. A PathFunction
 * turns a File into the path string stored in a history parameter, and LOCAL_PATH simply uses
 * File.getPath. The entry methods either add a whole "Imported from file" entry to a ClcObject's
 * history or add a parameter to a HistoryEntry the caller supplies. FileDownloaded marks a file
 * fetched from a cloud URL, so that its source URL, with any user info removed, is stored as well.
 */
package com.zalvevio.api.base.io;

import com.zalvevio.api.base.algorithm.parameter.keys.FileKey;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.io.FileFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public final class ImportUtils
{
	private ImportUtils()
	{
	}

	/**
	 * Decides which path string is recorded for a file; any implementation other than LOCAL_PATH
	 * decides what is stored in place of the local path.
	 */
	public static interface PathFunction
	{
		String getPath(File f);
	}

	public static class LocalPathFunction implements PathFunction
	{

		public static final PathFunction LOCAL_PATH = new LocalPathFunction();

		@Override
		public String getPath(File f)
		{
			return f.getPath();
		}
	}

	public static final String ORIGINAL_RESOURCE = "Original resource";
	public static final String DOWNLOADED_FROM = "Downloaded from";
	public static final String IMPORTED_FROM_FILE = "Imported from file";
	public static final String IMPORTED_BY_IMPORTER = "Imported by";

	public static void addOriginHistoryEntry(File file, ClcObject clcObject, ApplicationContext ctx)
	{
		addOriginHistoryEntry(file, clcObject, LocalPathFunction.LOCAL_PATH, ctx);
	}

	public static void addOriginHistoryEntry(File file, ClcObject clcObject, PathFunction pathFunction,
			ApplicationContext ctx)
	{
		History history = clcObject.getHistory();
		HistoryEntry entry = new HistoryEntry(IMPORTED_FROM_FILE, ctx);
		addOriginHistoryToEntry(entry, file, pathFunction);

		List<HistoryEntry> list = history.getEntries();
		if (list.isEmpty())
		{
			history.addEntry(entry);
		}
		else
		{
			HistoryEntry last = list.get(list.size() - 1);
			// The new entry is merged into the last one when that entry is under about two minutes
			// old. For an entry made 90 seconds ago, now minus two minutes lies 30 seconds before
			// it, so after() is false and the file is added to that last entry; the entry built
			// above is then dropped.
			Calendar rightNow = Calendar.getInstance();
			rightNow.add(Calendar.MINUTE, -2);
			if (rightNow.getTime().after(last.getDate()))
			{
				history.addEntry(entry);
			}
			else
			{
				addOriginHistoryToEntry(last, file, pathFunction);
			}
		}
	}

	private static void addOriginHistoryToEntry(HistoryEntry entry, File file, PathFunction pathFunction)
	{
		entry.addParameterEntry(ORIGINAL_RESOURCE, pathFunction.getPath(file));
		// Downloaded files also get their source URL recorded, with user info stripped.
		if (file instanceof FileDownloaded)
		{
			FileDownloaded downloadedFile = (FileDownloaded) file;
			String cloudSource = getResourceWithoutUserInfo(downloadedFile.cloudSource);
			entry.addParameterEntry(DOWNLOADED_FROM, cloudSource);
		}
	}

	public static void addOriginHistoryEntryIfNotLocal(HistoryEntry historyEntry, FileKey fileKey,
			PathFunction pathFunction)
	{
		File file = fileKey.getFile();
		if (file == null)
			return;

		addOriginHistoryEntryIfNotLocal(historyEntry, fileKey.getShortDescription(), file, pathFunction);
	}

	public static void addOriginHistoryEntryIfNotLocal(HistoryEntry historyEntry, String shortDescription, File file,
			PathFunction pathFunction)
	{
		// An entry is written only when the path function gives a different string than
		// File.getPath, so nothing is recorded when the local path function is passed.
		String path = pathFunction.getPath(file);
		String localPath = LocalPathFunction.LOCAL_PATH.getPath(file);
		if (path.equals(localPath))
			return;

		addOriginHistoryEntry(historyEntry, shortDescription, file, pathFunction);
	}

	public static void addOriginHistoryEntry(HistoryEntry historyEntry, String shortDescription, File file,
			PathFunction pathFunction)
	{
		String path = pathFunction.getPath(file);
		// The key joins the description and the constant: a description "Reads" gives the key
		// "Reads (Original resource)".
		historyEntry.addParameterEntry(shortDescription + " (" + ORIGINAL_RESOURCE + ")", path);
	}

	public static String getResourceWithoutUserInfo(ClcCloudFileUrl cloudFileUrl)
	{
		String clcUrlResource = cloudFileUrl.getResource();
		try
		{
			// The URI is rebuilt from its scheme, host, port, path, query and fragment only, so a
			// user name and password placed before the host are dropped; an absent port is -1 and
			// stays absent.
			URI uri = new URI(clcUrlResource);
			// do not allow user info here
			URI newUri = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(),
					uri.getFragment());
			return newUri.toString();
		}
		catch (URISyntaxException e)
		{
			// A resource that does not parse as a URI is returned unchanged, user info included.
			return clcUrlResource;
		}
	}

	/**
	 * A File that remembers the cloud URL it was downloaded from; the two-argument constructor
	 * leaves downloadedRootFolder null.
	 */
	public static final class FileDownloaded extends File
	{

		private static final long serialVersionUID = 1L;

		public ClcCloudFileUrl cloudSource;
		public File downloadedRootFolder;

		public FileDownloaded(String fileName, ClcCloudFileUrl cloudSource, File downloadedRootFolder)
		{
			super(fileName);
			this.cloudSource = cloudSource;
			this.downloadedRootFolder = downloadedRootFolder;
		}

		public FileDownloaded(String fileName, ClcCloudFileUrl cloudSource)
		{
			super(fileName);
			this.cloudSource = cloudSource;
			this.downloadedRootFolder = null;
		}

		@Override
		public File[] listFiles(FileFilter filter)
		{
			File[] files = super.listFiles(filter);
			if (files == null)
				return null;

			// Children are wrapped again so that files found while walking a downloaded folder
			// keep the same cloud source and root folder; a null from File.listFiles is passed
			// through.
			return Stream.of(files).map(
					file -> new FileDownloaded(file.getPath(), this.cloudSource, this.downloadedRootFolder))
					.toArray(FileDownloaded[]::new);
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = super.hashCode();
			// Only cloudSource is added to the path hash, which matches equals;
			// downloadedRootFolder is ignored by both.
			result = prime * result + Objects.hash(cloudSource);
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			// super.equals has already rejected null and any non-File, so obj is non-null here; a
			// plain File with the same path is still not equal.
			if (getClass() != obj.getClass())
				return false;
			FileDownloaded other = (FileDownloaded) obj;
			return Objects.equals(cloudSource, other.cloudSource);
		}
	}
}

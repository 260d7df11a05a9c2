package com.zalvevio.api.genomics.base.algo.readmapping.indexcache;

import java.io.File;

/**
 * Holds a modification time captured at construction, so later changes to the file are not
 * reflected.
 */
public class FileWithModificationDate implements Comparable<FileWithModificationDate> {
	private final File file;
	private final long lastModificationDate;

	public FileWithModificationDate(File file, long lastModificationDate) {
		this.file = file;
		this.lastModificationDate = lastModificationDate;
	}

	public File getFile() {
		return file;
	}

	public long getLastModificationDate() {
		return lastModificationDate;
	}

	/**
	 * Long.compare avoids the overflow that subtracting two timestamps could cause.
	 */
	@Override
	public int compareTo(FileWithModificationDate o) {
		// we want to compare based on modification date; the older ones early in the list and the newer ones late in the list
		return Long.compare(lastModificationDate, o.lastModificationDate);
	}
}

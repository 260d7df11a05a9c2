/*
 * Wraps another FileSource with a resolved location, a checked size and a last-modified time.
 * getLocation and getSize answer from these stored values, while name, protocol, provider and md5
 * come from the wrapped source, which getOriginalSource returns.
 */
package com.zalvevio.api.clc.download;

import java.util.Date;

/**
 * A {@link CheckedFileSource} holds additional information on the size of the file 
 * and when it was last modified
 */
public class CheckedFileSource<T extends FileSource> implements FileSource {

	private final T originalSource;
	private final String resolvedLocation;
	private final long size;
	private final long lastModified;
	
	CheckedFileSource(T originalSource, String resolvedLocation, long size, Date lastModified) {
    // The Date is stored as milliseconds since the epoch through getTime, so a null Date throws
    // NullPointerException.
    this(originalSource, resolvedLocation, size, lastModified.getTime());
	}

	CheckedFileSource(T originalSource, String resolvedLocation, long size, long lastModified) {
    this.originalSource = originalSource;
    this.resolvedLocation = resolvedLocation;
    this.size = size;
    this.lastModified = lastModified;
  }
	
	@Override
	public String getName() {
		return originalSource.getName();
	}

	@Override
	public String getProtocol() {
		return originalSource.getProtocol();
	}

	@Override
	public String getLocation() {
		return resolvedLocation;
	}

	@Override
	public String getProvider() {
		return originalSource.getProvider();
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public String getMd5() {
		return originalSource.getMd5();
	}

	public long getLastModified() {
		return lastModified;
	}

	public T getOriginalSource() {
		return originalSource;
	}

}

package com.zalvevio.api.genomics.base.referencedata.download;

import com.zalvevio.api.clc.referencedata.ReferenceDataLocation;

/**
 * 
 * Class that holds information about a request to download reference data.
 * 
 *
 */
public class ReferenceDataItemDownloadRequest {

	private final String url;
	private final String md5sum;
	private final String path;
	private final String targetName;
	private final ReferenceDataLocation location;
	
	/**
	 * No argument is checked, so any field may be null; md5sum is null when the checksum is
	 * unknown.
	 */
	public ReferenceDataItemDownloadRequest(String url, String md5sum, String path,
			String targetName, ReferenceDataLocation location) {
		super();
		this.url = url;
		this.md5sum = md5sum;
		this.path = path;
		this.targetName = targetName;
		this.location = location;
	}

	/**
	 * Download url.
	 * @return
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * MD5 checksum for the file or null if unknown.
	 * @return
	 */
	public String getMd5sum() {
		return md5sum;
	}

	/**
	 * Relative path to the file.
	 * @return
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Unique name of the element/item when it is added to the data store.
	 * @return
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * @return the location
	 */
	public ReferenceDataLocation getLocation() {
		return location;
	}
	
	
	@Override
	public String toString() {
		// Only the url is shown, so requests for different targets with the same url print alike.
		return url;
	}
	
	
	
}

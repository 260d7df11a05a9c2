package com.zalvevio.api.genomics.base.referencedata.download;

/**
 * 
 * Interface that describe the current status of an ongoing download of large reference data.
 * 
 *
 */
public interface ReferenceDataItemDownloadStatus {

	/**
	 * Current progress between 0 and 1 inclusive. 
	 * @return
	 */
	public double getProgress();


	/**
	 * Whether the download is still in progress follows from isActive on this type.
	 */
	public ReferenceDataItemDownloadStatusType getStatusType();
	
	public String getCurrentActivity();
	
	public String getFailedMessage();


}

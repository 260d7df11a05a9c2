package com.zalvevio.api.genomics.base.referencedata.download;

/**
 * 
 * Enum for the different states for ongoing downloads of large reference data items.
 * 
 *
 */
public enum ReferenceDataItemDownloadStatusType {
	/**
	 * ENQUEUED, RUNNING and SUSPENDED count as active; every other state, UNKNOWN included, does
	 * not.
	 */
	ENQUEUED(true),
	RUNNING(true),
	SUSPENDED(true),
	COMPLETED(false),
	CANCELLED(false),
	FAILED(false),
	UNKNOWN(false);
	
	
	private final boolean active;
	
	private ReferenceDataItemDownloadStatusType(boolean active) {
		this.active = active;
	}
	
	public boolean isActive() {
		return active;
	}
}

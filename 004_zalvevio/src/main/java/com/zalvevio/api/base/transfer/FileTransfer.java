package com.zalvevio.api.base.transfer;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.io.File;

/**
 * Represents a file to be transfered between a local url and a ClcCloudFileUrl
 * 
 */
public interface FileTransfer {
	
	/**
	 * Status of a file transfer
	 *
	 */
	public static enum Status {
		/**
		 * These are the same constant names as FileTransferSet.Status, but a separate type, so
		 * values must be mapped by name between the two.
		 */
		NOT_STARTED,
		IN_TRANSFER,
		DONE,
		ABORTED,
		FAILED
	}
	
	/**
	 * Direction of a file transfer
	 */
	public static enum Direction {
		/**
		 * This gives the way the local file and the ClcCloudFileUrl relate in one transfer.
		 */
		UPLOAD,
		DOWNLOAD
	}

	/**
	 * Description of the transfer
	 */
	public String getDescription();
	
	/**
	 * 
	 * @return Status of transfer
	 */
	public Status getStatus();
	
	/**
	 * Direction of transfer
	 */
	public Direction getDirection();
	
	/**
	 * Get local file
	 */
	public File getLocalFile();
	
	/**
	 * Get ClcCloudfileUrl
	 */
	public ClcCloudFileUrl getClcCloudFileUrl();
	
	/**
	 * 
	 * @return percent transferred of this single file
	 */
	public double getPercentTransferred();

}

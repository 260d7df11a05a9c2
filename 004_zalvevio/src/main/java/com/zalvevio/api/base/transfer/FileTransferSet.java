package com.zalvevio.api.base.transfer;

import java.util.Collection;

/**
 * Groups several FileTransfer objects. Status and percentage cover all of them together.
 */
public interface FileTransferSet {

	/**
	 * Status of all files in transfer
	 */
	public static enum Status {
		NOT_STARTED,
		IN_TRANSFER,
		DONE,
		ABORTED,
		FAILED
	}

	public Status getStatus();

	/**
	 *
	 * @return percent transferred for all files in this transfer set.
	 */
	public double getPercentTransferred();

	/**
	 *
	 * @return produce a collection of files to transfer
	 */
	public Collection<FileTransfer> getFilesToTransfer();

	/**
	 * 
	 * @return exception if the transfer failed.
	 */
	public Exception getException();

}

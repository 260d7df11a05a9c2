package com.zalvevio.api.base.persistence;

import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;

/**
 * Thrown when an attempt is made to activate a ReaderLock that is not in a state to be used.
 */
public class ReaderLockException extends PersistenceException {

	private static final long serialVersionUID = 1207863282196008858L;

	private final PermissionToolsBasic.ReaderLock readerLock;

	public ReaderLockException(final PermissionToolsBasic.ReaderLock readerLock, final String beLockedPhrase) {
		// The lock builds the message from the phrase. A null readerLock makes this constructor
		// throw NullPointerException.
		super(readerLock.getNotLockedMessage(beLockedPhrase));
		this.readerLock = readerLock;
	}

	/** Retrieve the ReaderLock that was used when triggering this exception. */
	public PermissionToolsBasic.ReaderLock getReaderLock() {
		return readerLock;
	}

}

package com.zalvevio.server.model;

import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Implemented by processes that need cleanup once they are removed.
 */
public interface CleanupWhenProcessRemoved {

	/**
	 * after this process is removed from the queue, perform these cleanup tasks
	 * @throws ServiceException
	 */
	void processRemovedAfterThiscleanup() throws ServiceException;

}

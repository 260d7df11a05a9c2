package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.login.LoginListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Listener that clears the cached recycle bin settings after a successful server login, so they
 * are checked again.
 * 
 * @see RecycleBinNavigatorListener
 * @see RecycleBinOptions
 */
final class RecycleBinLoginListener implements LoginListener {
	@Override
	public void loginSucceeded(CLCClientSession session, SecurityWarnings warnings) {
		// The caches are cleared only after a successful login. Failed logins below leave them
		// untouched.
		RecycleBinOptions.clearCaches();
	}

	@Override
	public void loginFailedServiceException(ServiceException exception) {}

	@Override
	public void loginFailedNotAuthorized(ServiceException exception) {}
}

package com.zalvevio.plugins.persistencemodelnavigator;

import com.zalvevio.api.server.facade.model.SecurityWarnings;
import com.zalvevio.api.server.facade.model.login.LoginListener;
import com.zalvevio.client.thin.model.CLCClientSession;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Listener that reloads the recycle bin visibility settings 
 * after a successful server login.
 * 
 * @see RecycleBinNavigatorListener
 * @see RecycleBinVisibility
 */
final class RecycleBinLoginListener implements LoginListener {
	@Override
	public void loginSucceeded(CLCClientSession session, SecurityWarnings warnings) {
		// Settings are reloaded only after a successful login. Failed logins below leave the
		// current settings untouched.
		RecycleBinVisibility.loadVisibility();
	}

	@Override
	public void loginFailedServiceException(ServiceException exception) {}

	@Override
	public void loginFailedNotAuthorized(ServiceException exception) {}
}

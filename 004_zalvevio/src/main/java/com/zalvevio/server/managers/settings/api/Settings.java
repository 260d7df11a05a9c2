package com.zalvevio.server.managers.settings.api;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.server.model.CLCServerApplicationSession;

/**
 * An abstract class to create a generic SettingManager
 */
public abstract class Settings {

	/** The settings API to be delegated */
	private SettingsApi settingApi;

	/**
	 * The session whose username and admin flag subclasses use when they build the API.
	 */
	protected CLCServerApplicationSession user;

	public Settings(CLCServerApplicationSession user) {
		this.user = user;
	}

	/**
	 * Creates the api to perform local or remote calls depending upon if it is
	 * a master or executor task
	 * 
	 * @return the implementation of the Settings API
	 * @throws ServiceException
	 */
	public SettingsApi getSettingApi() throws ServiceException {
		// create it the first time, delay loading

		try {
			// Built on the first call and reused after that. If creation throws, nothing is stored
			// and the next call tries again.
			if (settingApi == null) {
				settingApi = createApi();
			}
		} catch (ServiceException e) {
			throw toServiceException(e);
		}
		return settingApi;

	}

	/**
	 * Method to be implemented by subclasses where each specific implementation
	 * is returned.
	 */
	public abstract SettingsApi createApi() throws ServiceException;

	/**
	 * Returns the given service exception unchanged.
	 */
	private static ServiceException toServiceException(ServiceException e) {
		return e;
	}
}

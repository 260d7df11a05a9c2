package com.zalvevio.api.clientserver.settings.bean;

import com.zalvevio.api.clientserver.settings.bean.impl.SettingBeanFacadeAsync;
import com.zalvevio.api.clientserver.settings.bean.model.SettingsApiBeanAsync;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.SettingsApi;

/**
 * Utility class for tieing a remote or local implementation of the Settings API to a specific bean type. Subclasses
 * decide which implementation is used by implementing {@link #createApi()}.<br />
 * The {@link Settings#getFacade()} method creates the facade on its first call and returns the same instance
 * afterwards.
 */
public abstract class Settings<T> {

	private SettingBeanFacadeAsync<T> facade;

	protected Class<T> beanType;

	public Settings(Class<T> beanType) {
		this.beanType = beanType;
	}

	/**
	 * Creates the settings API the facade delegates to, giving either remote (server) or local access.
	 *
	 * @return an API referencing programmatically server or local access
	 * @throws ServiceException
	 *             if the API cannot be created
	 */
	protected abstract SettingsApi createApi() throws ServiceException;

	/**
	 * The API is created only on a call that finds no facade. If createApi throws, nothing is
	 * cached and the next call tries again.
	 */
	public final SettingsApiBeanAsync<T> getFacade() throws ServiceException {
		if (this.facade == null) {
			this.facade = new SettingBeanFacadeAsync<T>(beanType, createApi());
		}

		return this.facade;
	}

	@Override
	public String toString() {
		// Shows null for the facade until getFacade has succeeded once.
		return "Settings [facade=" + facade + ", beanType=" + beanType + "]";
	}
}

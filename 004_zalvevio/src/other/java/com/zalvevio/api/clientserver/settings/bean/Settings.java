/*
 * Subclasses supply a SettingsApi through createApi, and getFacade wraps it with the bean type in
 * a SettingBeanFacadeAsync that is built on first use and reused afterwards.
 */
package com.zalvevio.api.clientserver.settings.bean;

import com.zalvevio.api.clientserver.settings.bean.impl.SettingBeanFacadeAsync;
import com.zalvevio.api.clientserver.settings.bean.model.SettingsApiBeanAsync;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.SettingsApi;

public abstract class Settings<T> {
	
	protected Class<T> beanType;
	private SettingBeanFacadeAsync<T> facade;
	public Settings(Class<T> type) {
		this.beanType = type;
	}
	
	public final SettingsApiBeanAsync<T> getFacade() throws ServiceException {
		// If createApi throws, facade stays null and the next call tries again.
		if (facade == null) {
			SettingsApi createApi = createApi();
			facade = new SettingBeanFacadeAsync<T>(beanType, createApi);
		}
		return facade;
	}

	protected abstract SettingsApi createApi() throws ServiceException;

	@Override
	public String toString() {
		return "Settings [facade=" + facade + ", beanType=" + beanType + "]";
	}
}

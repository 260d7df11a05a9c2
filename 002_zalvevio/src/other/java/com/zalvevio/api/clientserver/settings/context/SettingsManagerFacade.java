/*
 * Binds one SettingsContext to a SettingsManager so callers of the SettingsApi methods need not
 * pass the context; each method forwards its arguments and the stored context to the manager and
 * returns its result unchanged.
 */
package com.zalvevio.api.clientserver.settings.context;

import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.Setting;
import com.zalvevio.client.thin.model.settings.SettingKey;
import com.zalvevio.client.thin.model.settings.SettingPersisted;
import com.zalvevio.client.thin.model.settings.SettingScope;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.client.thin.model.settings.SettingsPersisted;

public class SettingsManagerFacade implements SettingsApi {

	private SettingsManager sm;
	/**
	 * Fixed at construction, so every write, read, removal and listing through one facade uses the
	 * same user id and admin flag.
	 */
	private SettingsContext sc;

	public SettingsManagerFacade(SettingsContext sc, SettingsManager sm) {
		this.sc = sc;
		this.sm = sm;
	}

	@Override
	public SettingPersisted settingWrite(Setting setting, SettingScope scope) throws ConcurrentUpdateException,
			NotAuthorizedException, ServiceException {
		return sm.settingWrite(setting, scope, sc);
	}

	@Override
	public SettingPersisted settingRead(SettingKey key) throws ObjectNotFoundException, ServiceException {
		return sm.settingRead(key, sc);
	}

	@Override
	public SettingPersisted settingRemove(SettingKey key) throws ObjectNotFoundException, NotAuthorizedException,
			ServiceException {
		return sm.settingRemove(key, sc);
	}

	@Override
	public SettingsPersisted settingsList() throws ServiceException {
		return sm.settingsList(sc);
	}

}

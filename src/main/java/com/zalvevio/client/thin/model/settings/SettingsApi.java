/*
 * Declares reading, removing, writing and listing settings, with each single-setting call
 * returning a SettingPersisted and the listing returning SettingsPersisted.
 */
package com.zalvevio.client.thin.model.settings;

import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface SettingsApi {

    SettingPersisted settingRead(SettingKey settingKey) throws ObjectNotFoundException, ServiceException;

    SettingPersisted settingRemove(SettingKey settingKey) throws ObjectNotFoundException, NotAuthorizedException, ServiceException;

    /**
     * The scope is passed beside the Setting rather than inside it; besides ServiceException, the
     * write declares ConcurrentUpdateException and NotAuthorizedException, which callers must
     * handle or rethrow.
     */
    SettingPersisted settingWrite(Setting setting, SettingScope settingScope) throws ConcurrentUpdateException, NotAuthorizedException, ServiceException;

    SettingsPersisted settingsList() throws ServiceException;
}

/*
 * Implements SettingsApi by binding one SettingsContext to a SettingsManager, so callers use the
 * settings operations without passing a user id or admin flag. Each method forwards its arguments
 * plus the stored context and returns or throws whatever the manager does, so all authorization
 * checks happen in the manager.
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

/**
 * Simple facade for SettingsManager: add SettingsContext to settings* methods.
 */
public class SettingsManagerFacade implements SettingsApi {
    private SettingsManager sm;
    /**
     * Fixed for the facade's lifetime, so every call acts as this one user with this user's admin
     * flag.
     */
    private SettingsContext sc;

    /**
     * Neither argument is checked here, so a null manager fails only on the first call.
     */
    public SettingsManagerFacade(SettingsContext settingsContext, SettingsManager settingsManager) {
        this.sc = settingsContext;
        this.sm = settingsManager;
    }

    @Override
    public SettingPersisted settingWrite(Setting setting, SettingScope settingScope) throws ConcurrentUpdateException, NotAuthorizedException, ServiceException {
        return sm.settingWrite(setting, settingScope, sc);
    }

    @Override
    public SettingPersisted settingRead(SettingKey settingKey) throws ObjectNotFoundException, ServiceException {
        return sm.settingRead(settingKey, sc);
    }

    @Override
    public SettingPersisted settingRemove(SettingKey settingKey) throws ObjectNotFoundException, NotAuthorizedException, ServiceException {
        return sm.settingRemove(settingKey, sc);
    }

    @Override
    public SettingsPersisted settingsList() throws ServiceException {
        return sm.settingsList(sc);
    }
}

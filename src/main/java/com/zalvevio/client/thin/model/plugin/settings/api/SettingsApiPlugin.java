/*
 * Declares the operations on plugin settings. Read and remove take an id, write takes a whole
 * PluginSettings, and list takes no argument and returns a list. Each operation reports failure
 * through its declared exceptions.
 */
package com.zalvevio.client.thin.model.plugin.settings.api;

import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingValidationException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId;

import java.util.List;

public interface SettingsApiPlugin {

    PluginSettings settingRead(PluginSettingsId settingsId) throws ObjectNotFoundException, ServiceException;

    PluginSettings settingRemove(PluginSettingsId settingsId) throws ObjectNotFoundException, NotAuthorizedException, ServiceException;

    /**
     * Unlike read and remove, write declares ConcurrentUpdateException and
     * PluginSettingValidationException but not ObjectNotFoundException, so callers must handle
     * those two in its place.
     */
    PluginSettings settingWrite(PluginSettings settings) throws ConcurrentUpdateException, NotAuthorizedException, PluginSettingValidationException, ServiceException;

    List<PluginSettings> settingsList() throws NotAuthorizedException, ServiceException;
}

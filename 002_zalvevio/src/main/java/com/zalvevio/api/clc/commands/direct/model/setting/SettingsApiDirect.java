/*
 * Declares the settings operations (write a setting under a scope, read or remove one by key, list
 * all) for a type that is also a DirectServerCommand, so one implementation can serve both roles.
 */
package com.zalvevio.api.clc.commands.direct.model.setting;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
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

public interface SettingsApiDirect extends SettingsApi, DirectServerCommand {

    /**
     * Writing takes a scope along with the setting and returns its persisted form; it can fail on
     * a concurrent update or on authorization.
     */
    @Override
    SettingPersisted settingWrite(Setting setting, SettingScope scope) throws ConcurrentUpdateException, NotAuthorizedException, ServiceException;

    @Override
    SettingPersisted settingRead(SettingKey settingKey) throws ObjectNotFoundException, ServiceException;

    /**
     * Unlike read, removal can also fail on authorization; an override cannot widen its parent's
     * checked exceptions, so callers of this type need only these.
     */
    @Override
    SettingPersisted settingRemove(SettingKey settingKey) throws ObjectNotFoundException, NotAuthorizedException, ServiceException;

    @Override
    SettingsPersisted settingsList() throws ServiceException;
}

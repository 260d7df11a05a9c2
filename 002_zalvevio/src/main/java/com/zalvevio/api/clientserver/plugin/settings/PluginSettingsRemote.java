/*
 * Implements the plugin settings API by passing each of the four operations straight to the server
 * facade and returning its result unchanged. No validator lookup, hidden-value encryption or
 * transient-default fallback happens here, unlike in the abstract settings base. Every exception
 * the facade declares reaches the caller as is.
 */
package com.zalvevio.api.clientserver.plugin.settings;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.exceptions.ConcurrentUpdateException;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ObjectNotFoundException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingValidationException;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettings;
import com.zalvevio.client.thin.model.plugin.settings.PluginSettingsId;
import com.zalvevio.client.thin.model.plugin.settings.api.SettingsApiPlugin;

import java.util.List;

public class PluginSettingsRemote implements SettingsApiPlugin {

    /**
     * Must be non-null before any operation is called, or each call ends in a
     * NullPointerException.
     */
    private CLCServerFacade serverFacade;

    public PluginSettingsRemote(CLCServerFacade serverFacade) {
        this.serverFacade = serverFacade;
    }

    @Override
    public PluginSettings settingWrite(PluginSettings settings)  throws ConcurrentUpdateException, NotAuthorizedException, PluginSettingValidationException, ServiceException {
        return serverFacade.settingWrite(settings);
    }

    @Override
    public PluginSettings settingRead(PluginSettingsId id) throws ObjectNotFoundException, ServiceException {
        return serverFacade.settingRead(id);
    }

    @Override
    public PluginSettings settingRemove(PluginSettingsId id)  throws ObjectNotFoundException, NotAuthorizedException, ServiceException {
        return serverFacade.settingRemove(id);
    }

    @Override
    public List<PluginSettings> settingsList() throws NotAuthorizedException, ServiceException {
        return serverFacade.settingsList();
    }


    

}

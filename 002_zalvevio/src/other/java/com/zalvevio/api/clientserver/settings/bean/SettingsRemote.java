/*
 * Supplies a SettingsApi whose calls go to a server: createApi builds a ServerDirectCommandFactory
 * from the bean type's class loader and the server facade and asks it for an object implementing
 * SettingsApiDirect, which is returned as the SettingsApi.
 */
package com.zalvevio.api.clientserver.settings.bean;

import com.zalvevio.api.clc.commands.direct.model.setting.SettingsApiDirect;
import com.zalvevio.api.server.command.direct.ServerDirectCommandFactory;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.settings.SettingsApi;

public class SettingsRemote<T> extends Settings<T> {

    private CLCServerFacade serverFacade;

    public SettingsRemote(Class<T> type, CLCServerFacade serverFacade) {
        super(type);
        this.serverFacade = serverFacade;
    }

    @Override
    protected SettingsApi createApi() {
        // Relies on beanType, set by the superclass constructor, being non-null when createApi
        // runs.
        ClassLoader classlinker = beanType.getClassLoader();
        ServerDirectCommandFactory factory = new ServerDirectCommandFactory(classlinker, serverFacade);
        SettingsApiDirect settingsApi = (SettingsApiDirect) factory.createDirectServerCommand(SettingsApiDirect.class);
        return settingsApi;
    }

}

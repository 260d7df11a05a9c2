/*
 * Gives one user session lazy access to a SettingsApi built for that user's context.
 */
package com.zalvevio.server.managers.direct;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.settings.SettingsApi;
import com.zalvevio.server.managers.settings.SettingsApiFactory;
import com.zalvevio.server.model.CLCServerApplicationSession;

public class SettingsManagerDirect extends ManagerProxy
{
    private SettingsApi settingsApi;

    public SettingsManagerDirect(CLCServerApplicationSession _userContext) {
        super(_userContext);
    }

    public SettingsApi getSettingsApi() throws ServiceException {
        try {
            // Created on the first call and reused afterwards; if the factory throws, the field
            // stays null and the next call tries again.
            if ((settingsApi == null)) {
                settingsApi = SettingsApiFactory.createSettingsApi(userContext);
            }
        } catch (ServiceException serviceException) {
            throw serviceException;
        }
        return settingsApi;
    }
}

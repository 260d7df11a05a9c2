/*
 * Gives direct server commands access to server services: file, persistence and settings managers,
 * maintenance, the local and master facades, and creation of other direct commands by class. Each
 * accessor can throw ServiceException.
 */
package com.zalvevio.server.model.command.direct;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.admin.maintenance.ServerMaintenanceApi;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.direct.PersistenceModelDirect;
import com.zalvevio.server.managers.direct.SafeFileManagerDirect;
import com.zalvevio.server.managers.direct.SettingsManagerDirect;

import java.net.MalformedURLException;

public interface DirectServerContext {

    public SafeFileManagerDirect getSafeFileManagerDirect() throws ServiceException;

    public PersistenceModelDirect getPersistenceModelDirect() throws ServiceException;

    CLCServerFacade getLocalServerFacade() throws ServiceException;

    SettingsManagerDirect getSettingsManagerDirect() throws ServiceException;

    ServerMaintenanceApi getServerMaintenanceApi() throws ServiceException;
    <T extends DirectServerCommand> T createDirectCommandInstance(Class<T> clazz) throws ServiceException;

    /**
     * Can also fail with MalformedURLException.
     */
    CLCServerFacade getMasterFacade() throws ServiceException, MalformedURLException;
}

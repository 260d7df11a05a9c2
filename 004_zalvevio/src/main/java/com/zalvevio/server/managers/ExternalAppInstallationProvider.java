package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.NotAuthorizedException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Classes implementing this interface provide access to the persistent
 * store that holds the installed external commands.
 */
public interface ExternalAppInstallationProvider {


    /**
     * Reads the installed external commands currently held in the store.
     */
    TemplateCommandManagerConfiguration readInstalledTemplateCommands() throws ServiceException;

    /**
     * Writes toWrite back as the installed commands. Throws NotAuthorizedException if access rules
     * prevent the write.
     */
    void writeInstalledTemplateCommands(TemplateCommandManagerConfiguration toWrite) throws NotAuthorizedException, ServiceException;
}

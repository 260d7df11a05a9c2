/*
 * Gives access to the installed template command that backs an external application.
 */
package com.zalvevio.api.clientserver.transformation;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.InstalledTemplateCommand;

public interface ExternalApplicationProvider {
    /**
     * @return The backing {@link InstalledTemplateCommand}
     */
    InstalledTemplateCommand getExternalApplication();

}

/*
 * Keeps the list of installed template commands as one server configuration module, with a getter
 * and setter for it.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TemplateCommandManagerConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, and the getter returns this list itself; nothing here prevents two entries
     * based on the same template id.
     */
    private List<InstalledTemplateCommand> installedTemplateCommands = new ArrayList<>();

    public TemplateCommandManagerConfiguration() {
    }

    public List<InstalledTemplateCommand> getInstalledTemplateCommands() {
        return installedTemplateCommands;
    }

    public void setInstalledTemplateCommands(List<InstalledTemplateCommand> installedTemplateCommands) {
        this.installedTemplateCommands = installedTemplateCommands;
    }
}

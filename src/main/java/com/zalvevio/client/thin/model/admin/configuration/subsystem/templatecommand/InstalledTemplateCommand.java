/*
 * Records one installed template command: the id of the template it is based on, a reference to
 * the new command, its configuration revision and whether it is enabled. The two-argument
 * constructor fills only the template id and the command reference. The revision stays null and
 * enabled stays false until their setters run.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.admin.configuration.ConfigurationRevision;
import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class InstalledTemplateCommand implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ConfigurationRevision configurationRevision;
    /**
     * Null after the no-argument constructor; the setter replaces the reference without copying
     * what it points to.
     */
    private ServerCommandReference newTemplateCommand;
    private String templateCommandIdBasedUpon;
    private boolean enabled;

    public InstalledTemplateCommand() {
    }

    public InstalledTemplateCommand(String templateCommandIdBasedUpon, ServerCommandReference newTemplateCommand) {
        this.templateCommandIdBasedUpon = templateCommandIdBasedUpon;
        this.newTemplateCommand = newTemplateCommand;
    }

    public ConfigurationRevision getConfigurationRevision() {
        return configurationRevision;
    }

    public ServerCommandReference getNewTemplateCommand() {
        return newTemplateCommand;
    }

    public String getTemplateCommandIdBasedUpon() {
        return templateCommandIdBasedUpon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setConfigurationRevision(ConfigurationRevision configurationRevision) {
        this.configurationRevision = configurationRevision;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNewTemplateCommand(ServerCommandReference newTemplateCommand) {
        this.newTemplateCommand = newTemplateCommand;
    }

    public void setTemplateCommandIdBasedUpon(String templateCommandIdBasedUpon) {
        this.templateCommandIdBasedUpon = templateCommandIdBasedUpon;
    }
}

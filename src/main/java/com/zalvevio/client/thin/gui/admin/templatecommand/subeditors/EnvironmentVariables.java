package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

public class EnvironmentVariables implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;
    private java.lang.Object environmentVariables;

    public EnvironmentVariables() {
    }

    public EnvironmentVariables(java.lang.Object environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    public void addStyleName(java.lang.String arg0) {
        // TODO-THIN
    }

    public void setEnabled(boolean arg0) {
        this.enabled = arg0;
    }
}

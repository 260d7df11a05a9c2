package com.zalvevio.client.thin.model.command.workflow;

public class MigrationResults implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object migrations;
    private boolean withErrors;
    private boolean committed;

    public MigrationResults() {
    }

    public java.lang.Object getMigrations() {
        return migrations;
    }

    public boolean isWithErrors() {
        return withErrors;
    }

    public void setCommitted(boolean arg0) {
        this.committed = arg0;
    }

    public void setWithErrors(boolean arg0) {
        this.withErrors = arg0;
    }
}

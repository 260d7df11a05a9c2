/*
 * Gathers several migration records with two overall flags. Both flags start false. The shown code
 * sets withErrors only through its setter and never works it out from the errors lists of the
 * entries. The migrations list starts empty and is returned live.
 */
package com.zalvevio.client.thin.model.command.workflow;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MigrationResults implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<MigrationResult> migrations = new ArrayList<>();
    private boolean committed;
    private boolean withErrors;

    public MigrationResults() {
    }

    public List<MigrationResult> getMigrations() {
        return migrations;
    }

    public boolean isCommitted() {
        return committed;
    }

    public boolean isWithErrors() {
        return withErrors;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public void setMigrations(List<MigrationResult> migrations) {
        this.migrations = migrations;
    }

    public void setWithErrors(boolean withErrors) {
        this.withErrors = withErrors;
    }
}

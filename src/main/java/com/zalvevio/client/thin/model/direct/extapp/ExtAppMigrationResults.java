package com.zalvevio.client.thin.model.direct.extapp;

public class ExtAppMigrationResults implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ExtAppMigrationResults() {
    }
}

package com.zalvevio.client.thin.model.direct.extapp;

public class ExtAppMigrationRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ExtAppMigrationRequest() {
    }
}

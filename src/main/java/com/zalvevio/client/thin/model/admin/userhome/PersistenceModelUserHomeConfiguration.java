package com.zalvevio.client.thin.model.admin.userhome;

public class PersistenceModelUserHomeConfiguration implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public PersistenceModelUserHomeConfiguration() {
    }
}

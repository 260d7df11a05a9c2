package com.zalvevio.client.thin.model.admin.userhome;

public class UserHomeConfigurationWrite implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public UserHomeConfigurationWrite() {
    }
}

/*
 * Stores, as a server configuration module, a root password string and a map from string keys to
 * password strings.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.users;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String rootPassword;
    /**
     * A HashMap, so putting an existing key replaces its value and the iteration order is not
     * fixed; the getter returns this map itself.
     */
    private Map<String, String> userPasswordMap = new HashMap<>();

    public UserConfiguration() {
    }

    public String getRootPassword() {
        return rootPassword;
    }

    public Map<String, String> getUserPasswordMap() {
        return userPasswordMap;
    }

    public void setRootPassword(String rootPassword) {
        this.rootPassword = rootPassword;
    }

    public void setUserPasswordMap(Map<String, String> userPasswordMap) {
        this.userPasswordMap = userPasswordMap;
    }
}

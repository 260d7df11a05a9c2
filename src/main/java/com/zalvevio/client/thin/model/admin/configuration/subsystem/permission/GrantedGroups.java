package com.zalvevio.client.thin.model.admin.configuration.subsystem.permission;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The groups granted access to one protected resource of the server API: a command or a module's
 * sub-configuration, as the key type and key say.
 */
public class GrantedGroups implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private KeyType keyType;
    private String key;
    private Set<String> groupNames = new HashSet<>();

    public GrantedGroups() {
    }

    public GrantedGroups(KeyType keyType, String key) {
        this.keyType = keyType;
        this.key = key;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getKey() {
        return key;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }

    public void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setGroupNames(Set<String> groupNames) {
        this.groupNames = groupNames;
    }
}

package com.zalvevio.client.thin.model.command;

public class SharingPreferences implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.Set<java.lang.String> nameOfGrantedGroups;

    public SharingPreferences() {
    }

    public java.util.Set<java.lang.String> getNameOfGrantedGroups() {
        return nameOfGrantedGroups;
    }
}

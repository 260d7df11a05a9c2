/*
 * Light description of a plugin, made of a class key, an implementing class name, a display name
 * and a numeric version. The version is a double that reads 0.0 until set. All values are stored
 * and returned as given.
 */
package com.zalvevio.client.thin.model.direct.pluginmanager;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ClcPluginThin implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String classKey;
    private String implementingClassName;
    private String name;
    private double version;

    public ClcPluginThin() {
    }

    /**
     * The version comes first here but last among the fields. For example, new ClcPluginThin(1.5,
     * "k", "a.B", "n") sets version 1.5, classKey "k", implementingClassName "a.B" and name "n".
     */
    public ClcPluginThin(double version, String classKey, String implementingClassName, String name) {
        this.version = version;
        this.classKey = classKey;
        this.implementingClassName = implementingClassName;
        this.name = name;
    }

    public String getClassKey() {
        return classKey;
    }

    public String getImplementingClassName() {
        return implementingClassName;
    }

    public String getName() {
        return name;
    }

    public double getVersion() {
        return version;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
    }

    public void setImplementingClassName(String implementingClassName) {
        this.implementingClassName = implementingClassName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(double version) {
        this.version = version;
    }
}

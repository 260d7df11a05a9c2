/*
 * Pairs a class key with the list of ClcPluginThin entries registered under it, as a bean for Java
 * serialization and GWT RPC.
 */
package com.zalvevio.client.thin.model.direct.pluginmanager;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RegisteredPlugin implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String classKey;
    /**
     * Starts as an empty list, so a bean made by the no-argument constructor returns a non-null
     * list.
     */
    private List<ClcPluginThin> plugins = new ArrayList<>();

    public RegisteredPlugin() {
    }

    /**
     * Keeps the given list itself, not a copy; a null argument replaces the default empty list
     * with null.
     */
    public RegisteredPlugin(String classKey, List<ClcPluginThin> plugins) {
        this.classKey = classKey;
        this.plugins = plugins;
    }

    public String getClassKey() {
        return classKey;
    }

    public List<ClcPluginThin> getPlugins() {
        return plugins;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
    }

    public void setPlugins(List<ClcPluginThin> plugins) {
        this.plugins = plugins;
    }
}

/*
 * Carries the registered plugins that were found. The list starts empty, so a result with no
 * matches reads as zero entries rather than null, and the getter returns the live list.
 */
package com.zalvevio.client.thin.model.direct.pluginmanager;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetRegisteredPluginsResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<RegisteredPlugin> registeredPlugins = new ArrayList<>();

    public GetRegisteredPluginsResult() {
    }

    public List<RegisteredPlugin> getRegisteredPlugins() {
        return registeredPlugins;
    }

    public void setRegisteredPlugins(List<RegisteredPlugin> registeredPlugins) {
        this.registeredPlugins = registeredPlugins;
    }
}

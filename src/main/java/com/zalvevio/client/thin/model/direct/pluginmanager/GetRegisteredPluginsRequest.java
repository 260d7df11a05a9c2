/*
 * Carries the plugin ids to look up. The list starts empty and is returned live, and a setter
 * replaces it with whatever list it is given.
 */
package com.zalvevio.client.thin.model.direct.pluginmanager;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetRegisteredPluginsRequest implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<String> pluginIds = new ArrayList<>();

    public GetRegisteredPluginsRequest() {
    }

    public List<String> getPluginIds() {
        return pluginIds;
    }

    public void setPluginIds(List<String> pluginIds) {
        this.pluginIds = pluginIds;
    }
}

package com.zalvevio.client.thin.model.direct.pluginmanager;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

public class RegisteredPlugin implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    private String classKey;
    private List<ClcPluginThin> thinList;

    public RegisteredPlugin() {
    }

    public RegisteredPlugin(String classKey, List<ClcPluginThin> thinList) {
        this.classKey = classKey;
        this.thinList = thinList;
    }
}

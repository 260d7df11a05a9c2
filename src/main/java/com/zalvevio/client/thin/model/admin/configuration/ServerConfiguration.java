/*
 * Base bean for module configurations; it records only which ServerConfigurationModule it belongs
 * to, and createDefault in that enum sets it on every instance it builds.
 */
package com.zalvevio.client.thin.model.admin.configuration;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ServerConfiguration implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ServerConfigurationModule moduleType;

    public ServerConfiguration() {
    }

    public ServerConfigurationModule getModuleType() {
        return moduleType;
    }

    public void setModuleType(ServerConfigurationModule moduleType) {
        this.moduleType = moduleType;
    }
}

/*
 * Holds, as one server configuration module, a map from string keys to SerializedBeanXML values,
 * and tags itself with the direct command module type as soon as it is built.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.directcommand;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.serialization.SerializedBeanXML;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DirectCommandConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty. A put with an existing key replaces that entry, so each key maps to at most
     * one value.
     */
    private Map<String, SerializedBeanXML> directCommandsPersistedBeanFieldsMap = new HashMap<>();

    public DirectCommandConfiguration() {
        // Set in the constructor, so every instance built through it carries this module type
        // without a separate setter call.
        setModuleType(ServerConfigurationModule.SUBSYSTEM_DIRECT_COMMAND);
    }

    public Map<String, SerializedBeanXML> getDirectCommandsPersistedBeanFieldsMap() {
        return directCommandsPersistedBeanFieldsMap;
    }

    public void setDirectCommandsPersistedBeanFieldsMap(Map<String, SerializedBeanXML> directCommandsPersistedBeanFieldsMap) {
        this.directCommandsPersistedBeanFieldsMap = directCommandsPersistedBeanFieldsMap;
    }
}

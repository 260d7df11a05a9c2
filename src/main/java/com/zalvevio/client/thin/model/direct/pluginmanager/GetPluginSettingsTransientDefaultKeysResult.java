/*
 * Result type with no fields, kept constructible with no arguments so both serializers can build
 * it.
 */
package com.zalvevio.client.thin.model.direct.pluginmanager;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class GetPluginSettingsTransientDefaultKeysResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public GetPluginSettingsTransientDefaultKeysResult() {
    }
}

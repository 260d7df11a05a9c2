/*
 * Serializable handle that names an import plugin by a class key string, which is null until set.
 */
package com.zalvevio.client.thin.model.importexport;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ImportPluginReference implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    /**
     * These are two reserved key values that callers can store in importPluginClassKey; nothing in
     * this class checks that a key is one of them.
     */
    public static final String AUTO_SNIFFER_PLUGIN_CLASS_KEY = "AUTO_SNIFFER_PLUGIN_CLASS_KEY";
    public static final String EXTERNAL_FILE_PLUGIN_CLASS_KEY = "EXTERNAL_FILE_PLUGIN_CLASS_KEY";

    private String importPluginClassKey;

    public ImportPluginReference() {
    }

    public String getImportPluginClassKey() {
        return importPluginClassKey;
    }

    public void setImportPluginClassKey(String importPluginClassKey) {
        this.importPluginClassKey = importPluginClassKey;
    }
}

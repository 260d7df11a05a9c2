package com.zalvevio.client.thin.model.importexport;

public class ImportPluginReference implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    public static final java.lang.String AUTO_SNIFFER_PLUGIN_CLASS_KEY = "AUTO_SNIFFER_PLUGIN_CLASS_KEY";
    public static final java.lang.String EXTERNAL_FILE_PLUGIN_CLASS_KEY = "EXTERNAL_FILE_PLUGIN_CLASS_KEY";

    private java.lang.String importPluginClassKey;

    public ImportPluginReference() {
    }

    public java.lang.String getImportPluginClassKey() {
        return importPluginClassKey;
    }
}

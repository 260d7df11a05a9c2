package com.zalvevio.client.thin.model.importexport;

public class ExportPluginReference implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String exportPluginClassKey;

    public ExportPluginReference() {
    }

    public java.lang.String getExportPluginClassKey() {
        return exportPluginClassKey;
    }
}

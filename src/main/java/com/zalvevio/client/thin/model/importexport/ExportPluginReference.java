/*
 * Serializable handle that names an export plugin by a class key string. It holds no other data,
 * and the key stays null until setExportPluginClassKey assigns it.
 */
package com.zalvevio.client.thin.model.importexport;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ExportPluginReference implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String exportPluginClassKey;

    public ExportPluginReference() {
    }

    public String getExportPluginClassKey() {
        return exportPluginClassKey;
    }

    public void setExportPluginClassKey(String exportPluginClassKey) {
        this.exportPluginClassKey = exportPluginClassKey;
    }
}

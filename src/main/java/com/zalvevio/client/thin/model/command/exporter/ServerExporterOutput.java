/*
 * Command output carrying one clc url parameter for the exported file. It is null until set, so
 * readers must check it before use.
 */
package com.zalvevio.client.thin.model.command.exporter;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;

import java.io.Serializable;

public class ServerExporterOutput extends ServerCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private ClcUrlParameter exportedFile;

    public ServerExporterOutput() {
    }

    public ClcUrlParameter getExportedFile() {
        return exportedFile;
    }

    public void setExportedFile(ClcUrlParameter exportedFile) {
        this.exportedFile = exportedFile;
    }
}

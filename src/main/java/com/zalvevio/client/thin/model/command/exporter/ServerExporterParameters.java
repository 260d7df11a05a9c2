/*
 * Parameters for an export command: the export plugin class key, the clc url parameters of the
 * objects to export, and an overriding destination directory. The object list starts empty, so a
 * fresh instance exports nothing rather than holding null. The key and the directory stay null
 * until set.
 */
package com.zalvevio.client.thin.model.command.exporter;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerExporterParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private String exportPluginClassKey;
    private List<ClcUrlParameter> objectsToExport = new ArrayList<>();
    /**
     * Null unless a caller sets it; the field is kept as given, with no check that it refers to a
     * directory.
     */
    private ClcUrlParameter overridingExportDestinationDir;

    public ServerExporterParameters() {
    }

    public String getExportPluginClassKey() {
        return exportPluginClassKey;
    }

    public List<ClcUrlParameter> getObjectsToExport() {
        return objectsToExport;
    }

    public ClcUrlParameter getOverridingExportDestinationDir() {
        return overridingExportDestinationDir;
    }

    public void setExportPluginClassKey(String exportPluginClassKey) {
        this.exportPluginClassKey = exportPluginClassKey;
    }

    public void setObjectsToExport(List<ClcUrlParameter> objectsToExport) {
        this.objectsToExport = objectsToExport;
    }

    public void setOverridingExportDestinationDir(ClcUrlParameter overridingExportDestinationDir) {
        this.overridingExportDestinationDir = overridingExportDestinationDir;
    }
}

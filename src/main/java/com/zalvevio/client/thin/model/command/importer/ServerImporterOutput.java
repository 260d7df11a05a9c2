/*
 * Command output listing the clc url references of imported objects.
 */
package com.zalvevio.client.thin.model.command.importer;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;

import java.io.Serializable;
import java.util.ArrayList;

public class ServerImporterOutput extends ServerCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared as the concrete ArrayList rather than List, so the setter needs an ArrayList. It
     * starts empty, so a fresh output reports no imports.
     */
    private ArrayList<ClcUrlParameter> importedObjectReferences = new ArrayList<>();

    public ServerImporterOutput() {
    }

    public ArrayList<ClcUrlParameter> getImportedObjectReferences() {
        return importedObjectReferences;
    }

    public void setImportedObjectReferences(ArrayList<ClcUrlParameter> importedObjectReferences) {
        this.importedObjectReferences = importedObjectReferences;
    }
}

/*
 * Parameters for an import command: the files to import as clc url parameters, the import plugin
 * class key, an insertion point, and a TypeImportCommandInput describing input from a terminated
 * process. Only filesToImport starts non-null, as an empty list; the other three fields stay null
 * until set.
 */
package com.zalvevio.client.thin.model.command.importer;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandParameters;
import com.zalvevio.client.thin.model.command.clexe.types.TypeImportCommandInput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerImporterParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ClcUrlParameter> filesToImport = new ArrayList<>();
    private String importPluginClassKey;
    /**
     * This user argument carries its own import plugin class key, so a key can appear both here
     * and in importPluginClassKey, and nothing here keeps the two equal.
     */
    private TypeImportCommandInput inputFromTerminatedProcess;
    private ClcUrlParameter insertionPoint;

    public ServerImporterParameters() {
    }

    public List<ClcUrlParameter> getFilesToImport() {
        return filesToImport;
    }

    public String getImportPluginClassKey() {
        return importPluginClassKey;
    }

    public TypeImportCommandInput getInputFromTerminatedProcess() {
        return inputFromTerminatedProcess;
    }

    public ClcUrlParameter getInsertionPoint() {
        return insertionPoint;
    }

    public void setFilesToImport(List<ClcUrlParameter> filesToImport) {
        this.filesToImport = filesToImport;
    }

    public void setImportPluginClassKey(String importPluginClassKey) {
        this.importPluginClassKey = importPluginClassKey;
    }

    public void setInputFromTerminatedProcess(TypeImportCommandInput inputFromTerminatedProcess) {
        this.inputFromTerminatedProcess = inputFromTerminatedProcess;
    }

    public void setInsertionPoint(ClcUrlParameter insertionPoint) {
        this.insertionPoint = insertionPoint;
    }
}

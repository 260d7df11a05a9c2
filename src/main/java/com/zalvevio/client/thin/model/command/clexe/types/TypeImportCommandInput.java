/*
 * A user argument naming an import: the import plugin class key to use, a forced file name, and
 * the id of a terminated process. It is tagged TYPE_IMPORT_COMMAND_INPUT at construction, and each
 * string is null until set. ServerImporterParameters holds one of these as its input from a
 * terminated process.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import java.io.Serializable;

public class TypeImportCommandInput extends UserClArg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String forcedFileName;
    private String importPluginClassKey;
    private String terminatedProcessId;

    public TypeImportCommandInput() {
        setArgumentType(UserArgumentType.TYPE_IMPORT_COMMAND_INPUT);
    }

    public String getForcedFileName() {
        return forcedFileName;
    }

    public String getImportPluginClassKey() {
        return importPluginClassKey;
    }

    public String getTerminatedProcessId() {
        return terminatedProcessId;
    }

    public void setForcedFileName(String forcedFileName) {
        this.forcedFileName = forcedFileName;
    }

    public void setImportPluginClassKey(String importPluginClassKey) {
        this.importPluginClassKey = importPluginClassKey;
    }

    public void setTerminatedProcessId(String terminatedProcessId) {
        this.terminatedProcessId = terminatedProcessId;
    }
}

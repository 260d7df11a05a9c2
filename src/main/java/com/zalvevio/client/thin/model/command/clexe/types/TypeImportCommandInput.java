package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeImportCommandInput extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String forcedFileName;
    private java.lang.String id;
    private java.lang.String importPluginClassKey;
    private java.lang.String terminatedProcessId;

    public TypeImportCommandInput() {
    }

    public java.lang.String getForcedFileName() {
        return forcedFileName;
    }

    public java.lang.String getId() {
        return id;
    }

    public java.lang.String getImportPluginClassKey() {
        return importPluginClassKey;
    }

    public java.lang.String getTerminatedProcessId() {
        return terminatedProcessId;
    }

    public void setImportPluginClassKey(java.lang.String arg0) {
        this.importPluginClassKey = arg0;
    }
}

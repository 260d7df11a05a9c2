package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeClcUrlFile extends com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.command.algo.parameter.type.FileFilter fileFilter;
    private boolean directoriesOnly;

    public ValueTypeClcUrlFile() {
    }

    public com.zalvevio.client.thin.model.command.algo.parameter.type.FileFilter getFileFilter() {
        return fileFilter;
    }

    public boolean isDirectoriesOnly() {
        return directoriesOnly;
    }

    public void setFileFilter(com.zalvevio.client.thin.model.command.algo.parameter.type.FileFilter arg0) {
        this.fileFilter = arg0;
    }
}

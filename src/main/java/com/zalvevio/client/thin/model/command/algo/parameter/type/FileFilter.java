package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class FileFilter implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.String description;
    private java.lang.String[] fileExtension;

    public FileFilter() {
    }

    public java.lang.String getDescription() {
        return description;
    }

    public java.lang.String[] getFileExtension() {
        return fileExtension;
    }

    public void setDescription(java.lang.String arg0) {
        this.description = arg0;
    }

    public void setFileExtension(java.lang.String[] arg0) {
        this.fileExtension = arg0;
    }
}

/*
 * Describes a file filter as a description plus an array of file extensions, in a bean that GWT
 * RPC and Java serialization can carry.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class FileFilter implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String description;
    /**
     * Starts null, not empty; getFileExtension returns the stored array itself, so edits to its
     * elements show in this bean.
     */
    private String[] fileExtension;

    public FileFilter() {
    }

    public String getDescription() {
        return description;
    }

    public String[] getFileExtension() {
        return fileExtension;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileExtension(String[] fileExtension) {
        this.fileExtension = fileExtension;
    }
}

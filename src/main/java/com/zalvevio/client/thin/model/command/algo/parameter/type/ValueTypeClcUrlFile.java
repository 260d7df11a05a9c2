/*
 * Adds to ValueTypeClcUrl a FileFilter, null until set, and a directoriesOnly flag; both are plain
 * fields read and written through accessors.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import java.io.Serializable;

public class ValueTypeClcUrlFile extends ValueTypeClcUrl implements Serializable {

    private static final long serialVersionUID = 1L;

    private FileFilter fileFilter;
    /**
     * A primitive, so it is false for a new instance until setDirectoriesOnly changes it.
     */
    private boolean directoriesOnly;

    public ValueTypeClcUrlFile() {
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    public boolean isDirectoriesOnly() {
        return directoriesOnly;
    }

    public void setDirectoriesOnly(boolean directoriesOnly) {
        this.directoriesOnly = directoriesOnly;
    }

    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }
}

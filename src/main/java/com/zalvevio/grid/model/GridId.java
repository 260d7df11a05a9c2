package com.zalvevio.grid.model;

import java.io.Serializable;

/**
 * Names a grid system: its type and the native DRMAA library used to reach it.
 */
public class GridId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final GridType gridType;
    private final String libraryPath;

    public GridId(GridType gridType, String libraryPath) {
        this.gridType = gridType;
        this.libraryPath = libraryPath;
    }

    public GridType getGridType() {
        return gridType;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    @Override
    public String toString() {
        return gridType + " (" + libraryPath + ")";
    }
}

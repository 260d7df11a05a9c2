package com.zalvevio.client.thin.model.admin.configuration.subsystem.grid;

/**
 * The grid engines a grid preset can submit jobs to; each is reached through its DRMAA library.
 */
public enum GridType {
    DRMAA("Path of the DRMAA library of the grid engine"),
    OGE("Path of the DRMAA library of Open Grid Engine"),
    PBSPRO("Path of the DRMAA library of PBS Professional");

    private final String libraryPathToolTip;

    private GridType(String libraryPathToolTip) {
        this.libraryPathToolTip = libraryPathToolTip;
    }

    public String getLibraryPathToolTip() {
        return libraryPathToolTip;
    }
}

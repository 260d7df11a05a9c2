package com.zalvevio.grid.model;

/**
 * The kinds of grid system the grid agent can talk to.
 */
public enum GridType {
    /** Any grid system reached through a DRMAA library */
    DRMAA,
    /** Open Grid Engine */
    OGE,
    /** PBS Professional */
    PBSPRO
}

package com.zalvevio.genomics.base.gis.download;

import java.util.Arrays;
import java.util.List;

/**
 * The kind of reference a user wants to use.
 */
public enum ReferenceSource {
    /**
     * Download the reference
     */
    DOWNLOAD("Download genome sequence"),
    
    /**
     * Get the reference from an existing track
     */
    TRACK("Use existing genome sequence track");

    /**
     * Holds the display label. The inherited name() still returns the constant name, such as
     * "DOWNLOAD".
     */
    public final String name;
    
    ReferenceSource(final String name) {
        this.name = name;
    }
    
    /**
     * @return human readable name    
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the human readable name of the reference source
     * @return   human readable name of the reference source
     */
    @Override
    public String toString() {
        return getName();
    }
    
    public static List<ReferenceSource> listAll() {
        // Each call builds a new fixed-size list. Adding or removing elements throws
        // UnsupportedOperationException.
        return Arrays.asList(ReferenceSource.values());
    }
}

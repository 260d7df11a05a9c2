package com.zalvevio.api.free.datatypes.bioinformatics;

/**
 * Implemented by objects that report their version as a double.
 */
public interface Versionable {

    /**
     * @return the version of the sequence 
     */
    public double getVersion();
}

package com.zalvevio.plugins.primertrim.tools.importer;

/**
 * Give it a string split at tabs, and get a primer.
 * 
 */
public interface PrimerCreatorStrategy {

    /**
     * Give it a string split at tabs, and get a primer.
     * 
     * @param tokens
     * @return a primer
     */
    PrimerPair getPrimerPair(String[] tokens);

    /** Specify what should be done with extra columns.
     * 
     * @return Can there be extra columns.
     */
    boolean allowExtraColumns();

    /**
     * 
     * @return The minimum number of mandatory columns, which must be specified for the primer.
     */
    int getMinimumColumnCount();

}

/*
 * Message prefixes for the determiner's exceptions. Each ends in a separator because the
 * determiner appends element, iterate or column names to it.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit.distribute;

/**
 * The error messages emitted from DistributeRuntimeParametersDeterminer
 * 
 */
public class DistributeRuntimeParametersDeterminerErrors {
    public static final String AMBIGUOUS_ITERATE_UNIT_DEFINITIONS_PREFIX= 
            "There are multiple iterates: "; 
    
    public static final String DISTRIBUTE_COLUMN_WHEN_NOT_METADATA_ITERATION_PREFIX= 
            "Distribute was configured to take column even though the iterate is not metadata based: ";
    
    /**
     * The determiner follows this with the word column, then the column and element names and the
     * available columns.
     */
    public static final String DISTRIBUTE_BY_INVALID_COLUMN= 
            "Distribute refers to a column that is not present or not unique: ";
}

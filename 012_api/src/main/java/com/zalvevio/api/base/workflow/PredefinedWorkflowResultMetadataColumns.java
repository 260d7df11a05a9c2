package com.zalvevio.api.base.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Constants for naming of plugin metadata columns, written in front of the 
 * result and its associated objects.
 * 
 */
public class PredefinedWorkflowResultMetadataColumns {

    /**
     * Column holding the batch identifier of a result. The delimiter below belongs with it.
     */
    public static final String BATCH_IDENTIFIER = "Batch identifier";
    public static final String BATCH_IDENTIFIER_NESTED_DELIMITER = "-";
    
    public static final String PER_INPUT_COLUMN_NAME = "Workflow input name";
    
    public static final String PRODUCED_BY = "Produced by";
    public static final String PRODUCED_BY_CHANNEL = "From output";
    
    public static final String ASSOCIATED_OBJECTS_RELATIVE_PATH = "Relative path";
    public static final String ASSOCIATED_OBJECTS_RELATIVE_PATH_DELIMITER = "/";
    
    public static final String ASSOCIATED_OBJECTS_ROLE = "Association Role";
    public static final String ASSOCIATED_OBJECTS_TYPE = "Object type";
    public static final String ASSOCIATED_OBJECTS_SUB_TYPE = "Object subtype";
    
    public static final String ASSOCIATED_OBJECTS_DELIMITER = " // ";
    /**
     * This is the same text as BATCH_IDENTIFIER_NESTED_DELIMITER, but the two constants are
     * separate and can be changed independently.
     */
    public static final String ASSOCIATED_OBJECTS_SUB_TYPE_NULL_PLACEHOLDER = "-";
    
    /**
     * This system property will enable/disable the write of information about associated objects.
     */
    public static final String INCLUDE_ASSOCIATED_OBJECTS_SYSTEM_PROPERTY =
            "workflow.result.metadata.include.associated.objects.information";

    /**
     * Retrieves the names of the columns which will contain information about
     * the workflow result.
     * 
     * @return a <code>Collection</code> of the names of the metadata columns.
     */
    public static Collection<String> getResultMetadataColumns() {
        // The order is fixed. Arrays.asList gives a fixed-size list, so callers cannot add or
        // remove columns from it.
        return Arrays.asList(
            BATCH_IDENTIFIER, 
            PER_INPUT_COLUMN_NAME, 
            PRODUCED_BY, 
            PRODUCED_BY_CHANNEL
        );
    }
    
    /**
     * Retrieves the names of the columns which will contain information about
     * each of the associated objects.
     * 
     * @return a <code>Collection</code> containing the names of the metadata columns.
     */
    public static Collection<String> getAllAssociatedObjectsColumns() {
        return Arrays.asList(
            ASSOCIATED_OBJECTS_RELATIVE_PATH, 
            ASSOCIATED_OBJECTS_ROLE, 
            ASSOCIATED_OBJECTS_TYPE, 
            ASSOCIATED_OBJECTS_SUB_TYPE
        );
    }
    
    /**
     * 
     * @return a <code>Collection</code> containing the names of all metadata columns.
     */
    public static Collection<String> getAll() {
        // A new ArrayList is used so the combined result can be extended, unlike the fixed-size
        // lists it is built from.
        Collection<String> all = new ArrayList<>();
        
        // Result columns come first and associated-object columns follow, and callers see them in
        // this order.
        all.addAll(getResultMetadataColumns());
        all.addAll(getAllAssociatedObjectsColumns());

        return all;
    }


}

package com.zalvevio.plugins.workflow;

import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

/**
 * Implementing classes are specialized in initializing non-common properties of 
 * converted classes.
 */
public interface MigrationInitialiser {
    
    /**
     * Initializes uninitialized properties that have to be done in some specific ways of a 
     * migrated element from the copied fields of a non-migrated element.
     * @param sourceModelObj the non-migrated element from which relevant fields can be copied
     * @param mobj the migrated element to initialize
     */
    public void init(EditableWorkflowElement sourceModelObj, EditableWorkflowElement mobj);

}

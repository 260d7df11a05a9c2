package com.zalvevio.progene.base.workflow.input;

/**
 * Implementations are compared by value; equal inputs must give equal hash codes.
 */
public interface WorkflowInputObject {

    /**
     * Get type of input object.
     * @return WorkflowInputObjectType
     */
    public WorkflowInputObjectType getType();

    /**
     * Get name of object. In case of imported file, this will just get file name.
     *
     * @return <String>
     */
    public String getName();

    /**
     * Standard hashcode method.
     */
    @Override
    public int hashCode();

    /**
     * Standard equals method.
     */
    @Override
    public boolean equals(Object obj);
}

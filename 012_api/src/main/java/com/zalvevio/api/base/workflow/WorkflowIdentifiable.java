package com.zalvevio.api.base.workflow;

/**
 * Represents an object, that has a uniqueId.
 * 
 */
public interface WorkflowIdentifiable {
    public String getUniqueId();
}

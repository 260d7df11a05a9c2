package com.zalvevio.api.clc.base.workflow.restrict;

import com.zalvevio.api.base.algorithm.Multiplicity;

import java.util.Collection;

/**
 * Restriction on a {@link WorkflowConnection} derived from the incoming {@link OutputChannel} and the target
 * {@link WorkflowHandler}
 */
public interface WorkflowRestriction {

    /**
     * @return the {@link Class}es of allowed {@link OutputChannel}s targeted at the {@link WorkflowHandler}s on this
     * workflow element.
     */
    Collection<Class<?>> getTargetObjectTypes();

    /**
     * @param targetObjectType
     * @return the text representations of Sub Types (e.g. file formats) of targetObjectType that can be used by the
     * target handler
     */
    Collection<String> getTargetObjectSubTypes( final Class<?> targetObjectType );

    /**
     * @return the {@link Algorithm#getClassKey()} for the target element of interest or <code>null</code> if none is
     * pointing to the target.
     */
    String getTargetActionClassKey();

    /**
     * @see WorkflowHandler#getDescription()
     */
    String getTargetDescription();

    /**
     * @see WorkflowHandler#getMultiplicity()
     */
    Multiplicity getTargetMultiplicity();

}

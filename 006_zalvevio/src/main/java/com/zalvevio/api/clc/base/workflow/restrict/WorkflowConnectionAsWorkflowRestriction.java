/*
 * Derives a restriction from a single connection, with two cases decided by
 * WorkflowBaseTool.isOutputAction on the target. A target that is an output action accepts any
 * ClcObject, takes zero or more objects, gets a generated description and has no action key. Any
 * other target takes its types, sub-types, description and multiplicity from the connection's
 * input reference handler. The loaded types are cached after the first successful call.
 */
package com.zalvevio.api.clc.base.workflow.restrict;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Restrictions derived from a {@link WorkflowConnection} that isn't a pass through.
 */
public class WorkflowConnectionAsWorkflowRestriction implements WorkflowRestriction {

    private final WorkflowConnection workflowConnection;
    /**
     * Cache for getTargetObjectTypes; stays null when loading fails, so the next call tries again.
     */
    private Collection<Class<?>> targetObjectTypes;

    public WorkflowConnectionAsWorkflowRestriction( final WorkflowConnection workflowConnection ) {
        this.workflowConnection = workflowConnection;
    }

    @Override
    public Collection<Class<?>> getTargetObjectTypes() {
        if( targetObjectTypes == null ) {
            targetObjectTypes = determineTargetObjectTypes();
        }
        return targetObjectTypes;
    }

    private Collection<Class<?>> determineTargetObjectTypes() {
        if( isConnectedToOutput() ) {
            // An output target needs no handler lookup: it takes any ClcObject.
            return Collections.singleton( ClcObject.class );
        }
        else {

            final WorkflowHandler handler = workflowConnection.getInputReference();
            final List<String> types = handler.getTypes();
            try {
                return WorkflowBaseTool.asListClasses( types );
            }
            catch( final ClassNotFoundException e ) {
                // A missing class becomes an unchecked exception, and nothing is cached, so the
                // next call tries again.
                throw new RuntimeException( "Failed to load types " + types, e );
            }
        }
    }

    @Override
    public Collection<String> getTargetObjectSubTypes( final Class<?> targetObjectType ) {
        final WorkflowHandler inputReference = workflowConnection.getInputReference();
        // A connection without an input reference yields an empty set instead of failing.
        if( inputReference == null ) {
            return Collections.emptySet();
        }

        final Map<String, List<String>> subTypesMap = inputReference.getSubtypes();
        final List<String> subTypes = subTypesMap.get( targetObjectType.getName() );
        // A missing map entry also yields an empty set, so this method never returns null; a
        // PassThroughWorkflowRestriction using this as its downstream therefore never falls back
        // to its own handler.
        if( subTypes == null ) {
            return Collections.emptySet();
        }
        else {
            return subTypes;
        }
    }

    @Override
    public String getTargetActionClassKey() {
        // Only connections into an ordinary target name an action key; output targets and inputs
        // connected as parameters give null.
        if( isConnectedToOutput() ) {
            return null;
        }

        if( isConnectedToParameter() ) {
            return null;
        }

        return workflowConnection.getTarget().getClassKey();
    }

    @Override
    public String getTargetDescription() {
        if( isConnectedToOutput() ) {
            // Example: a target named "Result" gives "Select object for Result".
            return "Select object for " + workflowConnection.getTarget().getName();
        }
        else {
            return workflowConnection.getInputReference().getDescription();
        }
    }

    @Override
    public Multiplicity getTargetMultiplicity() {
        if( isConnectedToOutput() ) {
            return Multiplicity.ZERO_OR_MORE;
        }
        else {
            return workflowConnection.getInputReference().getMultiplicity();
        }
    }

    private boolean isConnectedToOutput() {
        return WorkflowBaseTool.isOutputAction( workflowConnection.getTarget() );
    }

    /**
     * A missing input reference counts as not connected to a parameter, so getTargetActionClassKey
     * then falls through to the target's key.
     */
    private boolean isConnectedToParameter() {

        final WorkflowHandler inputReference = workflowConnection.getInputReference();
        if( inputReference == null ) {
            return false;
        }

        final WorkflowHandler.ConnectedType connectedType = inputReference.getConnectedType();
        return WorkflowHandler.ConnectedType.PARAMETER == connectedType;
    }

}

/*
 * Combines the type limits of a pass-through element's input handler with those of the restriction
 * downstream of it, so a connection routed through the pass-through offers only what both sides
 * accept. Object types are the common subtypes of the two type lists, computed once and cached.
 * Sub-types come from downstream first, with the pass-through handler as the fallback. The
 * description always comes from the handler and the multiplicity always from downstream. The
 * action class key is picked by checking each pair of types from the two sides for assignability.
 */
package com.zalvevio.api.clc.base.workflow.restrict;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A {@link WorkflowRestriction} for pass through output channels that calculates the intersection of allowed pass through
 * input types and allowed out type(s).
 */
public class PassThroughWorkflowRestriction implements WorkflowRestriction {

    private final WorkflowElement passThroughElement;
    private final WorkflowHandler passThroughInputHandler;
    private final WorkflowRestriction downstreamRestriction;

    /**
     * Filled on the first getTargetObjectTypes call and reused afterwards, so the downstream
     * restriction is asked for its types only once for this purpose.
     */
    private Collection<Class<?>> targetObjectTypes;
    /**
     * Loaded lazily from the handler's type names and shared by determineTargetObjectTypes and
     * getTargetActionClassKey, so class loading runs once after a successful load.
     */
    private Collection<Class<?>> passThroughObjectTypes;

    public PassThroughWorkflowRestriction( final WorkflowElement passThroughElement,
                                           final WorkflowHandler passThroughInputHandler,
                                           final WorkflowRestriction downstreamRestriction ) {
        this.passThroughElement = passThroughElement;
        this.passThroughInputHandler = passThroughInputHandler;
        this.downstreamRestriction = downstreamRestriction;
    }

    @Override
    public Collection<Class<?>> getTargetObjectTypes() {
        if( targetObjectTypes == null ) {
            targetObjectTypes = determineTargetObjectTypes();
        }
        return targetObjectTypes;
    }

    private Collection<Class<?>> determineTargetObjectTypes() {

        final Collection<Class<?>> forPassThrough = getPassThroughObjectTypes();
        final Collection<Class<?>> forDownstream = downstreamRestriction.getTargetObjectTypes();

        // Hands both lists to WorkflowBaseTool.getCommonSubTypes, which computes the intersection
        // this restriction reports.
        final Collection<Class<?>> commonSubTypes = WorkflowBaseTool.getCommonSubTypes( Arrays.asList( forPassThrough, forDownstream ) );

        return commonSubTypes;
    }

    private Collection<Class<?>> getPassThroughObjectTypes() {
        if( passThroughObjectTypes == null ) {
            final List<String> types = passThroughInputHandler.getTypes();
            try {
                passThroughObjectTypes = WorkflowBaseTool.asListClasses( types );
            }
            catch( final ClassNotFoundException e ) {
                // The checked ClassNotFoundException is wrapped unchecked, so any getter that
                // reaches this point fails with a RuntimeException; the cache stays null and a
                // later call retries the load.
                throw new RuntimeException( "Failed to load types " + types, e );
            }
        }
        return passThroughObjectTypes;
    }

    @Override
    public Collection<String> getTargetObjectSubTypes( final Class<?> targetObjectType ) {
        // A non-null downstream answer is final, even an empty one; only null falls through to the
        // handler's subtype map, keyed by class name, and then to an empty set.
        final Collection<String> byDownstream = downstreamRestriction.getTargetObjectSubTypes( targetObjectType );
        if( byDownstream != null ) {
            return byDownstream;
        }

        final List<String> byPassThrough = passThroughInputHandler.getSubtypes().get( targetObjectType.getName() );
        if( byPassThrough != null ) {
            return byPassThrough;
        }

        return Collections.emptySet();
    }

    @Override
    public String getTargetActionClassKey() {

        // Both flags start true and are cleared by any failing pair, so if either list is empty
        // the loop never runs and the downstream key is returned.
        boolean passThroughAcceptsAllOfDownStream = true;
        boolean downstreamAcceptsAllOfPassThrough = true;

        final Collection<Class<?>> forPassThrough = getPassThroughObjectTypes();
        final Collection<Class<?>> forDownstream = downstreamRestriction.getTargetObjectTypes();

        // Example: if the pass-through accepts only A and downstream accepts only B, a subclass of
        // A, then A.isAssignableFrom(B) holds and B.isAssignableFrom(A) fails, so the downstream
        // action key is chosen.
        for( final Class<?> passThroughType : forPassThrough ) {
            for( final Class<?> downstreamType : forDownstream ) {

                if( ! passThroughType.isAssignableFrom( downstreamType ) ) {
                    passThroughAcceptsAllOfDownStream = false;
                }

                if( ! downstreamType.isAssignableFrom( passThroughType ) ) {
                    downstreamAcceptsAllOfPassThrough = false;
                }
            }
        }

        // Downstream's key wins when the pass-through types cover all downstream types; otherwise
        // the pass-through element's own key is used if downstream covers all pass-through types;
        // if neither holds, the result is null.
        if( passThroughAcceptsAllOfDownStream ) {
            return downstreamRestriction.getTargetActionClassKey();
        }
        else if( downstreamAcceptsAllOfPassThrough ) {
            return passThroughElement.getClassKey();
        }
        else {
            return null;
        }
    }

    @Override
    public String getTargetDescription() {
        return passThroughInputHandler.getDescription();
    }

    @Override
    public Multiplicity getTargetMultiplicity() {
        return downstreamRestriction.getTargetMultiplicity();
    }

}

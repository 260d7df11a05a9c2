/*
 * Process-wide static registry keyed by contributor class name, so it holds at most one
 * contributor per class. getContributors returns a read-only view of the live map in registration
 * order.
 */
package com.zalvevio.api.clc.base.workflow.rewrite;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Registry of {@link WorkflowRewriteContributor}s.
 */
public class WorkflowRewriteContributorRegistry {

    private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Core, WorkflowRewriteContributorRegistry.class );

    private static final Map<String,WorkflowRewriteContributor> CONTRIBUTORS = new LinkedHashMap<>();

    /**
     * Register a {@link WorkflowRewriteContributor}, replacing any earlier registration of the same class
     */
    public static synchronized void register( final WorkflowRewriteContributor contributor ) {
        final String className = contributor.getClass().getName();
        // A duplicate class is logged as a warning and then replaced; the replacement keeps the
        // first registration's position in the order.
        if( CONTRIBUTORS.containsKey( className ) ) {
            LOGGER.warn( "Got duplicate registration of " + className );
        }
        CONTRIBUTORS.put( className, contributor );
    }

    /**
     * De-register a {@link WorkflowRewriteContributor} if registered
     */
    public static void deregister( final WorkflowRewriteContributor contributor ) {
        // Removes by class name, so any instance of the same class removes the registered one; an
        // unknown class changes nothing.
        CONTRIBUTORS.remove( contributor.getClass().getName() );
    }

    public static void clear() {
        CONTRIBUTORS.clear();
    }

    public static Collection<WorkflowRewriteContributor> getContributors() {
        return Collections.unmodifiableCollection( CONTRIBUTORS.values() );
    }

}

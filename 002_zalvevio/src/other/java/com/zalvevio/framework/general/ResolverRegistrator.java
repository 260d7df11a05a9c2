/*
 * Registers one instance of each of the 27 resolver classes listed in registerAll with the
 * resolver from ResolverFactory, all from a static initializer that runs once when the class is
 * initialized. Initializing the class is what triggers registration; there is no public method to
 * call, and registration happens in the fixed order registerAll lists.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.data.ResolverFactory;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver registrator. Registers the built-in resolvables when the class is loaded.
 */

public class ResolverRegistrator {

    // Statics

    static {
        ClcLogger.LifeCycle.debug("ResolverRegistrator: static initialization...");
        // Elapsed time is wall-clock milliseconds, reported only through the debug log.
        long t0 = System.currentTimeMillis();
        registerAll();
        long t = System.currentTimeMillis() - t0;
        ClcLogger.LifeCycle.debug("Done. Took " + t + " ms.");
    }

    /**
     * Register the given Resolvable with the global resolver.
     *
     * @param resolvable Resolvable to register.
     */
    private static void register(Resolvable resolvable) {
        // Looks up the resolver from ResolverFactory on each call and passes the resolvable to it.
        ResolverFactory.getResolver().registerResolvable(resolvable);
    }

    /**
     * Register all resolvables.
     */
    private static void registerAll() {
        register(new RestrictionTableModelResolver());
        register(new RestrictionMapResolver());
        register(new RestrictionFragmentTableModelResolver());
        register(new ProtCleavageResultResolver());
        register(new ProtCleavageTableModelResolver());
        register(new FeaturesBlockResolver());
        register(new RestrictionSearchResultResolver());
        // Registers a second resolver for RestrictionTableModelValue; how the global resolver
        // handles the repeated value class is decided there, not here.
        register(new RestrictionTableModelAltResolver());
        register(new SequenceCutterListResolver());
        register(new CompoundModelResolver());
        register(new NullModelResolver());
        register(new SingleFrequencyModelResolver());
        register(new NewHmmResolver());
        register(new EstHmmResolver());
        register(new PatternHmmResolver());
        register(new ProteinStatisticsResolver());
        register(new ProteinComparativeStatisticsResolver());
        register(new SimpleProteinStatisticsResolver());
        register(new SimpleProteinComparativeStatisticsResolver());
        register(new DNAStatisticsResolver());
        register(new SimpleDNAStatisticsResolver());
        register(new DNAComparativeStatisticsResolver());
        register(new SimpleDNAComparativeStatisticsResolver());
        register(new IsolateClcObjectsListResolver());
        register(new AutoAnnotationResolver());
        // Constructing this resolver runs its initializer, which reads SearchDefinitions and
        // PersistenceModelManager; an exception there would abort the static initializer, leaving
        // the following resolver unregistered and the class failing to initialize.
        register(new com.zalvevio.framework.general.PersistenceModelSearchObjectResolver());
        register(new GoAnnoTableModelResolver());
    }

}

package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry used for finding resolvers to fetch or generate a read mapper index file
 */
public final class ReadMapperIndexResolverRegistry
{
    /**
     * One process-wide registry; registrations last as long as this class stays loaded.
     */
    private static final ReadMapperIndexResolverRegistry INSTANCE = new ReadMapperIndexResolverRegistry();
    /**
     * Registration and deregistration may happen while another thread iterates the resolvers.
     * Iterators see a snapshot and never throw ConcurrentModificationException. Duplicates are
     * kept: registering the same resolver twice adds two entries.
     */
    private final List<ReadMapperIndexResolver> resolvers = new CopyOnWriteArrayList<>();

    private ReadMapperIndexResolverRegistry()
    {
    }

    /**
     * Returns an instance of the resolver registry
     *
     * @return an instance of the resolver registry
     */
    public static ReadMapperIndexResolverRegistry getInstance()
    {
        return INSTANCE;
    }

    /**
     * Registers a resolver
     *
     * @param resolver the resolver to register
     */
    public void register(ReadMapperIndexResolver resolver)
    {
        this.resolvers.add(resolver);
    }

    /**
     * Deregisters a resolver if it is already registered.
     *
     * @param resolver the resolver to deregister
     */
    public void deregister(ReadMapperIndexResolver resolver)
    {
        // Removes only the first matching entry. A resolver registered twice stays registered
        // once.
        this.resolvers.remove(resolver);
    }

    /**
     * Returns an unmodifiable list of the resolvers registered in this registry.
     *
     * @return an unmodifiable list of the resolvers registered in this registry.
     */
    List<ReadMapperIndexResolver> getResolvers()
    {
        // The view is read-only but not a copy, so later register and deregister calls show up in
        // it.
        return Collections.unmodifiableList(this.resolvers);
    }

    /**
     * Resolver that creates a read mapping index file
     */
    @FunctionalInterface
    public interface ReadMapperIndexResolver
    {
        /**
         * Attempts to retrieve an existing, or create a new index file for the given parameters.
         *
         * @param context a reference to an application context
         * @param genomeLength the length of the genome being read mapped
         * @param indexId an identifier of the index
         * @param activity a reference to an activity
         * @param indexFile the resulting index file.
         * @return Whether the returned index file is a new file that needs an index to be built over it.
         */
        boolean retrieve(ApplicationContext context, long genomeLength, String indexId, Activity activity, File indexFile);
    }
}

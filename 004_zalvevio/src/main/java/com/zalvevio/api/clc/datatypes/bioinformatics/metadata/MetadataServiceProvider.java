/*
 * Supplies one process-wide provider of metadata command and query services. Its concrete subclass
 * is loaded by name through reflection when this class is initialized. createSingleton fills
 * SINGLETON_INSTANCE once, and instance() returns it, so callers ask that object for services per
 * ApplicationContext. replacers() gathers the serialization replacers of the metadata types so
 * they can be registered together.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.data.Replacer;

import org.slf4j.Logger;

/**
 * Class which is responsible for instantiation of the MetadataService
 */
public abstract class MetadataServiceProvider {

    /**
     * The concrete subclass is resolved from this fully qualified name only at runtime.
     */
    private static final String PROVIDER_IMPL = "com.zalvevio.datatypes.bioinformatics.metadata.MetadataServiceProviderImpl";

    /**
     * LOGGER must be declared before SINGLETON_INSTANCE because static initializers run in textual
     * order; createSingleton uses it on failure and would otherwise see null.
     */
    private static final Logger LOGGER =  ClcLogger.getLogger(ClcLogger.Core, MetadataServiceProvider.class);

    private static final MetadataServiceProvider SINGLETON_INSTANCE = createSingleton();

    private static MetadataServiceProvider createSingleton() {
        try {
            // A missing class, a missing no-arg constructor or a failing constructor all end in
            // the catch below. A class that does not extend this one makes asSubclass throw
            // ClassCastException, which is not caught and fails class initialization.
            final Class<?> clazz = Class.forName(PROVIDER_IMPL);
            final Class<? extends MetadataServiceProvider> metadataProviderClazz = clazz.asSubclass(MetadataServiceProvider.class);
            return metadataProviderClazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("Error instantiating '"+PROVIDER_IMPL+"'", e);
            // The error is only logged, so the singleton stays null and instance() returns null
            // from then on.
            return null;
        }
    }

    public static MetadataServiceProvider instance() {
        return SINGLETON_INSTANCE;
    }

    public abstract MetadataCommandService commandService(ApplicationContext context);

    public abstract MetadataQueryService queryService(ApplicationContext context);

    public static Iterable<Replacer<?>> replacers() {
        // Each call builds a new list. MetadataRow and MetadataTableReference each contribute two
        // replacers, one per stored value format.
        Iterable<Replacer<?>> defaultReplacers = CreateList.of(MetadataColumnType.REPLACER,
                MetadataColumn.REPLACER, MetadataRow.REPLACER, MetadataRow.REPLACER2,
                MetadataTableReference.REPLACER1,
                MetadataTableReference.REPLACER2, MetadataRowReference.REPLACER, MetadataColumnReference.REPLACER,
                MetadataRole.REPLACER, MetadataAssociation.REPLACER, MetadataAssociations.REPLACER);
        return defaultReplacers;
    }

}

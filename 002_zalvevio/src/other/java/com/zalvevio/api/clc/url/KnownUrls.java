package com.zalvevio.api.clc.url;

import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Facility class for getting the canonical URL of selected types of objects
 * kept in different databases.
 * <p>
 * The canonical URL can only be given for some supported databases.
 * The supported databases are handled by builders.
 */
public abstract class KnownUrls {

    /**
     * Declared before INSTANCE because static fields initialise in textual order, and
     * createDefaultInstance logs through this logger.
     */
    protected static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "KnownURLs");
    
    /**
     * Creates the {@link KnownUrls} implementation by reflection.
     * Falls back to an empty implementation if it cannot be instantiated.
     * @return the {@link KnownUrls} implementation
     */
    private static KnownUrls createDefaultInstance() {
        try {
            // The implementation is loaded by name and needs a public no-argument constructor. Any
            // Exception, including one thrown by that constructor, falls back to the no-op
            // instance. Errors, such as a failing static initializer, are not caught and make
            // KnownUrls itself fail to initialise.
            return (KnownUrls) Class.forName("com.zalvevio.base.url.KnownUrlsImpl").newInstance();
        } catch (Exception ex) {
            LOGGER.error("Cannot instantiate KnownUrls implementation", ex);
            // The fallback never finds a builder and lists none, which still meets the non-null
            // contract of list().
            return new KnownUrls() {
                @Override
                public KnownUrlBuilder lookupUrlBuilder(KnownUrlContext ctx, String id) {
                    return null;
                }

                @Override
                public List<KnownUrlBuilder> list() {
                    return Collections.emptyList();
                }
            };
        }
    }

    /**
     * Program-wide single instance of this class.
     */
    private static final KnownUrls INSTANCE = createDefaultInstance();

    /**
     * Empty constructor
     */
    protected KnownUrls() {
    }

    /**
     * Gets program-wide single instance.
     * @return program-wide single instance.
     */
    public static KnownUrls getInstance() {
        return INSTANCE;
    }

    /**
     * Makes an attempt to find a builder which can manage the given id when resolving
     * it within the given context.
     *
     * @param ctx the context to resolve the id in
     * @param id accession or object name
     * @return the matching builder, or null if none is found
     */
    public abstract KnownUrlBuilder lookupUrlBuilder(KnownUrlContext ctx, String id);

    /**
     * Returns a non-null list of builders.
     * @see #lookupUrlBuilder(KnownUrlContext, String)
     */
    public abstract List<KnownUrlBuilder> list();

}

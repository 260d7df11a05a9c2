/*
 * Holds one process-wide KnownUrls, built once at class initialisation by loading an
 * implementation class by name and calling its no-argument constructor. If any step fails, the
 * error is logged and a fallback is used instead, whose lookups return null and whose list is
 * empty, so getInstance hands callers an object either way.
 */
package com.zalvevio.api.clc.url;

import com.zalvevio.api.base.logging.ClcLogger;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Tries to instantiate an implementation of KnownUrls by reflection; falls back to an
 * empty implementation if that fails.
 */
public abstract class KnownUrls {
    protected final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "KnownURLs");

    protected KnownUrls() {
    }

    public static KnownUrls getInstance() {
        return INSTANCE;
    }

    /**
     * Must stay below LOGGER: static fields initialise in textual order, and the catch block in
     * createDefaultInstance logs through LOGGER.
     */
    private final static KnownUrls INSTANCE = createDefaultInstance();

    private static KnownUrls createDefaultInstance() {

        try {
            Class<?> clc = Class.forName("com.zalvevio.base.url.KnownUrlsImpl");

            Constructor<?> declaredConstructor = clc.getDeclaredConstructor();
            return (KnownUrls) declaredConstructor.newInstance();
        } catch (Exception e) {
            LOGGER.error("Cannot instantiate KnownUrls implementation", e);
            return new KnownUrls() {

                @Override
                public KnownUrlBuilder lookupUrlBuilder(final KnownUrlContext ctx, final String urlName) {
                    return null;
                }

                @Override
                public List<KnownUrlBuilder> list() {
                    return Collections.emptyList();
                }
            };
        }
    }

    public abstract KnownUrlBuilder lookupUrlBuilder(final KnownUrlContext ctx, final String urlName);

    public abstract List<KnownUrlBuilder> list();
}

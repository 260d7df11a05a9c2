/*
 * Holds the single NCBI taxonomy lookup implementation. That implementation is loaded by class
 * name through the plugin class loader on the first getInstance call and then cached in a static
 * field. Callers then use getTaxonomyFor to build an NcbiTaxonomyDatabase covering a collection of
 * taxonomy IDs.
 */
package com.zalvevio.api.clc.base.taxonomy.ncbi;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.search.ncbi.NcbiQueryException;

import java.util.Collection;

import org.slf4j.Logger;

/**
 *
 * Abstraction of the lookup into the NCBI taxonomy.
 *
 */
public abstract class NcbiTaxonomyEfetchFactory {

    private static NcbiTaxonomyEfetchFactory instance;

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, NcbiTaxonomyEfetchFactory.class);

    private static final String CLASS_NAME = "com.zalvevio.base.taxonomy.ncbi.DefaultNcbiTaxonomyEfetchFactory";

    public static NcbiTaxonomyEfetchFactory getInstance() {
        // Loading runs only while nothing is cached; a failed load leaves the field null, so each
        // later call tries again.
        if(instance== null) {
            try {
                Class<?> clazz = Class.forName(CLASS_NAME, true, ApplicationContext.PLUGIN_CLASS_LOADER);
                instance = (NcbiTaxonomyEfetchFactory) clazz.getDeclaredConstructor().newInstance();
            } catch(ReflectiveOperationException e) {
                LOGGER.error("Could not initialize " + CLASS_NAME, e);
                // Failures are logged and then rethrown unchecked, so getInstance declares no
                // checked exception.
                throw new RuntimeException(e);
            }
        }

        return instance;
    }

    public abstract NcbiTaxonomyDatabase getTaxonomyFor(
            Collection<Integer> taxIds, Activity a
    ) throws AlgoException, InterruptedException, NcbiQueryException;

}

/*
 * Supplies one shared BedParserFacade, created once by reflection from a class looked up by name
 * so that this package needs no compile-time link to it.
 */
package com.zalvevio.api.clc.base.algo.gis.imports;

import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public class BedParserFacadeFactory {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AlgoFacade.class);
    /**
     * Created during class initialisation, after LOGGER, which the failure branch uses.
     */
    private static final BedParserFacade INSTANCE = createInstance();

    private static BedParserFacade createInstance(){
        try {
            return (BedParserFacade) Class.forName("com.zalvevio.base.algo.gis.imports.feature.BedParserFacadeImpl").getDeclaredConstructor().newInstance();

        } catch (Exception e) {
            LOGGER.error("com.zalvevio.base.algo.gis.imports.feature.BedParserFacadeImpl", e);
            // When the class cannot be loaded or built, getInstance returns null from then on.
            return null;
        }
    }

    public static BedParserFacade getInstance(){
        return INSTANCE;
    }
}

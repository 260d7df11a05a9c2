/*
 * Loads the SAM/BAM importer implementation by class name through reflection once, during class
 * initialisation, and returns that one shared instance to every caller. If loading or construction
 * fails, the error is logged and getInstance returns null from then on.
 */
package com.zalvevio.api.base.algo.importers;

import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public class SamBamImporterFacadeFactory {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AlgoFacade.class);
        /**
         * Declared after LOGGER, so the logger is already set when createInstance logs a failure.
         */
        private static final SamBamImporterFacade INSTANCE = createInstance();
        
	private static SamBamImporterFacade createInstance(){
	  
            try{
                final Class<?> clz = Class.forName("com.zalvevio.genomics.base.io.ngsexport.sam.SamBamImporterFacadeImpl");
                return (SamBamImporterFacade) clz.getDeclaredConstructor().newInstance();
            }catch (Exception ex){
                    LOGGER.error("com.zalvevio.genomics.base.io.ngsexport.sam.SamBamImporterFacadeImpl'", ex);
                    return null;
            } 
		
	}
	
	
	public static SamBamImporterFacade getInstance(){
		return INSTANCE;
	}
}

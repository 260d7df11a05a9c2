/*
 * Creates the PacBio importer implementation reflectively through its no-argument constructor,
 * once, when this class is first initialised. Every later getInstance call returns the same
 * object, or null if creation threw and was logged.
 */
package com.zalvevio.api.base.algo.ngsimport;

import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public class PacBioImporterFacadeFactory {
	
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, AlgoFacade.class);
    /**
     * Must stay below LOGGER: static fields initialise in order, and createInstance needs the
     * logger in its catch block.
     */
    private static final PacBioImporterFacade INSTANCE = createInstance();
        
    private static PacBioImporterFacade createInstance(){
	  
        try{
            final Class<?> clz = Class.forName("com.zalvevio.genomics.base.algo.ngsimport.pacbio.PacBioImporterFacadeImpl");
            return (PacBioImporterFacade) clz.getDeclaredConstructor().newInstance();
        }catch (Exception ex){
            LOGGER.error("com.zalvevio.genomics.base.algo.ngsimport.pacbio.PacBioImporterFacadeImpl", ex);
            return null;
        } 
		
    }
	
	
    public static PacBioImporterFacade getInstance(){
        return INSTANCE;
    }

}

/*
 * Gives access to the one read-mapping implementation, which is loaded by reflection when this
 * class is first initialised. Its abstract methods find the reference genome among input objects,
 * report the mapper's maximum read length and version, and create read-mapping algorithms. Some of
 * those algorithms use the default mapper, and others use a custom executable variant.
 */
package com.zalvevio.api.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

import java.util.List;

public abstract class ReadMappingAlgoFacade {
	
	/**
	 * The instance is built once, during static initialisation, so getInstance needs no lazy check
	 * or locking.
	 */
	private final static ReadMappingAlgoFacade INSTANCE = createInstance();

    private static ReadMappingAlgoFacade createInstance() {
        try {
            // The class is loaded and initialised through the calling thread's context class
            // loader, so it must be visible from that loader.
            Class<?> cls = Class.forName( "com.zalvevio.genomics.base.algo.readmapping.ReadMappingAlgoFacadeImpl", 
                                          true, 
                                          Thread.currentThread().getContextClassLoader() );
            return (ReadMappingAlgoFacade) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
        	ClcLogger.Core.error( "Problem instantiating 'com.zalvevio.genomics.base.algo.readmapping.ReadMappingAlgoFacadeImpl'", e);
            // On failure the error is only logged, so INSTANCE stays null for the lifetime of the
            // class.
            return null;
        } 
    }
    
    /**
     * Returns null if the implementation could not be created.
     */
    public static ReadMappingAlgoFacade getInstance() {
    	return INSTANCE;
    }
	
	public abstract Genome getReferenceGenome(List<ClcObject> objects);
  
	/**
	 * Gets the absolute maximum read length that is supported in read mapping
	 * @return max length
	 */
	public abstract int getMaxReadLength();

	
    public abstract Algo createReadMappingAlgo(ApplicationContext context);

    public abstract Algo createReadMappingAlgoCustomExecutable(ApplicationContext context, 
                                                               ReadMappingAlgoExecutableVariant variant, 
                                                               String readMappingID, 
                                                               String newVersionText);
    /**
     * Takes the same arguments as createReadMappingAlgoCustomExecutable but returns the extended
     * read-mapping algorithm.
     */
    public abstract Algo createExtendedReadMappingAlgoCustomExecutable(ApplicationContext context, 
                                                                       ReadMappingAlgoExecutableVariant variant, 
                                                                       String readMappingID, 
                                                                       String newVersionText);
    public abstract Algo createContigReadMappingAlgo(ApplicationContext context);
    
    /**
     * This overload takes a ReadMappingAlgoVariant in place of a mapping id and version text.
     */
    public abstract Algo createReadMappingAlgoCustomExecutable(ApplicationContext context, 
    		                                                   ReadMappingAlgoExecutableVariant variant, 
    		                                                   ReadMappingAlgoVariant algo);
    
    public abstract double getReadMappingAlgoVersion();
}

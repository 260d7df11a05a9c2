package com.zalvevio.api.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

/**
 * A way to create ImportAlgo's for NGS algorithms.
 */
public abstract class NgsAlgoImportFactory {

	/**
	 * Returns the singleton instance that will create NGS data importers.
	 * The implementation is loaded by reflection on first use; if that fails,
	 * the error is logged and null is returned.
	 * @return the singleton instance
	 */
	public static NgsAlgoImportFactory getInstance(){
        // After a failed load the field stays null, so every later call tries the reflective load
        // again and logs the error again.
        if( instance == null ) {
        	try {
        		// The implementation is looked up by name at run time, so this package needs no
        		// compile-time link to it. The class must have an accessible no-argument
        		// constructor.
        		instance = (NgsAlgoImportFactory) Class.forName( "com.zalvevio.genomics.base.algo.ngsimport.NgsAlgoImportFactoryImpl").
        			getDeclaredConstructor().newInstance();
        	}
        	catch (ReflectiveOperationException e) {
        		// The failure is logged rather than thrown, so callers get null and must check for
        		// it.
        		ClcLogger.Core.error( "Problem instantiating 'com.zalvevio.genomics.base.algo.ngsimport.NgsAlgoImportFactoryImpl'", e);
        	} 
        }
        return instance;
	}

	/**
	 * Return an ImportAlgo for importing NGS data in SAM/BAM format.
	 *
	 * @param context The current ApplicationContext.
	 *
	 * @return An ImportAlgo that imports NGS data from a SAM/BAM file.
	 */
	public abstract Algo getSamNgsImportAlgo(ApplicationContext context);

	/**
	 * Return an ImportAlgo for importing NGS data in Fasta format.
	 *
	 * @param context The current ApplicationContext.
	 *
	 * @return An ImportAlgo that imports NGS data from a Fasta file.
	 */
	public abstract Algo getFastaNgsImportAlgo(ApplicationContext context);

	/**
	 * Return an ImportAlgo for importing Illumina NGS data.
	 *
	 * @param context The current ApplicationContext.
	 *
	 * @return An ImportAlgo for importing Illumina NGS data.
	 */
	public abstract Algo getIlluminaNgsImportAlgo(ApplicationContext context);
	/**
	 * Return an ImportAlgo for importing Ion Torrent NGS data.
	 *
	 * @param context The current ApplicationContext.
	 *
	 * @return An ImportAlgo that imports Ion Torrent data.
	 */
	public abstract Algo getIonTorrentNgsImportAlgo(ApplicationContext context);

	/**
	 * Return an ImportAlgo for importing Sanger NGS data.
	 *
	 * @param context The current ApplicationContext.
	 *
	 * @return An ImportAlgo that imports Sanger data.
	 */
	public abstract Algo getSangerNgsImportAlgo(ApplicationContext context);

	// The singleton instance.
	private static NgsAlgoImportFactory instance = null;

}

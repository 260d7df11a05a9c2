/*
 * Maps each import kind to a new algorithm object. Every getter constructs a fresh instance from
 * the given application context, so no algorithm state is shared between calls. The context is
 * passed straight to the constructor without any check.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.algo.ngsimport.NgsAlgoImportFactory;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.IlluminaNgsImportAlgo;
import com.zalvevio.genomics.base.algo.ngsimport.fasta.FastaNgsImportAlgo;
import com.zalvevio.genomics.base.algo.ngsimport.iontorrent.IonTorrentNgsImportAlgo;
import com.zalvevio.genomics.base.algo.ngsimport.sam.SamImportAlgo;
import com.zalvevio.genomics.base.algo.ngsimport.sanger.SangerNgsImportAlgo;

public class NgsAlgoImportFactoryImpl extends NgsAlgoImportFactory {
	/**
	 * Uses the single-argument SamImportAlgo constructor. SamAlgoFactoryImpl builds the same class
	 * with an added read-mapping builder supplier.
	 */
	public Algo getSamNgsImportAlgo(ApplicationContext applicationContext) {
		return new SamImportAlgo(applicationContext);
	}
	
	public Algo getFastaNgsImportAlgo(ApplicationContext applicationContext) {
		return new FastaNgsImportAlgo(applicationContext);
	}
	
	public Algo getIlluminaNgsImportAlgo(ApplicationContext applicationContext) {
		return new IlluminaNgsImportAlgo(applicationContext);
	}
	
	public Algo getIonTorrentNgsImportAlgo(ApplicationContext applicationContext) {
		return new IonTorrentNgsImportAlgo(applicationContext);
	}

	public Algo getSangerNgsImportAlgo(ApplicationContext applicationContext) {
		return new SangerNgsImportAlgo(applicationContext);
	}


}

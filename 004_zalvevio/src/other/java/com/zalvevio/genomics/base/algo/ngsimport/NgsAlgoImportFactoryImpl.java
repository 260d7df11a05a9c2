/*
 * Maps each importer kind requested through NgsAlgoImportFactory to a concrete algorithm class.
 * Every method builds a new instance bound to the given application context on each call, and
 * nothing is cached or shared between calls.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.algo.ngsimport.NgsAlgoImportFactory;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.IlluminaNgsImportAlgo;

/** Class to create importers */
public class NgsAlgoImportFactoryImpl extends NgsAlgoImportFactory {
    public static final int UNOBFUSCATED = 0;

    @Override
    public Algo getSamNgsImportAlgo(ApplicationContext applicationContext) {
        return new SamNgsImportAlgo(applicationContext);
    }

    @Override
    public Algo getFastaNgsImportAlgo(ApplicationContext applicationContext) {
        return new FastaNgsImportAlgo(applicationContext);
    }

    @Override
    public Algo getIlluminaNgsImportAlgo(ApplicationContext applicationContext) {
        // Returns the parent importer itself, while getGeneReaderNgsImportAlgo returns its
        // subclass with the platform-specific read groups.
        return new IlluminaNgsImportAlgo(applicationContext);
    }

    @Override
    public Algo getIonTorrentNgsImportAlgo(ApplicationContext applicationContext) {
        return new IonTorrentImportAlgo(applicationContext);
    }

    @Override
    public Algo getSangerNgsImportAlgo(ApplicationContext applicationContext) {
        return new SangerNgsImportAlgo(applicationContext);
    }

    @Override
    public Algo getRoche454NgsImportAlgo(ApplicationContext applicationContext) {
        return new Roche454NgsImportAlgo(applicationContext);
    }

    @Override
    public Algo getGeneReaderNgsImportAlgo(ApplicationContext applicationContext) {
        return new GeneReaderNgsImportAlgo(applicationContext);
    }
}

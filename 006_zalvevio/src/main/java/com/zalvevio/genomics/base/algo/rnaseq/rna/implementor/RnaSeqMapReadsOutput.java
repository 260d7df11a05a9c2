package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.util.FileUtil;

/**
 * Output from mapping reads. Primarily for managing the resulting artifacts from the mapping strategy,
 * in the case of CAS it is a CAS file.
 */
public interface RnaSeqMapReadsOutput {

    FileUtil.TemporaryFileManager getCasFile();

    /**
     * Called once the mapping artifacts, such as the CAS file, are no longer used.
     */
    void doneUsing();
}

package com.zalvevio.api.base.algo;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;

/**
 * This interface ensures that we have a consistent design of classes used to import files.
 */
public interface ImportAlgo {

    /** Priority of Illumina IMPORT algo, lower numbers get higher priority in GUI list */
    int ILLUMINA_PRIORITY = 10;
    /** Priority of Ion Torrent IMPORT algo, lower numbers get higher priority in GUI list */
    int ION_TORRENT_PRIORITY = 20;
    /** Priority of FASTA IMPORT algo, lower numbers get higher priority in GUI list */
    int FASTA_PRIORITY = 30;
    /** Priority of PacBio IMPORT algo, lower numbers get higher priority in GUI list */
    int PAC_BIO_PRIORITY = 40;
    /** Priority of Nanopore IMPORT algo, lower numbers get higher priority in GUI list */
    int NANOPORE_PRIORITY = 50;
    /** Priority of Sanger IMPORT algo, lower numbers get higher priority in GUI list */
    int SANGER_PRIORITY = 60;
    /** Priority of Gene reader IMPORT algo, lower numbers get higher priority in GUI list */
    int GENE_READER_PRIORITY = 70;
    /** Priority of 454 IMPORT algo, lower numbers get higher priority in GUI list */
    int ROCHE_PRIORITY = 80;
    /** Priority of CLC format IMPORT algo, lower numbers get higher priority in GUI list */
    int CLC_FORMAT_PRIORITY = 1000;


    Collection<? extends Class<? extends ClcObject>> getImportTypes();

    boolean canImportAllTypes();

    String getFilesKey();

    /**
     * Values are compared against the constants above. Their spacing of ten leaves gaps for new
     * formats, and CLC_FORMAT_PRIORITY sorts after every listed format.
     */
    int getPriority();

}

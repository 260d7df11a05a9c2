package com.zalvevio.api.genomics.base.rnaseq;

/**
 * Handler of output from an RNA-Seq analysis.
 */
public interface RnaSeqOutputHandler {

}

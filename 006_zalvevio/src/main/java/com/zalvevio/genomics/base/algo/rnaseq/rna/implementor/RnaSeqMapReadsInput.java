/*
 * Holds the seven values a mapping strategy needs. They are set once in the constructor and read
 * back unchanged through the getters. The constructor does no checks, so nulls and any
 * maxTranscriptsPerGene value are passed through as given.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;

/**
 * Input to mapping reads.
 * Primarily inputs to the mapping strategy, in the case of CAS it is inputs to the CAS algorithm.
 */
public class RnaSeqMapReadsInput {

    private final RnaSeqParameters rnaSeqParams;
    private final ReadMappingParameters readMappingParams;
    private final ReferencesRnaSeq references;
    private final int maxTranscriptsPerGene;
    private final Reads reads;
    private final RnaSeqContext ctx;
    private final Activity mapReadsActivity;

    /**
     * Argument order matters, because several parameters share types with nothing to tell them
     * apart at the call site beyond position.
     */
    public RnaSeqMapReadsInput(RnaSeqParameters rnaSeqParams, ReadMappingParameters readMappingParams, ReferencesRnaSeq references, int maxTranscriptsPerGene, Reads reads, RnaSeqContext ctx, Activity mapReadsActivity) {
        this.rnaSeqParams = rnaSeqParams;
        this.readMappingParams = readMappingParams;
        this.references = references;
        this.maxTranscriptsPerGene = maxTranscriptsPerGene;
        this.reads = reads;
        this.ctx = ctx;
        this.mapReadsActivity = mapReadsActivity;
    }

    public RnaSeqParameters getRnaSeqParams() {
        return rnaSeqParams;
    }

    public ReadMappingParameters getReadMappingParams() {
        return readMappingParams;
    }

    public ReferencesRnaSeq getReferences() {
        return references;
    }

    public Reads getReads() {
        return reads;
    }

    public RnaSeqContext getCtx() {
        return ctx;
    }

    public Activity getMapReadsActivity() {
        return mapReadsActivity;
    }

    public int getMaxTranscriptsPerGene() {
        return maxTranscriptsPerGene;
    }

}

package com.zalvevio.api.genomics.base.rnaseq.readmapper;

/**
 * Callback which is passed all mapped and unmapped reads, it is supposed to
 * take care of the information
 */
public interface RnaSeqReadMapperCallback {

	void onReadsMapped(RnaSeqMappedReadsResult mappedReads) throws RnaSeqReadMapperException;

	/**
	 * Receives reads not aligned to the reference; see
	 * RnaSeqReadMapperInput.isProduceUnmappedReads.
	 */
	void onReadsUnmapped(RnaSeqUnmappedReadsResult unmappedReads) throws RnaSeqReadMapperException;

}

package com.zalvevio.api.genomics.base.rnaseq.readmapper;

/**
 * A read mapper uses the given reference information to map the input reads
 */
public interface RnaSeqReadMapper {

	/**
	 * RnaSeqReadMapperUserException is a subtype of RnaSeqReadMapperException but is listed
	 * separately.
	 */
	void mapReads()
			throws RnaSeqReadMapperException, RnaSeqReadMapperUserException, InterruptedException;

}

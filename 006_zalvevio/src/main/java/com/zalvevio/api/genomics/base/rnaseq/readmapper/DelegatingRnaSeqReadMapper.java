/*
 * Read mapper that forwards mapReads, and its exceptions, to whatever mapper the subclass returns
 * from getDelegate.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

public abstract class DelegatingRnaSeqReadMapper implements RnaSeqReadMapper {

	protected abstract RnaSeqReadMapper getDelegate();
	
	@Override
	public void mapReads() throws RnaSeqReadMapperException, RnaSeqReadMapperUserException, InterruptedException {
		getDelegate().mapReads();
	}

}

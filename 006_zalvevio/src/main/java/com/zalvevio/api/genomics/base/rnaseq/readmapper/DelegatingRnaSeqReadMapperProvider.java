/*
 * Wraps another read mapper provider, passing instantiation, cleanup, variant creation and the
 * capability flags for read order, annotations and unmapped output straight to getDelegate.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;

public abstract class DelegatingRnaSeqReadMapperProvider implements RnaSeqReadMapperProvider {

	@Override
	public RnaSeqReadMapper instantiateReadMapper(RnaSeqReadMapperInput input, RnaSeqParameters params) throws RnaSeqReadMapperInstantiateException {
		return getDelegate().instantiateReadMapper(input, params);
	}
	
	@Override
	public void cleanupReadMapper(RnaSeqReadMapper readMapper, RnaSeqReadMapperInput input, RnaSeqParameters params) {
		getDelegate().cleanupReadMapper(readMapper, input, params);
	}
	
	@Override
	public boolean hasReadMapperVariant() {
		return getDelegate().hasReadMapperVariant();
	}
	
	@Override
	public ReadMappingAlgoExecutableVariant createReadMapperVariant(RnaSeqContext rnaSeqContext, RnaSeqParameters params) {
		return getDelegate().createReadMapperVariant(rnaSeqContext, params);
	}
	
	@Override
	public boolean canPreserveInputReadsOrder() {
		return getDelegate().canPreserveInputReadsOrder();
	}
	
	@Override
	public boolean canPreserveInputReadAnnotations() {
		return getDelegate().canPreserveInputReadAnnotations();
	}
	
	@Override
	public boolean canOutputUnmappedReads() {
		return getDelegate().canOutputUnmappedReads();
	}

	/**
	 * Each forwarding method calls this afresh rather than caching the result.
	 * canHandlePairedReads is not among the forwarded methods, so it keeps the interface default
	 * of true.
	 */
	protected abstract RnaSeqReadMapperProvider getDelegate();
	
	

}

/*
 * Builds a SAM import algorithm wired to a caller-supplied read-mapping builder supplier, rather
 * than from the context alone. Both arguments pass through unchanged, and each call returns a new
 * instance.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.SamAlgoFactory;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.SamReadMappingBuilderSupplier;
import com.zalvevio.genomics.base.algo.ngsimport.sam.SamImportAlgo;

public class SamAlgoFactoryImpl extends SamAlgoFactory {
	@Override
	public Algo createSamNgsImportAlgo(final ApplicationContext context, final SamReadMappingBuilderSupplier samReadMappingBuilderSupplier) {
		return new SamImportAlgo(context, samReadMappingBuilderSupplier);
	}
}

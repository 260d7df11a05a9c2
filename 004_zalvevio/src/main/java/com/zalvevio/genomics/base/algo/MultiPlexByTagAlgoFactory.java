/*
 * Factory hook whose createMultiPlexByTagAlgo returns a new DemultiplexReadsAlgo bound to the
 * given application context on each call.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.gene.base.algo.multiplex.MultiPlexByTagFactory;

public class MultiPlexByTagAlgoFactory extends MultiPlexByTagFactory {

	public Algo createMultiPlexByTagAlgo(ApplicationContext domainContext) {
		return new DemultiplexReadsAlgo(domainContext);
	}
}

/*
 * Creates a new MultiPlexByTagAlgo for the given application context each time
 * createMultiPlexByTagAlgo is called.
 */
package com.zalvevio.genomics.base.algo.multiplex;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.gene.base.algo.multiplex.MultiPlexByTagFactory;

public class MultiPlexByTagAlgoFactory extends MultiPlexByTagFactory {

    @Override
    public Algo createMultiPlexByTagAlgo(ApplicationContext context) {
        return new MultiPlexByTagAlgo(context);
    }
}

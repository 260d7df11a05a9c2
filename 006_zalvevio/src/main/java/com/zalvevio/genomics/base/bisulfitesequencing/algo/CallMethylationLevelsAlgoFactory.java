/*
 * Gives the CallMethylationLevelsFactory hook its product: each call returns a new
 * CallMethylationLevelsAlgo bound to the given application context, so users of the factory get
 * this algo without naming its class.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.CallMethylationLevelsFactory;

/**
 * Factory to create {@link CallMethylationLevelsAlgo}s.
 */
public class CallMethylationLevelsAlgoFactory extends CallMethylationLevelsFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public Algo createCallMethylationLevelsAlgo(ApplicationContext context) {
        return new CallMethylationLevelsAlgo(context);
    }
}

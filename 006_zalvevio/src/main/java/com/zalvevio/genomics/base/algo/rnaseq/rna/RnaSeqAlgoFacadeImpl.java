/*
 * Factory hook that returns a new RnaSeqAlgo for the given application context and settings on
 * each call.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqAlgoFacade;

public class RnaSeqAlgoFacadeImpl extends RnaSeqAlgoFacade {
    
    @Override
    public Algo createRnaSeqAlgo(ApplicationContext applicationContext, RnaSeqSettings rnaSeqSettings) {
        return new RnaSeqAlgo(applicationContext, rnaSeqSettings);
    }
    
}

/*
 * Supplies new alignment, open-reading-frame and protein-translation algorithm instances, each
 * bound to the given application context.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.AlgoFacade;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.base.algo.alignment.AlignmentAlgo;

public class AlgoFacadeImpl extends AlgoFacade {
    public static int UNOBFUSCATED;

    /**
     * Each call creates a new instance; nothing is cached between calls.
     */
    public Algo getAlignmentAlgo(ApplicationContext applicationContext) {
        return new AlignmentAlgo(applicationContext);
    }

    public Algo getOpenReadingFramesAlgo(ApplicationContext applicationContext) {
        return new OpenReadingFramesAlgo(applicationContext);
    }

    public Algo getTranslateToProteinAlgo(ApplicationContext applicationContext) {
        return new TranslateToProteinAlgo(applicationContext);
    }
}

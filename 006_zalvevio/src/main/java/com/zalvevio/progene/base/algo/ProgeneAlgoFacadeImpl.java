/*
 * Creates the Progene algorithms: motif search, ML phylogeny and CLC-format import. Each factory
 * method builds a new instance on every call and binds it to the application context it receives,
 * so callers never share algorithm state.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.progene.base.algo.ProgeneAlgoFacade;
import com.zalvevio.progene.base.algo.importers.ClcFormatImportAlgo;
import com.zalvevio.progene.base.algo.mlphyl.MlPhylAlgo;
import com.zalvevio.progene.base.algo.motif.MotifSearchAlgo;

/**
 * Factory class for Progene algorithms.
 *
 */
public class ProgeneAlgoFacadeImpl extends ProgeneAlgoFacade {

    public Algo createMotifSearchAlgo(ApplicationContext applicationContext) {
        return new MotifSearchAlgo(applicationContext);
    }

    public Algo createMlPhylAlgo(ApplicationContext applicationContext) {
        return new MlPhylAlgo(applicationContext);
    }

    public Algo createClcFormatImportAlgo(ApplicationContext ctx) {
        return new ClcFormatImportAlgo(ctx);
    }
}

/*
 * Implements ClcAlgoFacade's single factory method, returning a new ImportTrackAlgo bound to the
 * given context on every call.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.algo.ClcAlgoFacade;
import com.zalvevio.base.algo.gis.imports.ImportTrackAlgo;

public class ClcAlgoFacadeImpl extends ClcAlgoFacade {

    @Override
    public Algo getImportTrackAlgo(ApplicationContext context) {
        return new ImportTrackAlgo(context);
    }

}

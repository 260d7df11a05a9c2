/*
 * Implements the facade's factory methods. Each call constructs a new MotifSearchAlgo,
 * MlPhylAlgorithm or ClcFormatImportAlgo with the given application context.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.progene.base.algo.ProgeneAlgoFacade;

public class ProgeneAlgoFacadeImpl extends ProgeneAlgoFacade
{
    public static final int UNOBFUSCATED = 0;

    public Algo createMotifSearchAlgo(ApplicationContext context)
    {
        return new MotifSearchAlgo(context);
    }


    public Algo createMlPhylAlgo(ApplicationContext context)
    {
        return new com.zalvevio.progene.base.algo.mlphyl.MlPhylAlgorithm(context);
    }


    public Algo createClcFormatImportAlgo(ApplicationContext context)
    {
        return new ClcFormatImportAlgo(context);
    }
}

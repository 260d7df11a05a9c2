/*
 * Provides the two primer-trimming handler factories. The primer trim factory gets a ReportHandler
 * built from the arguments' algorithm and output handler. The primer-dimer factory receives only
 * its arguments.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerDimerTrimHandlerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerDimerTrimHandlerFactoryArguments;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerTrimFacade;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerTrimHandlerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerTrimHandlerFactoryArguments;

public class PrimerTrimFacadeImpl extends PrimerTrimFacade {
    @Override
    public PrimerTrimHandlerFactory getPrimerTrimHandlerFactory(PrimerTrimHandlerFactoryArguments arguments) {
        // Each call builds a new ReportHandler, so factories from separate calls do not share one.
        ReportHandler reportHandler = new ReportHandler(arguments.getAlgo(), arguments.getOutputHandler());
        return new PrimerTrimLocalAlignmentFactory(arguments, reportHandler);
    }

    @Override
    public PrimerDimerTrimHandlerFactory getPrimerDimerTrimHandlerFactory(PrimerDimerTrimHandlerFactoryArguments arguments) {
        return new PrimerDimerLocalAlignmentFactory(arguments);
    }
}

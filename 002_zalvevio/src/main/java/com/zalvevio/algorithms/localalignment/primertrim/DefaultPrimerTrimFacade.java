/*
 * Supplies the primer trimming handler factories, building a fresh factory from the given argument
 * bundle on each call. The plain trim factory gets a new PrimerTrimReporter tied to the arguments'
 * algo and output handler, so hit and miss counts are kept per factory. The primer dimer factory
 * is a PrimerDimerLocalAlignmentFactory over the arguments.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerDimerTrimHandlerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerDimerTrimHandlerFactoryArguments;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerTrimFacade;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerTrimHandlerFactory;
import com.zalvevio.api.clc.algorithms.localalignment.primertrim.PrimerTrimHandlerFactoryArguments;

public class DefaultPrimerTrimFacade extends PrimerTrimFacade
{
    public DefaultPrimerTrimFacade()
    {
    }

    @Override
    public PrimerTrimHandlerFactory getPrimerTrimHandlerFactory( final PrimerTrimHandlerFactoryArguments args )
    {
        final PrimerTrimReporter reporter = new PrimerTrimReporter( args.getAlgo(), args.getOutputHandler() );
        return new PrimerTrimHandlerFactoryImpl( args, reporter );
    }

    @Override
    public PrimerDimerTrimHandlerFactory getPrimerDimerTrimHandlerFactory( final PrimerDimerTrimHandlerFactoryArguments args )
    {
        return new PrimerDimerLocalAlignmentFactory( args );
    }

}

/*
 * Gives access to one implementation of the abstract getters below, each returning an AlgoAction
 * for one genomics tool. The implementation is found by class name through the plugin class loader
 * during this class's static initialisation. getInstance then hands that same object to every
 * caller. Callers must handle a null instance, which is what remains when reflective loading
 * fails.
 */
package com.zalvevio.api.genomics.actions;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.algorithm.AlgoAction;

public abstract class GenomicsAlgoActionFacade
{
    private static final String CLASS_NAME = "com.zalvevio.genomics.actions.GenomicsAlgoActionFacadeImpl";

    /**
     * Built once during class initialisation and never retried, so it is null for the rest of the
     * run if createInstance failed.
     */
    private static final GenomicsAlgoActionFacade INSTANCE = createInstance();

    @SuppressWarnings("unchecked")
    private static GenomicsAlgoActionFacade createInstance()
    {
        try {
            Class<? extends GenomicsAlgoActionFacade> clazz = (Class<? extends GenomicsAlgoActionFacade>)
                    Class.forName(CLASS_NAME, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            return clazz.getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException ex) {
            ClcLogger.Core.error("Problem instantiating '" + CLASS_NAME + "'", ex);
            return null;
        }
    }

    public static GenomicsAlgoActionFacade getInstance()
    {
        return INSTANCE;
    }

    public abstract AlgoAction getReadMappingAction();

    public abstract AlgoAction getCompareVariantsWithinGroupAction();

    public abstract AlgoAction getFisherExactTestAction();

    public abstract AlgoAction getAnnotateWithOverlapInformationAction();

    public abstract AlgoAction getFilterBasedOnOverlapAction();

    public abstract AlgoAction getExtractReadsBasedOnOverlapAction();

    public abstract AlgoAction getIdentifyGraphThresholdAction();

    public abstract AlgoAction getAnnotateWithFlankingSequenceAction();

    public abstract AlgoAction getTrioAnalysisAction();

    public abstract AlgoAction getLocalRealignmentAction();

    public abstract AlgoAction getRareVariantCallerAction();

    public abstract AlgoAction getFixedPloidyVariantCallerAction();

    public abstract AlgoAction getModelFreeVariantCallerAction();

    public abstract AlgoAction getMutationTesterToolAction();
}

/*
 * Supplies the read mapping and contig read mapping actions, along with objects that prepend to
 * the read mapping wizard or append steps and option groups to it. One implementation is loaded by
 * name through the plugin class loader during static initialisation and shared through
 * getInstance. A reflective failure is logged, and the instance stays null.
 */
package com.zalvevio.api.genomics.actions.readmapping;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.gui.wizard.WizardGroupAppender;
import com.zalvevio.api.clc.gui.wizard.WizardPrepender;
import com.zalvevio.api.clc.gui.wizard.WizardStepAppender;
import com.zalvevio.api.free.algorithm.AlgoAction;

public abstract class ReadMappingActionFacade
{
    private static final String CLASS_NAME = "com.zalvevio.genomics.actions.readmapping.ReadMappingActionFacadeImpl";

    /**
     * Holds the one shared implementation. Because the field is final and assigned only here, it
     * stays null for the whole run if loading failed.
     */
    private static final ReadMappingActionFacade INSTANCE = createInstance();

    @SuppressWarnings("unchecked")
    private static ReadMappingActionFacade createInstance()
    {
        try {
            Class<? extends ReadMappingActionFacade> clazz = (Class<? extends ReadMappingActionFacade>)
                    Class.forName(CLASS_NAME, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            // getDeclaredConstructor finds the no-argument constructor whatever its visibility,
            // but newInstance still throws a ReflectiveOperationException if it cannot be accessed
            // or the class is abstract.
            return clazz.getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException ex) {
            ClcLogger.Core.error("Problem instantiating '" + CLASS_NAME + "'", ex);
            return null;
        }
    }

    public static ReadMappingActionFacade getInstance()
    {
        return INSTANCE;
    }

    public abstract AlgoAction getReadMappingAction();

    public abstract AlgoAction getContigReadMappingAction();

    public abstract WizardPrepender getReadMappingWizardPrepender();

    public abstract WizardStepAppender getReadMappingReferenceStepAppender();

    public abstract WizardGroupAppender getReadMappingReferenceGroupAppender();

    public abstract WizardGroupAppender getReadMappingMaskingGroupAppender();

    public abstract WizardStepAppender getReadMappingParametersStepAppender();

    public abstract WizardGroupAppender getReadMappingAlignmentParametersGroupAppender();

    public abstract WizardGroupAppender getReadMappingMatchHandlingGroupAppender();

    public abstract WizardGroupAppender getReadMappingOutputOptionsGroupAppender();

}

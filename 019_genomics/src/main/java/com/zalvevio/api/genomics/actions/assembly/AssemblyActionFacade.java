/*
 * Exposes reference and de novo assembly actions and their wizard step models through one
 * implementation object. That object is loaded by name with the plugin class loader when this
 * class is initialised. The action getters take a WorkbenchManager, and the wizard getters combine
 * it with algorithm parameters and a prepareData step model. If reflection fails, the error is
 * logged and getInstance returns null for the rest of the run.
 */
package com.zalvevio.api.genomics.actions.assembly;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public abstract class AssemblyActionFacade
{
    private static final String CLASS_NAME = "com.zalvevio.genomics.actions.powerassembly.AssemblyActionFacadeImpl";

    private static final AssemblyActionFacade INSTANCE = createInstance();

    @SuppressWarnings("unchecked")
    private static AssemblyActionFacade createInstance()
    {
        try {
            Class<? extends AssemblyActionFacade> clazz = (Class<? extends AssemblyActionFacade>)
                    Class.forName(CLASS_NAME, true, ApplicationContext.PLUGIN_CLASS_LOADER);
            return clazz.getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException ex) {
            // Only reflective errors are caught here; they are logged with the class name and
            // leave a null instance.
            ClcLogger.Core.error("Problem instantiating '" + CLASS_NAME + "'", ex);
            return null;
        }
    }

    /**
     * Returns the same object on every call, or null if loading failed, so callers should check it
     * before use.
     */
    public static AssemblyActionFacade getInstance()
    {
        return INSTANCE;
    }

    public abstract AlgoAction getBuiltInReferenceAssemblyAction(WorkbenchManager workbenchManager);

    public abstract AlgoAction getBuiltInDeNovoAssemblyAction(WorkbenchManager workbenchManager);

    public abstract AlgoSaveWizardStepModel getBuiltInAssemblySaveStep(AlgoParameters parameters);

    public abstract AlgoWizardStepModel getBuiltInReferenceAssemblyActionWizard(WorkbenchManager workbenchManager,
            AlgoParameters parameters, ClcWizardStepModel prepareData);

    public abstract AlgoWizardStepModel getBuiltInDeNovoActionWizard(WorkbenchManager workbenchManager,
            AlgoParameters parameters, ClcWizardStepModel prepareData);

}

/*
 * Gives the rest of the code one shared wizard-building service whose concrete class is loaded by
 * name through reflection when this class is first initialized. The static initializer calls
 * createInstance once and stores the result in INSTANCE, which getInstance returns from then on.
 * The abstract methods build default parameter steps, save steps, builders and appenders from a
 * key checker and keys, expose the contents factory, and register default widget factories by
 * return type.
 */
package com.zalvevio.api.clc.gui.wizard;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.algorithm.wizard.AlgoSaveWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.util.Collection;

/**
 * Handles the default wizard creation functionality for a collection of keys.
 */
public abstract class WizardFacade {

    /**
     * Assigned once, during class initialization, so every getInstance call returns the same
     * object, or the same null.
     */
    private static final WizardFacade INSTANCE;

    // The implementation is loaded reflectively; null if it cannot be instantiated.
    private static WizardFacade createInstance() {
        String WIZARD_FACADE_IMP_CLASS = "com.zalvevio.framework.components.wizard.WizardFacadeImpl";
        try {
            // The thread context class loader is used so the implementation class can be found
            // even when it is not visible to this class's own loader.
            ClassLoader parentClassLoader = Thread.currentThread().getContextClassLoader();
            return (WizardFacade) Class.forName(WIZARD_FACADE_IMP_CLASS, true, parentClassLoader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            ClcLogger.Core.error("Problem initializing '" + WIZARD_FACADE_IMP_CLASS + "'", ex);
            return null;
        }
    }

    public static final WizardFacade getInstance() {
        return INSTANCE;
    }

    static {
        INSTANCE = createInstance();
    }

    public abstract ClcWizardStepModel createDefaultParameterSteps(KeyChecker checker, Collection<? extends Key<?>> keys, ClcWizardStepModel insertionModel);

    public abstract AlgoSaveWizardStepModel createDefaultSaveStepModel(KeyChecker checker, Collection<? extends Key<?>> keys);

    public abstract WizardBuilder createWizardBuilder(AlgoParameters parameters, ClcWizardStepModel steps, String... keys);

    public abstract WizardSaveStepBuilder createSaveStepBuilder(AlgoParameters parameters, String... fileKeys);

    public abstract WizardPrepender createDefaultWizardPrepender(KeyChecker checker, Collection<? extends Key<?>> keys);

    public abstract WizardStepAppender createDefaultStepAppender(KeyChecker checker, Collection<? extends Key<?>> keys);

    public abstract WizardGroupAppender createDefaultGroupAppender(KeyChecker checker, Collection<? extends Key<?>> keys);

    public abstract WizardContentsFactory getWizardContentsFactory();

    public abstract void registerDefaultWizardWidget(Class<?> returnType, WizardWidgetFactory factory);
}

package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.free.algorithm.wizard.AlgoWizardStepModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;

import java.awt.Dialog;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Workflow configuration service. .
 */
public abstract class WorkflowConfigurationFacade {

    /**
     * The implementation is named only as a string, so a rename or move of that class is not
     * caught by the compiler.
     */
    private static final String IMPLEMENTATION = "com.zalvevio.progene.workflow.execution.WorkflowConfigurationFacadeImpl";

    /**
     * Created once during class initialisation. A failure is not retried, and INSTANCE then stays
     * null.
     */
    private static final WorkflowConfigurationFacade INSTANCE = createInstance();

    private static WorkflowConfigurationFacade createInstance() {
        try {
            // Loaded and initialised through the plugin class loader. The implementation needs an
            // accessible no-argument constructor; otherwise newInstance throws a
            // ReflectiveOperationException. An exception from that constructor arrives wrapped in
            // InvocationTargetException and is caught below. A ClassCastException or a linkage
            // error is not caught and fails initialisation of this class.
            return (WorkflowConfigurationFacade) Class.forName(IMPLEMENTATION, true, ApplicationContext.PLUGIN_CLASS_LOADER).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            ClcLogger.Core.error("Problem instantiating '" + IMPLEMENTATION + "'", e);
            // Logged and null is returned, so getInstance() returns null for the rest of the run.
            return null;
        }
    }

    public static WorkflowConfigurationFacade getInstance() {
        // Null if the implementation could not be created.
        return INSTANCE;
    }

    /**
     * Gets the builder required to execute the wizard
     *
     * @param elementsToBeConfigured the elements to be configured
     * @param manager                the manager
     * @param algoParameterLocks     the algo parameter locks
     *
     * @return the config builder, which in turn can build the correct wizard steps
     */
    public abstract WorkflowConfigurationBuilder getConfigurationBuilder(Collection<? extends WorkflowElement> elementsToBeConfigured, WorkbenchManager manager, WorkflowRole algoParameterLocks);

    /**
     * Get the configured keys for the given element.
     *
     * The union of this set and {@link #getRuntimeKeys(Workflow, WorkflowElement, WorkbenchManager)} should be used in the GUI to display the configurable
     * parameters (in this order)
     *
     * @param element workflow element
     * @param manager manager
     *
     * @return a list of keys that are configured by editors on this element
     */
    public abstract List<Key<?>> getConfiguredKeys(WorkflowElement element, WorkbenchManager manager);

    /**
     * Get the runtime keys for the given element. The union of this set and {@link #getConfiguredKeys(WorkflowElement, WorkbenchManager)} should be used in the
     * GUI to display the configurable parameters (in this order)
     *
     * @param workflow workflow
     * @param element  workflow element
     * @param manager  manager
     *
     * @return a list of keys, that must be handled at run time
     */
    public abstract List<Key<?>> getRuntimeKeys(Workflow workflow, WorkflowElement element, WorkbenchManager manager);

    /**
     * Get the configured key for an algorithm element.
     *
     * @param element the workflow element
     * @param manager the manager
     * @param classKey the class key of the algorithm
     *
     * @return the key for the parameter. Null if no key is defined by the configuration
     */
    public abstract Key<?> getConfiguredKey(final WorkflowElement element, final WorkbenchManager manager, String classKey);

    /**
     * Creates an instance of the workflow parameter dialog and make it ready for showing to the user
     *
     * @param manager                        the manager
     * @param mainStep                       the main step retrieved from
     *                                       {@link WorkflowConfigurationBuilder#getModel()}
     * @param wParams                        facade for the workflow
     * @param parametersRetrieval            used to provide the parameters in the {@link GenericWorkflowAlgo} during the actual execution
     *
     * @return the wizard dialog, ready for showing
     */
    public abstract WorkflowParameterDialog createParameterDialog(final WorkbenchManager manager, final AlgoWizardStepModel mainStep, final Workflow wParams, final WorkflowParametersRetrieval parametersRetrieval);

    /**
     * Do everything required to configure the workflow.
     *
     * @param workflow workflow to be configured
     * @param manager the manager
     */
    public abstract void configureWorkflow(final Workflow workflow, final WorkbenchManager manager);

    /**
     * Do everything required to configure the workflow.
     *
     * @param workflow workflow to be configured
     * @param manager the manager
     * @param parent the parent window
     */
    public abstract void configureWorkflow(final Workflow workflow, final WorkbenchManager manager, Dialog parent);
    /**
     * Do everything required to configure the workflow.
     *
     * @param workflow workflow to be configured
     * @param manager the manager
     * @param listener the objects to notify when the wizard is done
     */
    public abstract void configureWorkflow(final Workflow workflow, final WorkbenchManager manager, final WorkflowConfigurationListener listener);

    /**
     * Do everything required to configure the workflow.
     *
     * @param workflow workflow to be configured
     * @param manager the manager
     * @param listener the objects to notify when the wizard is done
     * @param parent the parent window
     */
    public abstract void configureWorkflow(final Workflow workflow, final WorkbenchManager manager, final WorkflowConfigurationListener listener, Dialog parent);


    /**
     * Check the configuration for all algorithms in the workflow. Return a map of validation beans for all algorithms in the workflow
     * @param workflow the workflow to check
     * @param manager the manager
     * @param activity the activity
     *
     * @return a map of validation beans (element -&gt; validation beans)
     */
    public abstract Map<WorkflowElement, AlgoParameterValidationBeans> checkConfiguration(final Workflow workflow, final WorkbenchManager manager, final Activity activity);

    /**
     * Check the configuration for a given element using its present configured parameters
     * @param element workflow element
     * @param manager manager
     * @param activity activity
     *
     * @return validation beans for this algorithm
     */
    public abstract AlgoParameterValidationBeans checkConfiguration(final WorkflowElement element, final WorkbenchManager manager, final Activity activity);

    /**
     * Check the configuration for a given element and given parameters
     * @param element workflow element
     * @param manager manager
     * @param activity activity
     * @param parameters an algo parameter object. Use this instead of fetching the current parameter settings from the element
     *
     * @return validation beans for this algorithm
     */
    public abstract AlgoParameterValidationBeans checkConfiguration(final WorkflowElement element, final WorkbenchManager manager, final Activity activity, final AlgoParameters parameters);

    /**
     * Check the configuration for a given element and given parameters
     * @param element workflow element
     * @param manager manager
     * @param activity activity
     * @param parameters an algo parameter object. Use this instead of fetching the current parameter settings from the element
     * @param keys the keys to use for the configuration. Use this instead of getting the configured and runtime keys from the element
     *
     * @return validation beans for this algorithm
     */
    public abstract AlgoParameterValidationBeans checkConfiguration(final WorkflowElement element, final WorkbenchManager manager, final Activity activity, final AlgoParameters parameters, final Collection<Key<?>> keys);

    /**
     * Check the configuration for a given element and given parameters
     * @param element workflow element
     * @param manager manager
     * @param activity activity
     * @param parameters an algo parameter object. Use this instead of fetching the current parameter settings from the element
     * @param keys the keys to use for the configuration. Use this instead of getting the configured and runtime keys from the element
     * @param inputSelection the selection object to use to find input data
     *
     * @return validation beans for this algorithm
     */
    public abstract AlgoParameterValidationBeans checkConfiguration(final WorkflowElement element, final WorkbenchManager manager, final Activity activity, final AlgoParameters parameters, final Collection<Key<?>> keys, final AlgoInputSelection inputSelection);


    /**
     * Check the configuration for a given element and given values for input elements &amp; parameters
     * @param element workflow element
     * @param manager manager
     * @param activity activity
     * @param parameters an algo parameter object. Use this instead of fetching the current parameter settings from the element
     * @param inputSelection the selection object to use to find input data
     *
     * @return validation beans for this algorithm
     */
    public abstract AlgoParameterValidationBeans checkConfiguration(final WorkflowElement element, final WorkbenchManager manager, final Activity activity, final AlgoParameters parameters, final AlgoInputSelection inputSelection);

    /**
     * Sets the parameter, does nothing if the connection is locked
     *
     * @param workflowElement the workflow element identifying the algorithm
     * @param key the key
     * @param value the value
     * @param role the role for which the value is set (a user cannot permanently set values)
     *
     * @return the result of the configuration change
     */
    public abstract <T> WorkflowConfigurationResult setParameter(final WorkflowElement workflowElement, final Key<T> key, final T value, final WorkflowRole role);

    /**
     * Sets the parameters, does nothing if the connection is locked.
     *
     * <p>Multiple values will exist for the same key if the parameter supports this.
     *
     * @param workflowElement the workflow element identifying the algorithm
     * @param key the key
     * @param values the values
     * @param role the role for which the value is set (a user cannot permanently set values)
     *
     * @return the result of the configuration change
     */
    public abstract <T> WorkflowConfigurationResult setParameters(final WorkflowElement workflowElement, final Key<T> key, final List<T> values, final WorkflowRole role);

    /**
     * Sets the parameter, does nothing if the connection is locked
     *
     * @param workflowElement the workflow element identifying the algorithm
     * @param key the key
     * @param value the value
     * @param role the role for which the value is set (a user cannot permanently set values)
     *
     * @return the result of the configuration change
     */
    public abstract <T> WorkflowConfigurationResult setParameter(final WorkflowElement workflowElement, final String key, final T value, final WorkflowRole role);

    /**
     * Sets the parameters, does nothing if the connection is locked.
     *
     * <p>Multiple values will exist for the same key if the parameter supports this.
     *
     * @param workflowElement the workflow element identifying the algorithm
     * @param key the key
     * @param values the values
     * @param role the role for which the value is set (a user cannot permanently set values)
     *
     * @return the result of the configuration change
     */
    public abstract <T> WorkflowConfigurationResult setParameters(final WorkflowElement workflowElement, final String key, final List<T> values, final WorkflowRole role);

    /**
     * Gets the source/parameter value.
     *
     * @param workflowElement the workflow element
     * @param key the key
     *
     * @return the parameter
     */
    public abstract <T> T getParameter(final WorkflowElement workflowElement, final Key<T> key);

    /**
     * Sets a whole AlgoParameters object for the element at once. Unlike the per-key setters, it
     * takes no role.
     */
    public abstract WorkflowConfigurationResult setParameters(final WorkflowElement element, final AlgoParameters parameters);

    /**
     * Explicitely enables or disables locking of a key for a workflows role. Calling of the method can have no effect if there already is a maximal restriction
     * on that role.
     *
     * @param workflowElement the workflow element
     * @param key the key
     * @param role the locks role
     */
    public abstract WorkflowConfigurationResult setLocking(final WorkflowElement workflowElement, final Key<?> key, final WorkflowRole role);

    /**
     * Returns the text which is displayed to the user for not resolvable url,
     * the default message can be overriden by {@link #setParameterNotResolvableMessage(WorkflowMessageProvider)}.
     *
     * @param value the not resolvable URL
     *
     * @return the localized string to display
     */
    public abstract String getParameterNotResolvableMessage(final ClcUrlBean value);

    /**
     * Sets a WorkflowMessageProvider[ClcUrlBean] used by {@link #getParameterNotResolvableMessage(ClcUrlBean)} to generate the text for parameter which cannot be resolved.
     *
     * @param provider WorkflowMessageProvider[ClcUrlBean]
     */
    public abstract void setParameterNotResolvableMessage(final WorkflowMessageProvider<ClcUrlBean> provider);

    /**
     * Get the message used to notify user in case the parameter is only set for local running
     *
     * @return the message to display
     */
    public abstract String getParameterOnlyLocalMessage();

    /**
     * Sets the message used to notify user in case the parameter is only set for local running
     * @param message the message to display
     */
    public abstract void setParameterOnlyLocalMessage(final String message);

    /**
     * Create a workflow for one single algorithm
     * @param manager the manager
     * @param algo the algorithm
     * @param input the input data from which the compatible and nescesary data (if any) will be extracted
     * @param parameters the algorithm parameter
     * @return  the workflow to run. This will return an Optional.empty() of the input and/or parameters couldn't be used for running the algorithm
     */
    public abstract Optional<Workflow> createSingleAlgoWorkflow(final WorkbenchManager manager, final Algo algo, final List<? extends ClcObject> input, final AlgoParameters parameters);

    /**
     * Turns a value into display text. setParameterNotResolvableMessage uses it with ClcUrlBean
     * values.
     */
    public static interface WorkflowMessageProvider<T> {
        public String get(final T values);
    }

}

package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;

import java.awt.Dialog;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Configuration methods return the builder so calls can be chained. done() returns a step model
 * and the finishAndShowDialog overloads return nothing, so each of these ends a chain.
 */
public interface WorkflowConfigurationBuilder {

    // most of these methods return the same builder instance so they can be chained

    /**
     * sets the validation that should be used
     */
    public WorkflowConfigurationBuilder validateWith(final WorkflowConfigurationValidation validation);

    /**
     * sets a provider that can delivery objects for available data dropdowns
     */
    public WorkflowConfigurationBuilder objectOptionsProvider(final WorkflowObjectOptionsProvider provider);

    public WorkflowConfigurationBuilder memorize(final WorkflowConfigurationMemorizer memorizer);

    /**
     * Takes a ready-made step model, whereas firstStepIs takes a provider that builds its step
     * from a given model.
     */
    public WorkflowConfigurationBuilder nextStepIs(final ClcWizardStepModel wizardStepModel);

    /**
     * sets a custom first page that will be shown before the regular wizard page
     */
    public WorkflowConfigurationBuilder firstStepIs(final FirstStepProvider fp);

    public WorkflowConfigurationBuilder whenFinished(final WorkflowConfigurationListener listener);

    /**
     * Takes no argument, and no method in this interface turns locks back on.
     */
    public WorkflowConfigurationBuilder disableLocks();

    /**
     * The filter is typed over Key<?>, so one filter covers keys of every value type.
     */
    public WorkflowConfigurationBuilder keyFilter(final Filter<Key<?>> filter);

    public ClcWizardStepModel done();

    public void finishAndShowDialog(final String title);

    /**
     * Same as the one-argument overload, with an explicit parent dialog.
     */
    public void finishAndShowDialog(final String title, Dialog parent);

    public int getNumberOfSteps();

    /**
     * T is chosen by the caller. A T that does not match the actual model fails with
     * ClassCastException at the caller's assignment.
     */
    public <T extends ClcWizardModel> T getModel();

    public WorkflowConfigurationBuilder inputFrom(AlgoInputSelection algoInputSelection);

    /**
     * Set the connections to be used (optimially connections of the underlying workflow but can be anything)
     *
     * @param connections connections to be used
     *
     * @return this builder
     */
    public WorkflowConfigurationBuilder connections(Collection<? extends WorkflowConnection> connections);

    /**
     * Allow or disallow empty objects
     *
     * @param allow allow empty objects if true
     *
     * @return this builder
     */
    public WorkflowConfigurationBuilder allowEmptyObjects(boolean allow);

    public WorkflowConfigurationBuilder configurationMode(WorkflowConfigurationMode configurationMode);

    /**
     * Set a new provider of default/known algo parameters.
     *
     * @param algoParametersSource new source of algo parsameters
     *
     * @return this builder
     */
    public WorkflowConfigurationBuilder algoParametersSource(Function<WorkflowElement, AlgoParameters> algoParametersSource);

    /**
     * Set a new provider of default multiplicities.
     *
     * @param multiplicityProvider new source of multiplicities
     *
     * @return this builder
     */
    public WorkflowConfigurationBuilder inputElementMultiplicitySource(Function<WorkflowElement, DoubleInt> multiplicityProvider);

    /**
     *
     * Set a new provider of default parameters by key-role.
     *
     * @param paramsByRolesProvider new source of parameters by keys-role
     *
     * @return this builder
     */
    public WorkflowConfigurationBuilder parametersByRoleSource(Function<WorkflowElement, Map<String, WorkflowRole>> paramsByRolesProvider);

    /**
     * Sets whether an element has already been configured with a reference data selection and thus its parameters should be filtered.
     *
     * <p>{@link ClcUrlParameter} keys will be filtered to only display the reference data information.
     *
     * @param isReferenceDataFilter a function returning {@code true} if the provided element has already been configured
     *      with reference data and its parameters should be filtered
     *
     * @return this builder
     */
    public WorkflowConfigurationBuilder parametersSetViaReferenceDataSelection(Predicate<Pair<WorkflowElement, String>> isReferenceDataFilter);

    /**
     * Simple interface to separate the custom panel creation from the rest.
     */
    public static interface FirstStepProvider {

        /**
         * Builds the step.
         *
         * @param model the model should be used as the model of the returned {@link ClcWizardStepModel}
         *
         * @return the built step
         */
        public ClcWizardStepModel buildFirstStep(final ClcWizardStepModel model);
    }
}

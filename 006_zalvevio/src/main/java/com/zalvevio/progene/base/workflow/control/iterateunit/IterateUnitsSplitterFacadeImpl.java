/*
 * Bridges the public iterate-unit splitting API to the internal splitter and derives runtime
 * parameters for each iterate unit. A split call picks a metadata value source loader, either the
 * override held here or a default bound to the caller's application context. It then wraps the
 * caller's environment in an inner adapter and delegates to IterateUnitsSplitter. Parameter calls
 * walk the workflow's elements and write values into clones of the configured parameters for
 * distribute and externally-set-metadata elements, keyed by element unique id. The warning
 * receiver and the optional loader override are the only state, and both are read afresh on every
 * call.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnit;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitSpecificParameters;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitSpecificParametersInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInput;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitInputReceiverMap;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterException;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterFacade;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinition;
import com.zalvevio.api.clc.base.workflow.metadata.ExternallySetMetadataParameters;
import com.zalvevio.api.clc.base.workflow.metadata.GivenWorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataSourceCombiner;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.progene.base.workflow.control.algo.DistributeRuntimeAlgo;
import com.zalvevio.progene.base.workflow.control.iterateunit.distribute.DistributeRuntimeParametersDeterminer;
import com.zalvevio.progene.base.workflow.control.iterateunit.distribute.DistributeRuntimeParametersDeterminerException;
import com.zalvevio.progene.base.workflow.control.iterateunit.metadata.IterateGroupMetadataResultProducer;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;
import com.zalvevio.progene.base.workflow.metadata.DefaultIterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueByClcObjectSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueByObjectNameSource;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitsSplitterFacade}.
 */
public class IterateUnitsSplitterFacadeImpl implements IterateUnitsSplitterFacade {
    /**
     * Where the implementation should report potential warnings.
     */
    private WarningReceiver warningReceiver = WarningReceiver.LOGGING;

    /**
     * Optional setting that overrides the default
     * {@link com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader}.
     */
    private IterateMetadataValueSourceLoader<?> overridingMetadataValueSourceLoader;

    /**
     * Builds a new loader, adapter and IterateUnitsSplitter on every call, so a loader override
     * set or cleared between calls takes effect on the next split; the returned map comes straight
     * from the splitter.
     */
    @Override
    public <I extends IterateUnitsSplitInput> IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> splitInIterateUnits(
            IterateUnitsSplitInputReceiverMap<List<I>> startOfControlInputs,
            SplitInIterateUnitsEnvironment<I> environment)
            throws IterateUnitsSplitterException {
        IterateMetadataValueSourceLoader<?> metadataValueSourceLoader;

        // The override wins whenever it is non-null; otherwise the default loader is created for
        // MetadataValueByClcObjectSource, which the adapter's getMetadataValue answers by loading
        // the ClcObject of each input.
        if (overridingMetadataValueSourceLoader != null) {
            metadataValueSourceLoader = overridingMetadataValueSourceLoader;
        } else {
            ApplicationContext applicationContext = environment.getApplicationContext();
            metadataValueSourceLoader =
                    new DefaultIterateMetadataValueSourceLoader<>(
                            MetadataValueByClcObjectSource.class, applicationContext);
        }

        // The splitter only sees the internal environment interface, so the caller's environment
        // is wrapped in the adapter defined below.
        IterateUnitsSplitterInternalEnvironment<I> internalEnvironment =
                new FacadeIterateUnitsSplitterInternalEnvironment<>(
                        environment);

        IterateUnitsSplitter<I> iterateUnitsSplitter =
                new IterateUnitsSplitter<>(
                        metadataValueSourceLoader, internalEnvironment, warningReceiver);

        IterateUnitsSplitInputReceiverMap<List<IterateUnit<I>>> result =
                iterateUnitsSplitter.splitInIterateUnits(startOfControlInputs);

        return result;
    }

    /**
     * Produces a map with entries only for elements whose runtime parameters were actually
     * computed, and getIterateUnitAlgoParameters returns null for every other element id. Each
     * element is tested against both kinds independently. If one element matched both and both
     * helpers stored parameters, the externally-set-metadata clone is put second and replaces the
     * distribute one under the same unique id.
     */
    @Override
    public IterateUnitSpecificParameters getIterateUnitSpecificParameters(
            IterateUnitSpecificParametersInput input) throws IterateUnitsSplitterException {
        Workflow workflow = input.getSimpleWorkflow();
        Map<String, AlgoParameters>
                elementUniqueIdToParameters = new HashMap<>();

        Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();

        for (WorkflowElement element : elements) {
            if (DistributeRuntimeAlgo.isDistribute(element)) {
                doGetIterateUnitSpecificParametersForDistribute(element, input, elementUniqueIdToParameters);
            }

            if (ExternallySetMetadataParameters.isExternallySetMetadataElement(element)) {
                doGetIterateUnitSpecificParametersForExternallySetMetadata(element, input, elementUniqueIdToParameters);
            }
        }

        return new IterateUnitSpecificParametersImpl(elementUniqueIdToParameters);
    }

    /**
     * Scans every element and keeps the last one whose command id is externally_set_metadata; when
     * none matches, null is passed on and the result holds only the metadata derived for this
     * iterate unit.
     */
    @Override
    public Collection<? extends MetadataColumnAndValue> getMetadataColumnValues(
            IterateUnitSpecificParametersInput input) {
        Workflow workflow = input.getSimpleWorkflow();
        WorkflowElement externallySetElement = null;

        Collection<? extends WorkflowElement> elements = workflow.getWorkflowElements();

        for (WorkflowElement element : elements) {
            if ("externally_set_metadata".equals(element.getCommandId())) {
                externallySetElement = element;
            }
        }

        return getMetadataColumnValues(input, externallySetElement);
    }

    /**
     * Works on a clone so the configured parameters stay unchanged, and the determiner fills that
     * clone from the top-down grouping definitions. The clone is recorded under the element's
     * unique id only when populateDistribute returns true. Otherwise the element gets no entry and
     * keeps its configured values.
     */
    private void doGetIterateUnitSpecificParametersForDistribute(
            WorkflowElement element,
            IterateUnitSpecificParametersInput input,
            Map<String, AlgoParameters> elementUniqueIdToParameters) throws IterateUnitsSplitterException {
        AlgoParametersAccessor algoParametersAccessor = input.getAlgoParametersAccessor();
        AlgoParameters configuredAlgoParameters = algoParametersAccessor.getAlgoParameters(element);
        AlgoParameters runtimeAlgoParameters = configuredAlgoParameters.createClone();
        List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions =
                input.getTopDownGroupingDefinitions();

        DistributeRuntimeParametersDeterminer determiner =
                new DistributeRuntimeParametersDeterminer(algoParametersAccessor, warningReceiver);
        boolean populated;

        try {
            populated = determiner.populateDistribute(element, runtimeAlgoParameters, topDownGroupingDefinitions);
        } catch (DistributeRuntimeParametersDeterminerException e) {
            throw new IterateUnitsSplitterException(e.getMessage(), e);
        }

        if (populated) {
            String elementUniqueId = element.getUniqueId();
            elementUniqueIdToParameters.put(elementUniqueId, runtimeAlgoParameters);
        }
    }

    /**
     * Returns early and adds no entry when the grouping definitions yield no metadata for this
     * iterate unit, so externally set entries alone never cause a runtime override. Otherwise the
     * merged entries of this unit and of the element replace the metadata entries of a clone of
     * the configured parameters.
     */
    private void doGetIterateUnitSpecificParametersForExternallySetMetadata(
            WorkflowElement element,
            IterateUnitSpecificParametersInput input,
            Map<String, AlgoParameters> elementUniqueIdToParameters) {
        Collection<? extends MetadataColumnAndValue> forThisIterateUnit = getMetadataColumnValuesForThis(input);

        if (forThisIterateUnit.isEmpty()) {
            return;
        }

        // getMetadataColumnValues derives the iterate-unit entries itself and merges them with the
        // entries configured on this element.
        Collection<? extends MetadataColumnAndValue> forThisAndOutside = getMetadataColumnValues(input, element);

        AlgoParametersAccessor algoParametersAccessor = input.getAlgoParametersAccessor();
        AlgoParameters configuredAlgoParameters = algoParametersAccessor.getAlgoParameters(element);
        AlgoParameters runtimeAlgoParameters = configuredAlgoParameters.createClone();
        ExternallySetMetadataParameters parameters = new ExternallySetMetadataParameters(runtimeAlgoParameters);

        parameters.setMetadataEntries(forThisAndOutside);

        String elementUniqueId = element.getUniqueId();
        elementUniqueIdToParameters.put(elementUniqueId, runtimeAlgoParameters);
    }

    /**
     * Reads the outside entries from the configured, uncloned parameters of the given element, or
     * uses an empty set when the element is null. With no outside entries, the iterate unit's
     * collection is returned unchanged. Otherwise both are wrapped as constant metadata sources
     * and merged, with this unit as the current level and the outside entries as the top level,
     * and the combiner's entries are returned.
     */
    private Collection<? extends MetadataColumnAndValue> getMetadataColumnValues(
            IterateUnitSpecificParametersInput input,
            WorkflowElement externallySetElement) {
        assertIterateUnitsSetAsExternalParameters();

        Collection<? extends MetadataColumnAndValue> fromOutside;
        // Metadata set inside iterate units
        Collection<? extends MetadataColumnAndValue> forThisIterateUnit = getMetadataColumnValuesForThis(input);

        if (externallySetElement != null) {
            AlgoParametersAccessor algoParametersAccessor = input.getAlgoParametersAccessor();
            AlgoParameters configuredAlgoParameters = algoParametersAccessor.getAlgoParameters(externallySetElement);
            ExternallySetMetadataParameters configuredParameters =
                    new ExternallySetMetadataParameters(configuredAlgoParameters);

            fromOutside = configuredParameters.getEntries();
        } else {
            fromOutside = Collections.emptySet();
        }

        Collection<? extends MetadataColumnAndValue> forThisAndOutside;

        if (fromOutside.isEmpty()) {
            forThisAndOutside = forThisIterateUnit;
        } else {
            WorkflowResultConstantMetadataSource forThis =
                    new GivenWorkflowResultConstantMetadataSource(forThisIterateUnit);
            WorkflowResultConstantMetadataSource forOutside =
                    new GivenWorkflowResultConstantMetadataSource(fromOutside);
            WorkflowResultConstantMetadataSource mergedSource =
                    WorkflowResultMetadataSourceCombiner.mergeCurrentWithTopLevel(forThis, forOutside);

            forThisAndOutside = mergedSource.getConstantMetadataEntries();
        }

        return forThisAndOutside;
    }

    /**
     * Creates a fresh producer on each call with the shared warning receiver and derives constant
     * metadata entries from the input's top-down grouping definitions; an empty result makes the
     * externally-set-metadata path add nothing.
     */
    private Collection<? extends MetadataColumnAndValue> getMetadataColumnValuesForThis(
            IterateUnitSpecificParametersInput input) {
        List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions =
                input.getTopDownGroupingDefinitions();
        AlgoParametersAccessor algoParametersAccessor = input.getAlgoParametersAccessor();
        IterateGroupMetadataResultProducer metadataResultProducer =
                new IterateGroupMetadataResultProducer(algoParametersAccessor, warningReceiver);
        Collection<? extends MetadataColumnAndValue> forThisIterateUnit =
                metadataResultProducer.getMetadataEntries(topDownGroupingDefinitions);

        return forThisIterateUnit;
    }

    public static void assertIterateUnitsSetAsExternalParameters() {
    }

    /**
     * Adapts the caller's SplitInIterateUnitsEnvironment to the internal interface: accessor,
     * object name and predetermined-definition calls are forwarded unchanged, while priority
     * sorting, naming and metadata lookup are answered here.
     */
    private class FacadeIterateUnitsSplitterInternalEnvironment<I extends IterateUnitsSplitInput>
            implements IterateUnitsSplitterInternalEnvironment<I> {
        private final SplitInIterateUnitsEnvironment<I> environment;

        public FacadeIterateUnitsSplitterInternalEnvironment(SplitInIterateUnitsEnvironment<I> environment) {
            this.environment = environment;
        }

        @Override
        public AlgoParametersAccessor getAlgoParametersAccessor() {
            return environment.getAlgoParametersAccessor();
        }

        @Override
        public List<I> sortByPriorities(Collection<I> inputs) {
            // Returns a fresh list in the collection's own iteration order; no input is moved
            // ahead of another.
            return new ArrayList<>(inputs);
        }

        @Override
        public I withPredeterminedIterateUnitDefinition(
                I input,
                PredeterminedIterateUnitDefinition newPredeterminedIterateUnitDefinition) {
            return environment.withPredeterminedIterateUnitDefinition(input, newPredeterminedIterateUnitDefinition);
        }

        @Override
        public String getIterateUnitName(I input) {
            // Reports no iterate unit name for any input, which the interface documents as meaning
            // no name is set.
            return null;
        }

        @Override
        public String getObjectName(I input) throws ObjectNameException {
            return environment.getObjectName(input);
        }

        /**
         * Chooses the lookup by the runtime type of the source: an object-name source gets the
         * environment's object name, a ClcObject source gets the loaded object, and any other
         * source type ends in a MetadataValueException.
         */
        @Override
        public String getMetadataValue(
                MetadataValueSource metadataValueSource,
                I input,
                String column) throws MetadataValueException {
            if (metadataValueSource instanceof MetadataValueByObjectNameSource) {
                MetadataValueByObjectNameSource
                        castSource = ((MetadataValueByObjectNameSource) metadataValueSource);
                String objectName = environment.getObjectName(input);
                return castSource.getMetadataValue(objectName, column);
            } else if (metadataValueSource instanceof MetadataValueByClcObjectSource) {
               MetadataValueByClcObjectSource
                       castSource = ((MetadataValueByClcObjectSource) metadataValueSource);
                ClcObject clcObject;

                try {
                    clcObject = environment.getClcObject(input);
                } catch (SplitInIterateUnitsEnvironment.GetClcObjectException e) {
                    throw new MetadataValueException("Failed to load " + input + " and thereby get metadata value of "
                            + column,
                            e);
                }

                return castSource.getMetadataValue(clcObject, column);
            } else {
                throw new MetadataValueException("Don't know how to get name of " + input);
            }
        }
    }

    /**
     * Read-only lookup over the map built by getIterateUnitSpecificParameters; it holds that map
     * itself rather than a copy, and unknown ids yield null.
     */
    private static class IterateUnitSpecificParametersImpl implements IterateUnitSpecificParameters {
        private final Map<String, AlgoParameters> elementUniqueIdToParameters;

        public IterateUnitSpecificParametersImpl(
                Map<String, AlgoParameters> elementUniqueIdToParameters) {
            this.elementUniqueIdToParameters = elementUniqueIdToParameters;
        }

        @Override
        public AlgoParameters getIterateUnitAlgoParameters(String elementUniqueId) {
            return elementUniqueIdToParameters.get(elementUniqueId);
        }
    }

    /**
     * Optional setting that overrides the default
     * {@link com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader}.
     *
     * @param overridingMetadataValueSourceLoader the setting
     */
    public void setOverridingMetadataValueSourceLoader(
            IterateMetadataValueSourceLoader<?> overridingMetadataValueSourceLoader) {
        this.overridingMetadataValueSourceLoader = overridingMetadataValueSourceLoader;
    }

    /**
     * Clears optional setting that overrides the default
     * {@link com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader}.
     *
     * @see #setOverridingMetadataValueSourceLoader(com.zalvevio.progene.base.workflow.metadata.IterateMetadataValueSourceLoader)
     */
    public void clearOverridingMetadataValueSourceLoader() {
        // Clearing just stores null, after which the next split builds the default loader again.
        setOverridingMetadataValueSourceLoader(null);
    }
}

/*
 * Builds, for each workflow input element, a selection restrictor and a multiplicity from the
 * connections that leave it. retrieveInputRestrictions groups restrictions by input source, and
 * stepThroughPassThroughs follows pass-through elements recursively so that the restrictions of
 * the steps behind them apply. buildRestrictors then turns a single restriction into a restrictor
 * directly, and combines several into a composite restrictor that needs a common type.
 * Action-specific restrictors come from a MultiSelectRestrictorProvider, which is either backed by
 * a WorkbenchManager or passed in by the caller. Unless includeConfigured is set, inputs whose
 * parameter already has values, or that may take reference data, are skipped.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowHandler;
import com.zalvevio.api.clc.base.workflow.restrict.PassThroughWorkflowRestriction;
import com.zalvevio.api.clc.base.workflow.restrict.WorkflowConnectionAsWorkflowRestriction;
import com.zalvevio.api.clc.base.workflow.restrict.WorkflowRestriction;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.progene.base.workflow.control.PassThroughConnectionUtils;
import com.zalvevio.api.progene.workflow.refdata.WorkflowReferenceDataFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorkflowInputRestrictorTool {

    /**
     * Shared result for when no input needs restricting; Collections.emptyMap is immutable, so
     * callers must not add to it.
     */
    private static final Map<WorkflowElement, WorkflowInputRestrictor> NO_INPUT = Collections
            .emptyMap();

    /**
     * Passes includeConfigured as false, so only inputs that still lack a value get a restrictor.
     */
    public static Map<WorkflowElement, WorkflowInputRestrictor> create(
            Collection<? extends WorkflowConnection> connections,
            AlgoAction.WarningReceptor warningReceptor, WorkbenchManager manager,
            WorkflowTraverseContext traverseContext) {
        return create(connections, warningReceptor, manager, false,
                traverseContext);
    }

    public static
            Map<WorkflowElement, WorkflowInputRestrictor>
            create(Collection<? extends WorkflowConnection> connections,
                    AlgoAction.WarningReceptor warningReceptor, WorkbenchManager manager,
                    boolean includeConfigured,
                    WorkflowTraverseContext traverseContext) {


        // When this grouping is empty, the method returns early, before the workbench-backed
        // provider is built.
        MapOfLists<WorkflowElement, WorkflowRestriction> inRestrictions = retrieveInputRestrictions(
                connections, includeConfigured, traverseContext);

        if (inRestrictions.asMap().isEmpty()) {
            return NO_INPUT;
        }

        MultiSelectRestrictorProvider restrictorProvider = new WorkbenchManagerAsMultiSelectRestrictorProvider(
                manager, warningReceptor);

        return buildRestrictors(inRestrictions, restrictorProvider);
    }

    /**
     * Takes its traverse context from WorkflowTraverseContextProvider.forEditableOrInstalled for
     * the given manager, then leaves out configured inputs like the four-argument overload.
     */
    public static
            Map<WorkflowElement, WorkflowInputRestrictor>
            create(Collection<? extends WorkflowConnection> connections,
                    AlgoAction.WarningReceptor warningReceptor, WorkbenchManager manager) {


        WorkflowTraverseContext traverseContext = WorkflowTraverseContextProvider
                .forEditableOrInstalled(manager);


        return create(connections, warningReceptor, manager, traverseContext);
    }

    /**
     * Same flow as the manager-based overload, but the caller supplies the restrictor provider and
     * no WorkbenchManager is needed.
     */
    public static
            Map<WorkflowElement, WorkflowInputRestrictor>
            create(Collection<? extends WorkflowConnection> connections,
                    boolean includeConfigured,
                    WorkflowTraverseContext traverseContext,
                    MultiSelectRestrictorProvider restrictorProvider) {


        MapOfLists<WorkflowElement, WorkflowRestriction> inRestrictions = retrieveInputRestrictions(
                connections, includeConfigured, traverseContext);


        if (inRestrictions.asMap().isEmpty()) {
            return NO_INPUT;
        }

        return buildRestrictors(inRestrictions, restrictorProvider);
    }

    /**
     * An element with exactly one restriction gets that restriction's own restrictor, and an
     * element with several gets a composite class restrictor; a null restrictor leaves the element
     * out of the result.
     */
    private static
            Map<WorkflowElement, WorkflowInputRestrictor>
            buildRestrictors(
                    MapOfLists<WorkflowElement, WorkflowRestriction> inRestrictions,
                    MultiSelectRestrictorProvider restrictorProvider) {


        Map<WorkflowElement, WorkflowInputRestrictor> result = CreateMap.of();

        for (Iterator<Map.Entry<WorkflowElement, List<WorkflowRestriction>>> iterator = inRestrictions
                .iterator(); iterator.hasNext();) {
            Map.Entry<WorkflowElement, List<WorkflowRestriction>> entry = iterator
                    .next();
            WorkflowElement wfInputElement = entry.getKey();

            Collection<WorkflowRestriction> restrictions = entry.getValue();

            MultiSelectRestrictor restrictor = null;
            if (restrictions.size() == 1) {
                WorkflowRestriction restriction = restrictions.iterator()
                        .next();
                restrictor = createInputRestrictor(restriction,
                        restrictorProvider);
            } else {
                restrictor = createInputRestrictor(wfInputElement,
                        restrictions, restrictorProvider);
            }

            if (restrictor != null) {
                // May be null when no channel is ONE or ZERO_OR_ONE, and it is stored as null in
                // that case.
                DoubleInt multiplicity = determineMultiplicity(restrictions);
                result.put(wfInputElement, new WorkflowInputRestrictor(
                        restrictor, multiplicity));
            }
        }
        return result;
    }

    /**
     * Uses includeConfigured true, so inputs that already have values are counted too; elements
     * whose multiplicity resolves to null are left out of the map.
     */
    public static Map<WorkflowElement, DoubleInt> determineMultiplicities(
            Collection<? extends WorkflowConnection> allConnections,
            WorkflowTraverseContext traverseContext) {
        Map<WorkflowElement, DoubleInt> inputElementToMultiplicity = new HashMap<WorkflowElement, DoubleInt>();

        boolean includeConfigured = true;
        MapOfLists<WorkflowElement, WorkflowRestriction> wfInputRestrictions = retrieveInputRestrictions(
                allConnections, includeConfigured, traverseContext);


        for (Iterator<Map.Entry<WorkflowElement, List<WorkflowRestriction>>> iterator = wfInputRestrictions
                .iterator(); iterator.hasNext();) {
            Map.Entry<WorkflowElement, List<WorkflowRestriction>> entry = iterator
                    .next();


            WorkflowElement wfInputElement = entry.getKey();

            Collection<WorkflowRestriction> restrictions = entry.getValue();

            DoubleInt multiplicity = determineMultiplicity(restrictions);
            if (multiplicity != null) {
                inputElementToMultiplicity.put(wfInputElement, multiplicity);
            }
        }

        return inputElementToMultiplicity;
    }

    /**
     * ONE takes precedence over ZERO_OR_ONE. For example, channels {ZERO_OR_ONE, ONE} give (1,1),
     * {ZERO_OR_ONE} alone gives (0,1), and an empty collection or any other mix gives null.
     */
    private static DoubleInt determineMultiplicity(
            Collection<WorkflowRestriction> restrictions) {
        Set<Multiplicity> channelMultiplicities = new HashSet<Multiplicity>();
        for (WorkflowRestriction restriction : restrictions) {
            Multiplicity multiplicity = restriction.getTargetMultiplicity();
            channelMultiplicities.add(multiplicity);
        }


        if (channelMultiplicities.contains(Multiplicity.ONE)) {
            return new DoubleInt(1, 1);
        } else if (channelMultiplicities.contains(Multiplicity.ZERO_OR_ONE)) {
            return new DoubleInt(0, 1);
        }
        return null;
    }

    /**
     * Combines several restrictions on one input: the allowed classes are the common types that
     * getCommonMostGeneralTypes finds across all restrictions, and every restriction whose target
     * action supplies a restrictor also gets a veto. A ClassNotFoundException from type resolution
     * is rethrown unchecked.
     */
    private static MultiSelectRestrictor createInputRestrictor(
            WorkflowElement wfInputElement,
            Collection<WorkflowRestriction> restrictions,
            MultiSelectRestrictorProvider restrictorProvider) {
        try {
            Collection<Class<?>> mostGeneralTypes = getCommonMostGeneralTypes(restrictions);


            List<MultiSelectRestrictor> restrictors = new ArrayList<MultiSelectRestrictor>(
                    restrictions.size());
            // A restriction without an action key, or whose action the provider cannot serve, adds
            // no restrictor and is checked only through the shared types.
            for (WorkflowRestriction restriction : restrictions) {
                String targetActionClassKey = restriction
                        .getTargetActionClassKey();
                if (targetActionClassKey != null
                        && restrictorProvider
                                .isAvailableFromAction(targetActionClassKey)) {
                    MultiSelectRestrictor restrictor = restrictorProvider
                            .getFromAction(targetActionClassKey);
                    restrictors.add(restrictor);
                }
            }

            // This runs after the provider has been queried, so those provider calls happen even
            // when the method then throws for lack of a common type.
            if (mostGeneralTypes.isEmpty()) {
                throw new NoCommonWorkflowInputTypeException();
            }

            final Class<?>[] types = mostGeneralTypes.toArray(new Class<?>[] {});
            String inputName = wfInputElement.getName();
            return new CompositeMultiSelectClassRestrictor(types,
                    "Select input for " + inputName, restrictors);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("No input found for workflow", e);
        }
    }

    /**
     * A restrictor supplied by the target action wins. Otherwise a class restrictor is built from
     * the restriction's target object types, with each type mapped to its subtypes, and an empty
     * type list throws NoCommonWorkflowInputTypeException.
     */
    private static MultiSelectRestrictor createInputRestrictor(
            WorkflowRestriction restriction,
            MultiSelectRestrictorProvider restrictorProvider) {
        String targetActionClassKey = restriction.getTargetActionClassKey();
        if (targetActionClassKey != null
                && restrictorProvider
                        .isAvailableFromAction(targetActionClassKey)) {
            return restrictorProvider.getFromAction(targetActionClassKey);
        }


        Collection<Class<?>> objectTypes = restriction.getTargetObjectTypes();
        if (objectTypes.isEmpty()) {
            throw new NoCommonWorkflowInputTypeException();
        }


        Map<Class<?>, Set<String>> typesAndSubtypes = new HashMap<Class<?>, Set<String>>();


        for (Class<?> objectType : objectTypes) {
            Collection<String> subTypes = restriction
                    .getTargetObjectSubTypes(objectType);
            // The subtypes are copied into a new HashSet, so later changes to the restriction's
            // collection do not reach the restrictor.
            if (!subTypes.isEmpty()) {
                typesAndSubtypes.put(objectType, new HashSet<String>(subTypes));
            } else {
                typesAndSubtypes.put(objectType, Collections
                        .<String>emptySet());
            }
        }

        String description = restriction.getTargetDescription();
        return new MultiSelectClassRestrictor(typesAndSubtypes, description);
    }

    /**
     * Only connections whose source is an input action with internal algo parameters count. Each
     * such connection adds its expanded restrictions under its source, so an input with two
     * outgoing connections collects both sets.
     */
    private static
            MapOfLists<WorkflowElement, WorkflowRestriction>
            retrieveInputRestrictions(
                    Collection<? extends WorkflowConnection> connections,
                    boolean includeConfigured,
                    WorkflowTraverseContext traverseContext) {

        MapOfLists<WorkflowElement, WorkflowRestriction> groupedInputRestrictions = MapOfLists
                .createEmpty();

        for (WorkflowConnection workflowConnection : connections) {
            WorkflowElement source = workflowConnection.getSource();

            if (WorkflowBaseTool.isInputAction(source)) {
                WorkflowElementBeanParameterInternal internal = WorkflowElementBeanParameterInternal
                        .getFrom(source);

                if (internal.getInternalAlgoParameters() != null) {
                    Parameter<?> parameter = internal
                            .getInternalAlgoParameters().get(
                                    WorkflowBaseTool.getUniqueInputParameterKey());
                    // When configured inputs are excluded, a missing input parameter or an input
                    // that is already set skips the connection entirely.
                    if (!includeConfigured
                            && (parameter == null || !isMustAddInputStep(
                                    source, connections, parameter,
                                    traverseContext))) {
                        continue;
                    }

                    Collection<? extends WorkflowRestriction> withStepThroughs = stepThroughPassThroughs(
                            workflowConnection, connections, traverseContext);

                    groupedInputRestrictions.addAll(source, withStepThroughs);
                }
            }
        }
        return groupedInputRestrictions;
    }

    /**
     * Applies the same pass-through expansion for one given element without the input-action and
     * configured checks. It matches sources with equals, whereas findOutgoing compares unique ids.
     */
    public static Collection<? extends WorkflowRestriction> getRestrictionsWithPassThroughs(
            WorkflowElement inputElement,
            Collection<? extends WorkflowConnection> connections,
            WorkflowTraverseContext traverseContext) {
        Collection<WorkflowRestriction> result = new ArrayList<WorkflowRestriction>();
        for (WorkflowConnection connection : connections) {
            if (inputElement.equals(connection.getSource())) {
                Collection<? extends WorkflowRestriction> withStepThroughs = stepThroughPassThroughs(
                        connection, connections, traverseContext);
                result.addAll(withStepThroughs);
            }
        }
        return result;
    }

    /**
     * A target that is not a pass-through, or a connection that does not enter through a
     * pass-through input channel, yields one restriction wrapping the connection. Otherwise the
     * method recurses on the relevant pass-through outgoing connections of the target, so it
     * returns empty when there are none.
     */
    private static Collection<? extends WorkflowRestriction> stepThroughPassThroughs(
            WorkflowConnection workflowConnection,
            Collection<? extends WorkflowConnection> connections,
            WorkflowTraverseContext traverseContext) {
        WorkflowElement target = workflowConnection.getTarget();

        // Follow pass-through elements so the restrictions of the steps behind them apply
        if (traverseContext.isPassThrough(target)) {
            Collection<WorkflowRestriction> result = new ArrayList<WorkflowRestriction>();


            Collection<WorkflowConnection> allOutgoing = findOutgoing(target,
                    connections);

            WorkflowHandler inputReference = workflowConnection
                    .getInputReference();
            // Only pass-through output channels of the target are kept, and
            // PassThroughConnectionUtils then narrows them further against the incoming channel.
            if (PassThroughConnectionUtils.isPassThroughInputChannel(inputReference)) {
                Collection<WorkflowConnection> passThroughOutgoing = new ArrayList<WorkflowConnection>(
                        allOutgoing.size());
                for (WorkflowConnection outgoing : allOutgoing) {
                    WorkflowHandler outputReference = outgoing.getOutputReference();
                    if (traverseContext.isPassThroughOutputChannel(target,
                            outputReference.getClassKey())) {
                        passThroughOutgoing.add(outgoing);
                    }
                }
                Collection<WorkflowConnection> relevantOutgoing = PassThroughConnectionUtils.selectRelevantOutgoingConnections(
                        passThroughOutgoing, target, inputReference,
                        traverseContext);


                for (WorkflowConnection outgoing : relevantOutgoing
                ) {
                    Collection<? extends WorkflowRestriction> forOutgoing = stepThroughPassThroughs(
                            outgoing, connections, traverseContext);

                    // Any-type pass-throughs forward downstream restrictions unchanged; the others
                    // wrap each one in PassThroughWorkflowRestriction with this target and
                    // channel.
                    if (PassThroughConnectionUtils.isPassThroughOfAnyType(inputReference)) {
                        result.addAll(forOutgoing);
                    } else {

                        for (WorkflowRestriction downstreamRestriction : forOutgoing) {
                            result
                                    .add(new PassThroughWorkflowRestriction(
                                            target, inputReference,
                                            downstreamRestriction));
                        }
                    }
                }


            } else {
                return Collections
                        .singleton((WorkflowRestriction) new WorkflowConnectionAsWorkflowRestriction(
                                workflowConnection));

            }
            return result;
        } else {
            return Collections
                    .singleton((WorkflowRestriction) new WorkflowConnectionAsWorkflowRestriction(
                            workflowConnection));
        }
    }

    /**
     * Matches sources by unique id rather than object identity, so an equivalent element instance
     * still finds its outgoing connections.
     */
    static Collection<WorkflowConnection> findOutgoing(
            WorkflowElement source,
            Collection<? extends WorkflowConnection> connections) {
        String uniqueId = source
                .getUniqueId();
        Collection<WorkflowConnection> result = new ArrayList<WorkflowConnection>();
        for (WorkflowConnection each : connections
        ) {
            WorkflowElement curSource = each.getSource();
            if (uniqueId.equals(curSource.getUniqueId())) {
                result.add(each);
            }
        }
        return result;
    }

    /**
     * Values on the parameter count as set. Without values, the input counts as set only when
     * reference-data selection during execution is enabled, the parameter has a role, and the
     * input element type may be reference data.
     */
    public static boolean isWorkflowInputSet(WorkflowElement inputElement,
            Collection<? extends WorkflowConnection> workflowConnections,
            Parameter<?> parameter,
            WorkflowTraverseContext traverseContext) {
        if (!Null.isEmpty(parameter.getValues())) {
            return true;
        }
        if (!WorkflowReferenceDataFlags
                .isReferenceDataSelectionDuringWorkflowExecution()) {
            return false;
        }

        String role = parameter.getRole();
        if (role == null) {

            return false;
        }
        WorkflowInputElementType inputElementType = WorkflowInputElementTypeDeterminer
                .determineInputElementType(inputElement, workflowConnections,
                traverseContext);
        boolean potentialReferenceData = inputElementType
                .isPotentialReferenceData();




        return potentialReferenceData;
    }

    private static boolean isMustAddInputStep(WorkflowElement inputElement,
            Collection<? extends WorkflowConnection> workflowConnections,
            Parameter<?> parameter, WorkflowTraverseContext traverseContext) {
        return !isWorkflowInputSet(inputElement, workflowConnections, parameter,
                traverseContext);
    }

    /**
     * Gathers one collection of target object types per restriction and lets
     * WorkflowBaseTool.getCommonSubTypes intersect them; an empty result means the restrictions
     * share no type.
     */
    static Collection<Class<?>> getCommonMostGeneralTypes(
            Collection<? extends WorkflowRestriction> restrictions)
            throws ClassNotFoundException {
        List<Collection<Class<?>>> classes = CreateList.of();
        for (WorkflowRestriction restriction : restrictions) {
            Collection<Class<?>> targetObjectTypes = restriction
                    .getTargetObjectTypes();

            classes.add(targetObjectTypes);
        }
        Collection<Class<?>> commonSubTypes = WorkflowBaseTool.getCommonSubTypes(classes);
        return commonSubTypes;
    }

    /**
     * A selection must pass the class check of the superclass and then every action restrictor,
     * and the first refusal ends the check.
     */
    private static final class CompositeMultiSelectClassRestrictor extends
            MultiSelectClassRestrictor {

        private final Collection<MultiSelectRestrictor> restrictors;

        public CompositeMultiSelectClassRestrictor(Class<?>[] types,
                String description, Collection<MultiSelectRestrictor> restrictors) {
            super(types, description);


            this.restrictors = restrictors;
        }

        @Override
        public boolean verifySelection(ClcObject[] objs) {
            if (!super.verifySelection(objs)) {
                return false;
            }
            for (MultiSelectRestrictor restrictor : restrictors) {
                if (!restrictor.verifySelection(objs)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean canAddObject(ClcObject[] selectedObject,
                ClcObject object) {
            if (!super.canAddObject(selectedObject, object)) {
                return false;
            }
            for (MultiSelectRestrictor restrictor : restrictors) {
                if (!restrictor.canAddObject(selectedObject, object)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Callers check isAvailableFromAction before getFromAction, because the workbench-backed
     * implementation throws for an action it cannot serve.
     */
    public static interface MultiSelectRestrictorProvider {
        boolean isAvailableFromAction(String actionClassKey);

        MultiSelectRestrictor getFromAction(String actionClassKey);
    }

    /**
     * Looks the action up through the manager's action manager on every call; only an AlgoAction
     * counts, and its restrictor is created with the stored warning receptor.
     */
    private static class WorkbenchManagerAsMultiSelectRestrictorProvider
            implements MultiSelectRestrictorProvider {

        private final WorkbenchManager manager;
        private final AlgoAction.WarningReceptor warningReceptor;

        public WorkbenchManagerAsMultiSelectRestrictorProvider(
                WorkbenchManager manager, AlgoAction.WarningReceptor warningReceptor) {
            this.manager = manager;
            this.warningReceptor = warningReceptor;
        }

        @Override
        public boolean isAvailableFromAction(String actionClassKey) {
            ClcAction action = manager.getActionManager().getAction(
                    actionClassKey);
            return action instanceof AlgoAction;
        }

        @Override
        public MultiSelectRestrictor getFromAction(String actionClassKey) {
            ClcAction action = manager.getActionManager().getAction(
                    actionClassKey);
            if (!(action instanceof AlgoAction)) {
                throw new IllegalArgumentException("No algo action for "
                        + actionClassKey + ", got " + action);
            }
            return ((AlgoAction) action).createRestrictor(warningReceptor);
        }
    }
}

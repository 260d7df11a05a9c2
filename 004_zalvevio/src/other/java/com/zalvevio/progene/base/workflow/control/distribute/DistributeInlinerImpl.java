/*
 * Removes runtime distribute elements from a workflow where direct wiring can replace them, and
 * returns a renamed copy. findInlinableElements groups connections by source and picks distributes
 * whose feeding channel also feeds other, non-output elements. buildPlan then resolves each
 * distribute's selected channel from its parameters and sorts its out-connections into the kept
 * output and the dropped ones. The rewiring is done on a serialized WorkflowBean: original lists
 * are read while copies are edited. The edited lists are deserialized into a BaseWorkflow that
 * receives the old elements' parameters by unique id. Workflows with nothing to inline are
 * returned unchanged as the same instance.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.distribute.DistributeInliner;
import com.zalvevio.api.clc.base.workflow.control.distribute.DistributeInlinerException;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeChannelMapping;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.progene.base.workflow.control.ExecutionNumberComparator;
import com.zalvevio.progene.base.workflow.control.split.SourceKey;
import com.zalvevio.progene.base.workflow.WorkflowBeanBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@ClcObfuscationExclude
public class DistributeInlinerImpl implements DistributeInliner {


    /**
     * Message prefixes for the wiring checks; each is followed by the offending names, ids or
     * counts.
     */
    public static final String NO_SUCH_CHANNEL_ERROR_PREFIX                     = "No such output channel ";
    public static final String NO_GROUP_NAME_ERROR_PREFIX                       = "No group name has been set on ";
    public static final String DISTRIBUTE_CONNECTED_TO_NOT_OUTPUT_ERROR_PREFIX  = "Expected to only be connected to outputs, got ";
    public static final String OUTPUT_CONNECTED_TO_TWICE_ERROR_PREFIX           = "Output is connected to twice: ";
    public static final String ELEMENT_NOT_EXACTLY_ONE_PREFIX                   = "Expected exactly one element for ";


    @Override
    public Workflow eliminateDistributes(Workflow workflow, DistributeAlgoParametersAccessor distributeAlgoParametersAccessor) throws DistributeInlinerException {


        ControlWorkflowAsserts.assertInlineMultiChannelDistributesAtExecution();

        // Cheap class-key scan before any grouping or serializing.
        if (!hasDistributeElements(workflow)) {
            return workflow;
        }

        // Group connections by source channel and find the distributes that can be inlined.
        Set<WorkflowElement> inlinableElements = findInlinableElements(workflow);

        if (inlinableElements.isEmpty()) {
            return workflow;
        }

        WorkflowBean workflowBean = new WorkflowSerializer().serialize(workflow);
        Collection<WorkflowElementBean>     workflowElements    = workflowBean.getWorkflowElements();
        // Edits go to copies while the original lists stay intact for lookups, so no list is
        // changed while it is being iterated.
        Collection<WorkflowElementBean>     newElements         = new ArrayList<WorkflowElementBean>(workflowElements);
        Collection<WorkflowElementBean>     workflowOutputs     = workflowBean.getWorkflowOutputs();
        Collection<WorkflowElementBean>     newOutputs          = new ArrayList<WorkflowElementBean>(workflowOutputs);
        Collection<WorkflowConnectionBean>  workflowConnections = workflowBean.getWorkflowConnections();
        Collection<WorkflowConnectionBean>  newConnections      = new ArrayList<WorkflowConnectionBean>(workflowConnections);


        // Remove the inlinable distributes and rewire their connections.
        Map<WorkflowElement, DistributePlan> transformedDistributes = new HashMap<WorkflowElement, DistributePlan>();

        for (WorkflowElement distributeElement : inlinableElements) {

            // Each plan is built from the original workflow, so removing one distribute never
            // changes what another distribute's plan sees.
            DistributePlan distributePlan = buildPlan(workflow, distributeElement, distributeAlgoParametersAccessor);
            transformedDistributes.put(distributeElement, distributePlan);


            // Delete the distribute element itself.
            WorkflowElementBean distributeElementBeam = findElementBean(workflowElements, distributeElement);
            // findElementBean throws unless exactly one element bean has the distribute's id.
            newElements.remove(distributeElementBeam);


            // Delete connections that go to or from the removed distributes.
            // When the selected channel leads to an output, transform the
            // in-connection into a direct connection to that output.
            for (WorkflowConnectionBean connection : workflowConnections) {
                WorkflowElementBean source = connection.getSource();
                WorkflowElementBean target = connection.getTarget();


                if (matchesElement(distributeElement, source)) {

                    // Out-connections (in case distribute only connected to outputs)
                    newConnections.remove(connection);
                }

                if (matchesElement(distributeElement, target)) {

                    // Delete connection we are eliminating the distribute on.
                    newConnections.remove(connection);

                    // With a null target the in-connection is dropped and nothing replaces it;
                    // otherwise the upstream source and its channel are kept, e.g. S:x -> D plus
                    // D:B -> O becomes S:x -> O.
                    WorkflowElement distributeTarget = distributePlan.getTarget();
                    if (distributeTarget != null) {

                        // Looked up among outputs only, since buildPlan throws when a distribute
                        // feeds anything but outputs.
                        WorkflowElementBean outputElem = findElementBean(workflowOutputs, distributeTarget);
                        WorkflowConnectionBean replacement = WorkflowBeanBuilder.createOutputConnection(source, outputElem, connection.getOutputChannelReference());

                        newConnections.add(replacement);
                    }
                }

            }


            // Delete outputs which the distributes no longer supply.
            Collection<WorkflowElement> immaterializedOutputs = distributePlan.getTargets();
            for (WorkflowElement immaterializedOutput : immaterializedOutputs) {

                // Throws if the output's id matches zero or several output beans.
                WorkflowElementBean immaterializedOutputBean = findElementBean(workflowOutputs, immaterializedOutput);
                newOutputs.remove(immaterializedOutputBean);
            }
        }

        // Writing the edited lists back before deserializing is what makes the removals take
        // effect.
        workflowBean.setWorkflowElements(newElements);
        workflowBean.setWorkflowOutputs(newOutputs);
        workflowBean.setWorkflowConnections(newConnections);


        String name = workflow.getName();
        workflowBean.setName(buildName(name, transformedDistributes));


        BaseWorkflow deserializedWorkflow = new BaseWorkflow(workflowBean);
        // Parameters are moved onto the rebuilt elements afterwards, matched by unique id.
        copyParameters(workflow, deserializedWorkflow);

        return deserializedWorkflow;
    }


    /**
     * Linear search by unique id against bean ids; e.g. an id found twice throws with a message
     * ending ", got 2".
     */
    private static WorkflowElementBean findElementBean(Collection<WorkflowElementBean> elements, WorkflowElement element) throws DistributeInlinerException {

        String id = element.getUniqueId();

        Collection<WorkflowElementBean> matches = new ArrayList<WorkflowElementBean>();
        for (WorkflowElementBean elementBean : elements) {

            if (id.equals(elementBean.getId())) {
                matches.add(elementBean);
            }
        }

        if (matches.size() != 1) {
            String message = ELEMENT_NOT_EXACTLY_ONE_PREFIX + id + ", got " + matches.size();
            throw new DistributeWiringException(message);
        }
        return matches.iterator().next();
    }


    /**
     * A WorkflowElement and its bean are different types, so only the id string links them.
     */
    private static boolean matchesElement(WorkflowElement element, WorkflowElementBean elementBean) {

        String elementId = element.getUniqueId();
        String beanId = elementBean.getId();

        return elementId.equals(beanId);
    }


    /**
     * Only element nodes are scanned, not inputs or outputs, and only the runtime distribute key
     * counts.
     */
    private boolean hasDistributeElements(Workflow workflow) {

        Collection<? extends WorkflowElement> workflowElements = workflow.getWorkflowElements();
        for (WorkflowElement workflowElement : workflowElements) {

            boolean distribute = isRuntimeDistribute(workflowElement);
            if (distribute) {
                return true;
            }
        }

        return false;
    }


    /**
     * Connections from input actions are left out, so a distribute fed straight from a workflow
     * input is never inlinable; the rest are bucketed by SourceKey, in encounter order within each
     * bucket.
     */
    private Map<SourceKey, Collection<WorkflowConnection>> groupConnectionsByChannel(Workflow workflow) {

        Map<SourceKey, Collection<WorkflowConnection>> closest = new HashMap<SourceKey, Collection<WorkflowConnection>>();

        for (WorkflowConnection connection : workflow.getWorkflowConnections()) {

            WorkflowElement source = connection.getSource();
            boolean inputAction = WorkflowBaseTool.isInputAction(source);
            if (inputAction) {
                continue;
            }

            SourceKey sourceKey = new SourceKey(connection);
            Collection<WorkflowConnection> connections = closest.get(sourceKey);
            if (connections == null) {
                connections = new ArrayList<WorkflowConnection>();
                closest.put(sourceKey, connections);
            }

            connections.add(connection);
        }

        return closest;
    }


    /**
     * Group connections by source channel and find the runtime distributes that can be inlined.
     */
    private Set<WorkflowElement> findInlinableElements(Workflow workflow) {

        Map<SourceKey, Collection<WorkflowConnection>> closest = groupConnectionsByChannel(workflow);
        Set<WorkflowElement> connectToKeep = new HashSet<WorkflowElement>();
        Set<WorkflowElement> allDistributeElements = new HashSet<WorkflowElement>();
        // HashMap order does not change the result: both sets only grow, and a distribute met in a
        // second single-distribute group lands in connectToKeep whatever happened at the first.
        for (Map.Entry<SourceKey, Collection<WorkflowConnection>> singleChannel : closest.entrySet()) {

            Collection<WorkflowConnection> sameSourceConnections = singleChannel.getValue();

            // Is there some distribute connected to this source?
            Collection<WorkflowElement> allGroupDistributeTargets = new ArrayList<WorkflowElement>();
            for (WorkflowConnection sourceConnection : sameSourceConnections) {
                WorkflowElement sourceConnectionTarget = sourceConnection.getTarget();
                boolean distributeTarget = isRuntimeDistribute(sourceConnectionTarget);
                if (distributeTarget) {
                    allGroupDistributeTargets.add(sourceConnectionTarget);
                }
            }
            if (allGroupDistributeTargets.isEmpty()) {
                continue;
            }



            // More than one connection from the same channel to different distributes.
            if (allGroupDistributeTargets.size() > 1) {

                ControlWorkflowAsserts.assertOnlyOneOutputPerChannel();
                // These distributes are kept but not registered in allDistributeElements; if
                // another group registers one, connectToKeep already excludes it.
                connectToKeep.addAll(allGroupDistributeTargets);
                continue;
            }

            // More than one connection to same distribute
            WorkflowElement iterateDistributeTarget = allGroupDistributeTargets.iterator().next();
            // Set.add returns false for a distribute that another group has already registered,
            // meaning it is fed from more than one channel.
            if (!allDistributeElements.add(iterateDistributeTarget)) {

                ControlWorkflowAsserts.assertOnlyOneConnectionPerOutput();
                connectToKeep.add(iterateDistributeTarget);
                continue;
            }



            // A channel that only feeds the distribute keeps it.
            boolean keepAnyway = sameSourceConnections.size() < 2;



            // Keep the distribute when the same channel also feeds an output directly.
            if (!keepAnyway) {

                // E.g. channel S:x feeding distribute D and element E leaves D inlinable, while
                // S:x feeding D and output O keeps D.
                boolean connectToOutput = false;
                for (WorkflowConnection sourceConnection : sameSourceConnections) {
                    if (WorkflowBaseTool.isOutputAction(sourceConnection.getTarget())) {
                        connectToOutput = true;
                        break;
                    }
                }

                keepAnyway = connectToOutput;

                if (connectToOutput) {

                    ControlWorkflowAsserts.assertOnlyOneOutputPerChannel();
                }
            }



            // Should we keep the distribute connected to this group?
            if (keepAnyway) {
                // allGroupDistributeTargets holds exactly one distribute at this point.
                connectToKeep.addAll(allGroupDistributeTargets);
            }
        }


        // The remaining distributes are the inlinable ones.
        Set<WorkflowElement> returnSet;
        // Both empty branches return the immutable Collections.emptySet(), on which
        // eliminateDistributes returns early.
        if (allDistributeElements.isEmpty()) {

            returnSet = Collections.emptySet();

        } else if (connectToKeep.containsAll(allDistributeElements)) {

            returnSet = Collections.emptySet();
        } else {

            // Copied before removeAll so that allDistributeElements is not changed.
            returnSet = new HashSet<WorkflowElement>(allDistributeElements);
            returnSet.removeAll(connectToKeep);
        }


        return returnSet;
    }


    /**
     * Outcome for one distribute: the selected channel name, the single output connected on it or
     * null, and the outputs on every other channel.
     */
    private static class DistributePlan {

        private final String channel;
        private final WorkflowElement target;
        private final Collection<WorkflowElement> targets;


        public DistributePlan(String channel, WorkflowElement target, Collection<WorkflowElement> targets) {

            this.channel = channel;
            this.target = target;
            this.targets = targets;
        }


        public String getChannel() {
            return channel;
        }


        public WorkflowElement getTarget() {
            return target;
        }

        public Collection<WorkflowElement> getTargets() {
            return targets;
        }
    }


    /**
     * Every connection leaving elem must end at an output action, and at most one may use the
     * selected channel; e.g. selected B with A->O1, B->O2, C->O3 gives target O2 and targets [O1,
     * O3].
     */
    private DistributePlan  buildPlan(Workflow workflow, WorkflowElement elem, DistributeAlgoParametersAccessor distributeAlgoParametersAccessor) throws DistributeInlinerException {

        String  channel = resolveOutputChannel(elem, distributeAlgoParametersAccessor);

        WorkflowElement toPipe = null;
        Collection<WorkflowElement>  remaining = new ArrayList<WorkflowElement>();

        Collection<? extends WorkflowConnection> workflowConnections = workflow.getWorkflowConnections();
        for (WorkflowConnection      connection : workflowConnections) {
            WorkflowElement     source = connection.getSource();

            // Matched by element equality here, unlike the id matching used on beans.
            if (!elem.equals(source)) {
                continue;
            }

            String  outputReferenceName = connection.getOutputReference().getName();
            WorkflowElement     target = connection.getTarget();

            boolean             notOutput = !WorkflowBaseTool.isOutputAction(target);
            if (notOutput) {
                String  message = DISTRIBUTE_CONNECTED_TO_NOT_OUTPUT_ERROR_PREFIX + target.getName() + " from " + elem.getName();
                throw new DistributeWiringException(message);
            }

            if (channel.equals(outputReferenceName)) {

                boolean added = toPipe == null;
                if (added) {
                    toPipe = target;

                } else {
                    String  message = OUTPUT_CONNECTED_TO_TWICE_ERROR_PREFIX + target.getName() + " from " + elem.getName();
                    throw new DistributeWiringException(message);
                }

            } else {
                remaining.add(target);
            }
        }


        return new DistributePlan(channel, toPipe, remaining);
    }


    /**
     * The resolved channel must be one of the distribute's declared outputs; e.g. channel B with
     * outputs [A, C] throws "No such output channel B; had [A, C]".
     */
    private String resolveOutputChannel(WorkflowElement elem, DistributeAlgoParametersAccessor distributeAlgoParametersAccessor) throws DistributeInlinerException {

        AlgoParameters   beanParameters = distributeAlgoParametersAccessor.getDistributeAlgoParameters(elem);
        DistributeParameters distributeParameters = new DistributeParameters(beanParameters);


        String  channel = resolveGroupChannel(elem, distributeParameters);


        List<String>  outputs = distributeParameters.outputs.getAll();
        if (!outputs.contains(channel)) {
            String message = NO_SUCH_CHANNEL_ERROR_PREFIX + channel + "; had " + outputs;
            throw new DistributeInlinerException(message);
        }


        return channel;
    }


    /**
     * With no mappings the group name is the channel; otherwise the first mapping with an equal
     * group name supplies its output name, and with no match the group name itself is returned.
     */
    private String resolveGroupChannel(WorkflowElement elem, DistributeParameters distributeParameters) throws DistributeInlinerException {

        String  groupName = distributeParameters.groupName.get();
        boolean     blank = StringUtils.isBlank(groupName);
        // StringUtils.isBlank is true for null, empty and whitespace-only names, and all of them
        // are rejected.
        if (blank) {

            throw new DistributeInlinerException(NO_GROUP_NAME_ERROR_PREFIX + elem.getName());
        }


        Collection<DistributeChannelMapping>     channelMappings;
        try {
            channelMappings = distributeParameters.getChannelMappings();

        } catch (AlgoWarningException exception) {

            // An AlgoWarningException from parsing becomes a DistributeInlinerException naming the
            // element.
            throw new DistributeInlinerException("Failed to parse channel mappings for " + elem.getName());
        }

        if (channelMappings.isEmpty()) {

            return groupName;

        } else {

            for (DistributeChannelMapping channelMapping : channelMappings) {

                if (groupName.equals(channelMapping.getGroupName())) {

                    return channelMapping.getOutputName();
                }
            }


            return groupName;
        }
    }


    /**
     * One distribute gives "Old-B"; several are ordered by execution number and each appends
     * "-name to channel", e.g. "Old-D1 to B-D2 to A".
     */
    private String  buildName(String oldName, Map<WorkflowElement, DistributePlan> transformedDistributes) {

        String  separator = "-";


        if (transformedDistributes.size() == 1) {
            Collection<DistributePlan> plans = transformedDistributes.values();
            DistributePlan plan = plans.iterator().next();
            return oldName +
                    separator +
                    plan.getChannel();
        }


        List<WorkflowElement>   sorted = new ArrayList<WorkflowElement>(transformedDistributes.keySet());
        // Sorting makes the name independent of the HashMap's key order.
        Collections.sort(sorted, ExecutionNumberComparator.INSTANCE);


        StringBuilder   buffer = new StringBuilder();

        buffer.append(oldName);

        for (WorkflowElement distribute : sorted) {
            DistributePlan plan = transformedDistributes.get(distribute);

            buffer.append(separator).
                    append(distribute.getName()).
                    append(" to ").
                    append(plan.getChannel());
        }


        return buffer.toString();
    }


    /**
     * Matches only workflow_control_distribute_runtime, a different key from the one
     * DistributeLinkFinder checks.
     */
    private static boolean isRuntimeDistribute(WorkflowElement workflowElement) {

        String classKey = workflowElement.getClassKey();

        boolean runtimeDistribute = "workflow_control_distribute_runtime".equals(classKey);
        return runtimeDistribute;
    }


    /**
     * Captures parameters from every input, element and output of the old workflow by unique id,
     * then assigns them to the new workflow's nodes that have the same id.
     */
    private void copyParameters(Workflow oldWorkflow, Workflow newWorkflow) {

        ControlWorkflowAsserts.assertServerCommandReferenceSubclassLostInCopy();

        Map<String, Object>   elementIdToParameters = new HashMap<String, Object>();
        saveParameters(oldWorkflow.getWorkflowInputs(), elementIdToParameters);
        saveParameters(oldWorkflow.getWorkflowElements(), elementIdToParameters);
        saveParameters(oldWorkflow.getWorkflowOutputs(), elementIdToParameters);

        restoreParameters(newWorkflow.getWorkflowInputs(), elementIdToParameters);
        restoreParameters(newWorkflow.getWorkflowElements(), elementIdToParameters);
        restoreParameters(newWorkflow.getWorkflowOutputs(), elementIdToParameters);
    }


    private static void saveParameters(Collection<? extends WorkflowElement> elements, Map<String, Object> elementIdToParam) {

        for (WorkflowElement element : elements) {

            Object  param = element.getParameters();
            // An id saved twice is overwritten, and the later save wins; outputs are saved last.
            elementIdToParam.put(element.getUniqueId(), param);
        }
    }


    private static void restoreParameters(Collection<? extends WorkflowElement> elements, Map<String, Object> oldElementIdToParam) {

        for (WorkflowElement newElement : elements) {

            // HashMap.get yields null for an id the old workflow lacked, and that null is set as
            // the parameters.
            Object  parameters = oldElementIdToParam.get(newElement.getUniqueId());
            newElement.setParameters(parameters);
        }
    }
}

/*
 * Rewrites a workflow so that the distribute elements that qualify disappear. Each such distribute
 * is replaced by a direct connection from whatever feeds it to the one workflow output on the
 * channel its parameters select, and outputs on its other channels are dropped.
 * eliminateDistributes drives the work: identifyDistributesToEliminate picks the distributes from
 * the live workflow, getToInline resolves each one's channel and outputs, and the edits are
 * applied to a serialized WorkflowBean copy. That bean is rebuilt into a BaseWorkflow, renamed
 * after the chosen channels, and given back the original elements' parameter objects by unique id.
 */
package com.zalvevio.progene.base.workflow.control.distribute;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.DynamicChannels;
import com.zalvevio.api.clc.base.workflow.control.distribute.DistributeInliner;
import com.zalvevio.api.clc.base.workflow.control.distribute.DistributeInlinerException;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeChannelMapping;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflow.util.WorkflowSerializer;
import com.zalvevio.api.clc.workflows.BaseWorkflow;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowConnectionBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowElementBean;
import com.zalvevio.api.clc.workflows.bean.WorkflowHandlerBean;
import com.zalvevio.progene.base.workflow.control.split.WorkflowConnectionSource;
import com.zalvevio.progene.base.workflow.control.util.ExecutionOrderComparator;
import com.zalvevio.progene.base.workflow.util.WorkflowBeanInternalCreationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DistributeInlinerImpl implements DistributeInliner {
    
    /**
     * Each prefix starts the message of one thrown exception and is followed by the element,
     * channel or id the check failed on.
     */
    public static final String NO_SUCH_CHANNEL_ERROR_PREFIX = "No such output channel ";
    public static final String NO_GROUP_NAME_ERROR_PREFIX = "No group name has been set on ";
    public static final String DISTRIBUTE_CONNECTED_TO_NOT_OUTPUT_ERROR_PREFIX = "Expected to only be connected to outputs, got ";
    public static final String OUTPUT_CONNECTED_TO_TWICE_ERROR_PREFIX = "Output is connected to twice: ";
    public static final String ELEMENT_NOT_EXACTLY_ONE_PREFIX = "Expected exactly one element for ";

    /**
     * Returns the very same workflow instance when it has no distribute or none qualifies; only
     * otherwise is a new workflow built.
     */
    @Override
    public Workflow eliminateDistributes(final Workflow simpleWorkflow, final DistributeAlgoParametersAccessor algoParametersAccessor) throws DistributeInlinerException {
        ControlWorkflowAsserts.assertInlineMultiChannelDistributesAtExecution();
        // A plain class key scan, done before the costlier grouping of connections by source
        // channel.
        if (!hasDistributes(simpleWorkflow))
            return simpleWorkflow;
        final Set<WorkflowElement> distributesToEliminate = identifyDistributesToEliminate(simpleWorkflow);
        if (distributesToEliminate.isEmpty())
            return simpleWorkflow;
        final WorkflowSerializer wfSerializer = new WorkflowSerializer();
        // Edits are made on copies of the bean's three collections, while the old collections stay
        // unchanged for lookups and iteration, so removing connections never disturbs the loop
        // over oldConnections.
        WorkflowBean wfBean = wfSerializer.serialize(simpleWorkflow);
        final Collection<WorkflowElementBean> oldWorkflowElements = wfBean.getWorkflowElements();
        final Collection<WorkflowElementBean> newWorkflowElements = new ArrayList<WorkflowElementBean>(oldWorkflowElements);
        final Collection<WorkflowElementBean> oldWorkflowOutputs = wfBean.getWorkflowOutputs();
        final Collection<WorkflowElementBean> newWorkflowOutputs = new ArrayList<WorkflowElementBean>(oldWorkflowOutputs);
        final Collection<WorkflowConnectionBean> oldConnections = wfBean.getWorkflowConnections();
        final Collection<WorkflowConnectionBean> newConnections = new ArrayList<WorkflowConnectionBean>(oldConnections);
        final Map<WorkflowElement, InlinedDistribute> distributeToInlining = new HashMap<WorkflowElement, InlinedDistribute>();
        for (WorkflowElement distributeElement : distributesToEliminate) {
            final InlinedDistribute toInline = getToInline(simpleWorkflow, distributeElement, algoParametersAccessor);
            distributeToInlining.put(distributeElement, toInline);
            final WorkflowElementBean distributeElementBean = findElement(oldWorkflowElements, distributeElement);
            newWorkflowElements.remove(distributeElementBean);
            // Iterates oldConnections, so connections already removed for an earlier distribute
            // are visited again, but removal and rerouting only touch connections that match this
            // distribute.
            for (WorkflowConnectionBean connection : oldConnections) {
                final WorkflowElementBean source = connection.getSource();
                final WorkflowElementBean target = connection.getTarget();
                // Every outgoing connection of the distribute goes; the one to the kept output is
                // replaced below by a connection from the upstream source.
                if (matches(distributeElement, source))
                    newConnections.remove(connection);
                // Each incoming connection is rerouted: the upstream element keeps its own output
                // channel (outputHandler) but now feeds the chosen output bean directly.
                if (matches(distributeElement, target)) {
                    newConnections.remove(connection);
                    final WorkflowElement inlineToOutput = toInline.getOutput();
                    // Output is null when no connection leaves the chosen channel; the incoming
                    // connections are then dropped with nothing in their place.
                    if (inlineToOutput != null) {
                        final WorkflowElementBean outputElementBean = findElement(oldWorkflowOutputs, inlineToOutput);
                        final WorkflowHandlerBean outputHandler = connection.getOutputChannelReference();
                        final WorkflowConnectionBean newConnection = WorkflowBeanInternalCreationUtils.createConnectionToOutput(source, outputElementBean, outputHandler);
                        newConnections.add(newConnection);
                    }
                }
            }
            // Outputs reached from the distribute's other channels are removed too; their
            // connections were already dropped as outgoing connections of the distribute.
            final Collection<WorkflowElement> unusedOutputs = toInline.getUnusedOutputs();
            for (WorkflowElement unusedOutput : unusedOutputs) {
                final WorkflowElementBean unusedOutputBean = findElement(oldWorkflowOutputs, unusedOutput);
                newWorkflowOutputs.remove(unusedOutputBean);
            }
        }
        wfBean.setWorkflowElements(newWorkflowElements);
        wfBean.setWorkflowOutputs(newWorkflowOutputs);
        wfBean.setWorkflowConnections(newConnections);
        final String originalName = simpleWorkflow.getName();
        // Distributes are keyed by WorkflowElement, so the name is built from the live workflow
        // elements rather than from beans.
        final String newName = constructName(originalName, distributeToInlining);
        wfBean.setName(newName);
        final BaseWorkflow newWorkflow = new BaseWorkflow(wfBean);
        // Runs after the rebuild, so the new elements carry the original parameter objects instead
        // of the ones that came through the bean.
        retainOriginalParameters(simpleWorkflow, newWorkflow);
        return newWorkflow;
    }
    
    // ---------------
    // Private
    // ------------
    
    private static WorkflowElementBean findElement(final Collection<WorkflowElementBean> lookAmong, final WorkflowElement element) throws DistributeInlinerException {
        // Matches the element's unique id against bean ids; zero or several matches throw with the
        // count, e.g. "Expected exactly one element for <id>, got 0".
        final String uniqueId = element.getUniqueId();
        final Collection<WorkflowElementBean> candidates = new ArrayList<WorkflowElementBean>();
        for (WorkflowElementBean each : lookAmong) {
            if (uniqueId.equals(each.getId()))
                candidates.add(each);
        }
        if (candidates.size() != 1) {
            final String msg = ELEMENT_NOT_EXACTLY_ONE_PREFIX + uniqueId + ", got " + candidates.size();
            throw new DistributeInlinerUnexpectedException(msg);
        }
        return candidates.iterator().next();
    }
    
    /**
     * Uses the same key as findElement: the element's unique id against the bean's id.
     */
    private static boolean matches(final WorkflowElement element, final WorkflowElementBean bean) {
        final String lhsId = element.getUniqueId();
        final String rhsId = bean.getId();
        return lhsId.equals(rhsId);
    }

    private boolean hasDistributes(final Workflow simpleWorkflow) {
        final Collection<? extends WorkflowElement> elements = simpleWorkflow.getWorkflowElements();
        for (WorkflowElement element : elements) {
            if (isDistribute(element))
                return true;
        }
        return false;
    }

    /**
     * Groups connections by WorkflowConnectionSource built from each connection. Connections from
     * input actions are skipped, so a distribute fed only by workflow inputs never appears in a
     * group and never qualifies.
     */
    private Map<WorkflowConnectionSource, Collection<WorkflowConnection>> getConnectionsBySource(final Workflow simpleWorkflow) {
        final Map<WorkflowConnectionSource, Collection<WorkflowConnection>> result = new HashMap<WorkflowConnectionSource, Collection<WorkflowConnection>>();
        final Collection<? extends WorkflowConnection> connections = simpleWorkflow.getWorkflowConnections();
        for (WorkflowConnection connection : connections) {
            final WorkflowElement source = connection.getSource();
            if (WorkflowBaseTool.isInputAction(source))
                continue;
            final WorkflowConnectionSource connectionSource = new WorkflowConnectionSource(connection);
            Collection<WorkflowConnection> soFar = result.get(connectionSource);
            if (soFar == null) {
                soFar = new ArrayList<WorkflowConnection>();
                result.put(connectionSource, soFar);
            }
            soFar.add(connection);
        }
        return result;
    }

    /**
     * A distribute qualifies only when exactly one channel group reaches it, that channel reaches
     * no other distribute, the channel has at least one other connection, and none of those other
     * targets is a workflow output. Example: channel X feeds distribute D and element E, so D
     * qualifies; if X fed only D, or also an output, D would be vetoed.
     */
    private Set<WorkflowElement> identifyDistributesToEliminate(final Workflow simpleWorkflow) {
        final Map<WorkflowConnectionSource, Collection<WorkflowConnection>> connectionsBySource = getConnectionsBySource(simpleWorkflow);
        final Set<WorkflowElement> vetoDistributes = new HashSet<WorkflowElement>();
        final Set<WorkflowElement> downstreamDistributes = new HashSet<WorkflowElement>();
        for (Map.Entry<WorkflowConnectionSource, Collection<WorkflowConnection>> entry : connectionsBySource.entrySet()) {
            final Collection<WorkflowConnection> connectionsPerChannel = entry.getValue();
            final Collection<WorkflowElement> distributesFromThisChannel = new ArrayList<WorkflowElement>();
            for (WorkflowConnection connection : connectionsPerChannel) {
                final WorkflowElement target = connection.getTarget();
                if (isDistribute(target))
                    distributesFromThisChannel.add(target);
            }
            if (distributesFromThisChannel.isEmpty())
                continue;
            // Also covers one channel connected twice to the same distribute, since that
            // distribute is then listed twice.
            if (distributesFromThisChannel.size() > 1) {
                // If you have connections to more than one distribute from the same channel, you can't have outputs also connected
                // to this channel. So check this condition to signal a server error if it's not true.
                ControlWorkflowAsserts.assertOnlyOneOutputPerChannel();
                vetoDistributes.addAll(distributesFromThisChannel);
                continue;
            }
            final WorkflowElement distribute = distributesFromThisChannel.iterator().next();
            // Set.add returns false when an earlier channel already reached this distribute, so a
            // distribute fed by two channels is vetoed.
            final boolean alreadyThere = !downstreamDistributes.add(distribute); // too many connections to distribute
            if (alreadyThere) {
                // If there's too many connections to a distribute, it cannot be rewritten in the way we intended. As we've not done anything yet,
                // we just disregard and be quiet. Assert that this is true though.
                ControlWorkflowAsserts.assertOnlyOneConnectionPerOutput();
                vetoDistributes.add(distribute);
                continue;
            }
            // A single connection means the distribute is the channel's only target.
            if (connectionsPerChannel.size() < 2) {
                vetoDistributes.addAll(distributesFromThisChannel);
                continue;
            }
            boolean hasOutput = false;
            for (WorkflowConnection connection : connectionsPerChannel) {
                final WorkflowElement target = connection.getTarget();
                if (WorkflowBaseTool.isOutputAction(target)) {
                    hasOutput = true;
                    break;
                }
            }
            if (hasOutput) {
                ControlWorkflowAsserts.assertOnlyOneOutputPerChannel();
                vetoDistributes.addAll(distributesFromThisChannel);
            }
        }
        // Both early exits return an immutable empty set; the caller only checks isEmpty and
        // iterates.
        if (downstreamDistributes.isEmpty())
            return Collections.emptySet();
        if (vetoDistributes.containsAll(downstreamDistributes))
            return Collections.emptySet();
        final Set<WorkflowElement> nonVetoed = new HashSet<WorkflowElement>(downstreamDistributes);
        nonVetoed.removeAll(vetoDistributes);
        return nonVetoed;
    }

    /**
     * Every outgoing connection of the distribute must end at a workflow output, otherwise it
     * throws. The one on the chosen channel becomes the kept output and the rest are collected as
     * unused; a second connection on the chosen channel also throws.
     */
    private InlinedDistribute getToInline(final Workflow simpleWorkflow, final WorkflowElement distributeElement, final DistributeAlgoParametersAccessor algoParametersAccessor) throws DistributeInlinerException {
        final String outputChannelName = getOutputChannelName(distributeElement, algoParametersAccessor);
        // Channels are compared by class key, so the resolved name is converted the same way as
        // each connection's output reference.
        final String outputChannelClassKey = DynamicChannels.toChannelClassKey(outputChannelName);
        final Collection<? extends WorkflowConnection> connections = simpleWorkflow.getWorkflowConnections();
        WorkflowElement output = null;
        final Collection<WorkflowElement> unusedOutputs = new ArrayList<WorkflowElement>();
        for (WorkflowConnection connection : connections) {
            final WorkflowElement source = connection.getSource();
            if (!distributeElement.equals(source))
                continue;
            final String curOutputChannelClassKey = connection.getOutputReference().getClassKey();
            final WorkflowElement target = connection.getTarget();
            if (!WorkflowBaseTool.isOutputAction(target)) {
                final String msg = DISTRIBUTE_CONNECTED_TO_NOT_OUTPUT_ERROR_PREFIX + target.getName()+ " from " + distributeElement.getName();
                throw new DistributeInlinerUnexpectedException(msg);
            }
            if (outputChannelClassKey.equals(curOutputChannelClassKey)) {
                if (output != null) {
                    final String msg = OUTPUT_CONNECTED_TO_TWICE_ERROR_PREFIX + target.getName() + " from " + distributeElement.getName();
                    throw new DistributeInlinerUnexpectedException(msg);
                }
                output = target;
            } else
                unusedOutputs.add(target);
        }
        return new InlinedDistribute(outputChannelName, output, unusedOutputs);
    }

    /**
     * Resolves the channel name and then requires it among the declared outputs. Example: group
     * "S1" with no mappings gives "S1"; outputs [S1, S2] pass, while [A, B] throw "No such output
     * channel S1; had [A, B]".
     */
    private String getOutputChannelName(final WorkflowElement distributeElement, final DistributeAlgoParametersAccessor algoParametersAccessor) throws DistributeInlinerException {
        final AlgoParameters algoParameters = algoParametersAccessor.getDistributeAlgoParameters(distributeElement);
        final DistributeParameters distributeParameters = new DistributeParameters(algoParameters);
        final String outputChannelName = doGetOutputChannelName(distributeElement, distributeParameters);
        final List<String> outputChannelNames = distributeParameters.outputs.getAll();
        if (!outputChannelNames.contains(outputChannelName))
            throw new DistributeInlinerException(NO_SUCH_CHANNEL_ERROR_PREFIX + outputChannelName + "; had " + outputChannelNames);
        return outputChannelName;
    }

    /**
     * A blank group name throws. With no channel mappings the group name is the channel name;
     * otherwise the first mapping whose group name matches gives the output name, and no match
     * falls back to the group name.
     */
    private String doGetOutputChannelName(final WorkflowElement distributeElement, final DistributeParameters distributeParameters) throws DistributeInlinerException {
        final String groupName = distributeParameters.groupName.get();
        if (StringUtils.isBlank(groupName))
            throw new DistributeInlinerException(NO_GROUP_NAME_ERROR_PREFIX + distributeElement.getName());
        final Collection<DistributeChannelMapping> channelMappings;
        try {
            channelMappings = distributeParameters.getChannelMappings();
        } catch (AlgoWarningException e) {
            // The parse failure is rethrown as a DistributeInlinerException carrying only this
            // message, without the original exception as cause.
            throw new DistributeInlinerException("Failed to parse channel mappings for " + distributeElement.getName());
        }
        if (channelMappings.isEmpty())
            return groupName;
        for (DistributeChannelMapping channelMapping : channelMappings) {
            if (groupName.equals(channelMapping.getGroupName()))
                return channelMapping.getOutputName();
        }
        return groupName;
    }

    /**
     * One distribute gives "Align-S1" for workflow "Align" and channel "S1". Several give
     * "Align-D1 to S1-D2 to S2", with each distribute's name followed by its channel.
     */
    private String constructName(final String originalName, final Map<WorkflowElement, InlinedDistribute> distributeToInlining) {
        final String delim = "-";
        if (distributeToInlining.size() == 1) {
            final InlinedDistribute inlinedDistribute = distributeToInlining.values().iterator().next();
            return originalName + delim + inlinedDistribute.getOutputChannelName();
        }
        final List<WorkflowElement> distributeElements = new ArrayList<WorkflowElement>(distributeToInlining.keySet());
        // Sorting by execution order fixes the segment order, which HashMap iteration would not.
        Collections.sort(distributeElements, ExecutionOrderComparator.INSTANCE);
        final StringBuilder sb = new StringBuilder();
        sb.append(originalName);
        for (WorkflowElement distributeElement : distributeElements) {
            final InlinedDistribute inlining = distributeToInlining.get(distributeElement);
            sb.append(delim).append(distributeElement.getName()).append(" to ").append(inlining.getOutputChannelName());
        }
        return sb.toString();
    }

    /**
     * Distributes are recognised only by this exact class key.
     */
    private static boolean isDistribute(final WorkflowElement element) {
        final String classKey = element.getClassKey();
        return "workflow_control_distribute_runtime".equals(classKey);
    }

    /**
     * Parameters from inputs, elements and outputs of the original are recorded by unique id and
     * then set on the rebuilt workflow's inputs, elements and outputs. An element whose id was
     * never recorded gets null, since Map.get returns null for a missing key.
     */
    private void retainOriginalParameters(final Workflow original, final Workflow modified) {
        ControlWorkflowAsserts.assertServerCommandReferenceSubclassLostInCopy(); // if parameters have been copied to the client, the copy won't make a much sense - unlucky
        final Map<String, Object> uniqueIdToParameter = new HashMap<String, Object>();
        recordParameters(original.getWorkflowInputs(), uniqueIdToParameter);
        recordParameters(original.getWorkflowElements(), uniqueIdToParameter);
        recordParameters(original.getWorkflowOutputs(), uniqueIdToParameter);
        
        restoreParameters(modified.getWorkflowInputs(), uniqueIdToParameter);
        restoreParameters(modified.getWorkflowElements(), uniqueIdToParameter);
        restoreParameters(modified.getWorkflowOutputs(), uniqueIdToParameter);
    }

    /**
     * A later element with a duplicate unique id overwrites the earlier entry.
     */
    private static void recordParameters(final Collection<? extends WorkflowElement> elements, final Map<String, Object> uniqueIdToParameter) {
        for (WorkflowElement element : elements) {
            final Object parameters = element.getParameters();
            uniqueIdToParameter.put(element.getUniqueId(), parameters);
        }
    }
    
    private static void restoreParameters(final Collection<? extends WorkflowElement> elements, final Map<String, Object> uniqueIdToParameter) {
        for (WorkflowElement element : elements) {
            final Object parameters = uniqueIdToParameter.get(element.getUniqueId());
            element.setParameters(parameters);
        }
    }
    
    /**
     * Result of getToInline for one distribute: the resolved channel name, the output on that
     * channel (null when none is connected), and the outputs on its other channels, which
     * eliminateDistributes removes.
     */
    private static class InlinedDistribute {
        private final String outputChannelName;
        private final WorkflowElement output;
        private final Collection<WorkflowElement> unusedOutputs;
        
        public InlinedDistribute(final String outputChannelName, final WorkflowElement output, final Collection<WorkflowElement> unusedOutputs) {
            this.outputChannelName = outputChannelName;
            this.output = output;
            this.unusedOutputs = unusedOutputs;
        }
        
        public String getOutputChannelName() {
            return outputChannelName;
        }
        
        public WorkflowElement getOutput() {
            return output;
        }
        
        public Collection<WorkflowElement> getUnusedOutputs() {
            return unusedOutputs;
        }
    }
}

/*
 * Works out, once at construction, a display name for each workflow output from the inputs that
 * feed it, plus a folder name for intermediate data. With exactly one unlocked input, every output
 * gets that input's name. Otherwise each output gets the comma-separated names of the unlocked
 * inputs reachable upstream of it, and the folder takes the workflow's name. Subclasses decide
 * only how one input value becomes a name, through toName.
 */
package com.zalvevio.api.clc.base.workflow.execution;

import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowConnection;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowTool;
import com.zalvevio.api.clc.workflow.util.WorkflowBaseTool;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public abstract class WorkflowInputNameSource<T> {

    private final Workflow workflow;
    private final WorkflowInputProvider<T> inputProvider;
    private final Map<String, String> elementNames2InputCache;
    private String intermediateFolderName;

    public WorkflowInputNameSource(Workflow workflow, WorkflowInputProvider<T> inputProvider) {
        this.workflow = workflow;
        this.inputProvider = inputProvider;
        elementNames2InputCache = CreateMap.of();
        initCache();
    }

    /**
     * Called from the constructor, so toName runs before any subclass fields are assigned.
     */
    private void initCache(){
        Collection<WorkflowElement> outputs = workflow.getWorkflowOutputs();
        // Example: inputs A (unlocked) and B (creator role) leave one unlocked input, so every
        // output maps to A's name and the folder name is A's name as well.
        if(IterableTools.getFilteredList(workflow.getWorkflowInputs(), UNLOCKED_INPUTS).size() == 1){
            String name = getNameForElement(IterableTools.getFilteredList(workflow.getWorkflowInputs(), UNLOCKED_INPUTS).iterator().next());
            intermediateFolderName = name;
            for (WorkflowElement output : outputs) {
                elementNames2InputCache.put(output.getUniqueId(), name);
            }
        }else{
            intermediateFolderName = workflow.getName();
            for (WorkflowElement output : outputs) {
                Collection<String> inputNames = findInputNames(output);
                elementNames2InputCache.put(output.getUniqueId(), IterableTools.toString(inputNames,", "));
            }
        }
    }

    /**
     * Breadth-first walk backwards from the output over incoming connections; an input action ends
     * its branch and is named only if unlocked. An element reached along two paths is visited
     * twice, but the set drops duplicate names.
     */
    private Collection<String> findInputNames(WorkflowElement outputElement){
        Collection<String> inputs = CreateSet.of();
        Queue<WorkflowElement> queue = new LinkedList<WorkflowElement>();
        queue.add(outputElement);
        while(!queue.isEmpty()){
            WorkflowElement element = queue.poll();
            try{
                if (WorkflowBaseTool.isInputAction(element)) {
                    if(UNLOCKED_INPUTS.doesInclude(element)){
                        inputs.add(getNameForElement(element));
                    }
                }else{
                    queueIncomingConnections(queue, element);
                }
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }
        return inputs;
    }

    private void queueIncomingConnections(Queue<WorkflowElement> elementQueue, WorkflowElement element){
        Collection<WorkflowConnection> connections = WorkflowTool.findConnectionForTarget(workflow, element);
        for (WorkflowConnection connection : connections) {
            elementQueue.add(connection.getSource());
        }
    }

    /**
     * Names an element by its first input value, or by the workflow name when there is none.
     * Because the provider falls back to general input data, that data can supply the name.
     */
    private String getNameForElement(WorkflowElement element){
        List<T> inputs = inputProvider.getWorkflowInputForElement(element);
        try{
            if(!Null.isEmpty(inputs)){
                return toName(inputs.iterator().next());
            }else{
                return workflow.getName();
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Only output ids stored at construction are known; any other element raises
     * IllegalArgumentException listing the cache.
     */
    public String getInputNameFor(WorkflowElement workflowElement){
        if(elementNames2InputCache.containsKey(workflowElement.getUniqueId())){
            return elementNames2InputCache.get(workflowElement.getUniqueId());
        }else{
            throw new IllegalArgumentException(workflowElement + " could not be found in output cache: " + elementNames2InputCache);
        }
    }

    protected abstract String toName(T input);

    /**
     * An element with no role map counts as unlocked; otherwise it is unlocked unless the value
     * under the unique input parameter key equals CREATOR.
     */
    private static final Filter<WorkflowElement> UNLOCKED_INPUTS = new Filter<WorkflowElement>(){

        @Override
        public boolean doesInclude(WorkflowElement workflowElement) {
            Map<?, ?> parametersByRole = workflowElement.getParametersByRole();
            if(Null.isEmpty(parametersByRole)){
                return true;
            }
            else{
                return !Null.equals(parametersByRole.get(WorkflowBaseTool.getUniqueInputParameterKey()), WorkflowRole.CREATOR);
            }
        }
    };

    /**
     * Set in the constructor: the single unlocked input's name, or the workflow name.
     */
    public final String getIntermediateFolderName() {
        return intermediateFolderName;
    }
}

/*
 * Collects, per workflow key, the workflows started and the elements marked to move to output,
 * then passes those elements to a WorkflowResultMetadataCombiner in one step. The two on-methods
 * record nothing until setMetadataCombiner has supplied a non-null combiner, so it must be set
 * first. applyCrossOutputSettings then hands over what was recorded.
 */
package com.zalvevio.server.command.workflow;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultMetadataCombiner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects elements moved to output per workflow and records them with the metadata combiner.
 */
class CombinerMoveToOutputHelper 
{    
    private WorkflowResultMetadataCombiner metadataCombiner;
    private final Map<String, Workflow> workflowsByKey = new HashMap<>();
    /**
     * Maps workflow key to element key to element; a repeated element key replaces the earlier
     * element.
     */
    private final Map<String, Map<String, WorkflowElement>> elementsByKey = new HashMap<>();

    public void onMoveAllToOutputWhenDone(String workflowKey, String elementKey,
            WorkflowElement element) {
            if (metadataCombiner == null) {
                return;
            }
            
            Map<String, WorkflowElement> wfMap = elementsByKey.get(workflowKey);
            if (wfMap == null) {
                wfMap = new HashMap<>();
                elementsByKey.put(workflowKey, wfMap);
            }
            
            wfMap.put(elementKey, element);
       }

    public void onNewWorkflow(String workflowKey, Workflow workflow) {
        if (metadataCombiner == null) {
            return;
        }
        
        workflowsByKey.put(workflowKey, workflow);
    }

    public void setMetadataCombiner(WorkflowResultMetadataCombiner metadataCombiner) {
        this.metadataCombiner = metadataCombiner;
    }

    public void applyCrossOutputSettings() {
        // Holds the names of workflows already handled. Of several workflows sharing a name, only
        // the first one reached that has elements is recorded, and HashMap order decides which. A
        // workflow without elements is not marked, so a later one with the same name can still be
        // recorded.
        Set<String> workflowNamesPrinted = new HashSet<>();
        
        for (Map.Entry<String, Workflow> workflowEntry : workflowsByKey.entrySet()) {
            Workflow workflow = workflowEntry.getValue();
            String workflowName = workflow.getName();
            if (workflowNamesPrinted.contains(workflowName)) {
                continue;
            }
            
            String workflowKey = workflowEntry.getKey();
            Map<String, WorkflowElement> workflowWFE = elementsByKey.get(workflowKey);
            if (workflowWFE == null) {
                continue;
            }

            Set<Map.Entry<String, WorkflowElement>> eSet = workflowWFE.entrySet();
            for (Map.Entry<String, WorkflowElement> eEntry : eSet) {
                String elementKey = eEntry.getKey();
                WorkflowElement element = eEntry.getValue();
                metadataCombiner.recordMoveToRealOutput(workflow, elementKey, element);
            }
            
            workflowNamesPrinted.add(workflowName);
        }
    }


}

/*
 * Works out which enclosing iterate group a distribute workflow element should work within, and
 * records that group's name in the distribute's parameters. populateDistribute is the entry point.
 * It resolves the name by scanning the stack of grouping definitions from innermost to outermost,
 * with each level's definitions ordered so the primary channel comes first. Iterate settings are
 * read through the shared parameter accessor for each control element. Each mismatch ends in a
 * DistributeRuntimeParametersDeterminerException whose message starts with a prefix from
 * DistributeRuntimeParametersDeterminerErrors.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit.distribute;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitGroupingDefinitionImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.PerInputGroupValue;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Class responisble for asking about the metadata column set in the Distribute parameters.
 *
 */
public class DistributeRuntimeParametersDeterminer {
    
    
    public DistributeRuntimeParametersDeterminer(AlgoParametersAccessor algoParametersAccessor, 
            WarningReceiver warningReceiver) {
        this.algoParametersAccessor = algoParametersAccessor;
        
    }
    
    
    /**
     * Establishes which iterate unit group (if any) this distribute element applies to.
     * We then modify the parameters of the DistributeAlgorithm (stored in the AlgoParameters instance provided
     * as parameter) to record which group to work within.
     * 
     * @return whether this is iterate-relevant Distribute.
     */
    public boolean populateDistribute(
            WorkflowElement element, 
            AlgoParameters algoParameters, 
            List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions) throws DistributeRuntimeParametersDeterminerException {
        DistributeParameters p= new DistributeParameters(algoParameters);
        // A distribute used as a plain collect takes no group, so no group name is written and
        // false tells the caller it is not tied to an iterate.
        if(p.isDistributeAsSimpleCollect()) {
            // nothing to do.
            return false;
        }
        // This may be null when no column was chosen and the innermost grouping has a per-input
        // group value; that null is stored as is.
        String groupName= getGroupName(element, p, topDownGroupingDefinitions);
        p.groupName.put(groupName);
        return true;
    }
    
    /**
     * With no column configured, the first definition of the innermost non-empty level decides the
     * result: null for a per-input group value, otherwise its group name. With a column, each
     * definition is tried on its own column first, then on its auxiliary columns, and the first
     * match wins. Example: with levels [outer, inner] and column Sample present only on outer,
     * inner is scanned first and misses, so outer's value is returned.
     */
    private String getGroupName(
            WorkflowElement distributeElement, 
            DistributeParameters distributeParameters, 
            List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions) throws DistributeRuntimeParametersDeterminerException {
        // Null means no column was named to match against.
        String metadataColumn= distributeParameters.iterateMetadataColumn.get();
        Set<String> availableColumnNames= new LinkedHashSet<>();
        // Index size-1 is the innermost level, so nearer iterates take precedence over outer ones
        // that share a column.
        for(int j= topDownGroupingDefinitions.size()-1; j>=0; j--) {
            // we proceed bottom up, seeking the first matching one for the group column.
            Collection<IterateUnitGroupingDefinition> groupingDefinitions= topDownGroupingDefinitions.get(j);

            if(metadataColumn==null) {
                // Without a column, two iterates on the same level cannot be told apart, so this
                // throws before either is picked.
                checkNotAmbiguousIterates(distributeElement, groupingDefinitions);
            }
            
            List<IterateUnitGroupingDefinition> ordered= getDefinitionsOrderedPrimaryFirst(groupingDefinitions); 
            for(IterateUnitGroupingDefinition definition : ordered) {
                GroupValue groupValue= definition.getGroupValue();                
                if(metadataColumn==null) {
                    // in this case, we have verified that there is only one thing that could possibly give a proper
                    // value here.
                    if(groupValue instanceof PerInputGroupValue) {
                        // leave blank
                        return null;
                    }
                    // Only the first ordered definition is looked at, so several channels of one
                    // iterate yield the primary channel's group name. An empty level is skipped,
                    // and if every level is empty the method falls through to the exception below.
                    return definition.getGroupName();
                }
                // we're looking for metadata here.
                if(!((IterateUnitGroupingDefinitionImpl)definition).isPredeterminedGrouping()) {
                    // Predetermined groupings skip this check and may match any column whatever
                    // the iterate mode. The check runs before the match, so an iterate whose mode
                    // forbids columns throws even if a later level would have matched.
                    checkColumnSelectionAllowed(distributeElement, definition, metadataColumn);
                }
                String groupColumnName= groupValue.getColumnName();
                if(metadataColumn.equals(groupColumnName)) {
                    return groupValue.getValue();
                }
                // Unmatched names are kept in scan order only so the error message can list them.
                availableColumnNames.add(groupColumnName);
                
                AuxiliaryGroupings auxiliaryGroupings= definition.getAuxiliaryGroupings();
                Collection<String> auxiliaryColumns= auxiliaryGroupings.getColumns();
                // Auxiliary columns are tried only after the same definition's own column misses.
                if(auxiliaryColumns.contains(metadataColumn)) {
                    String groupName= auxiliaryGroupings.getAuxiliaryGroupName(metadataColumn);
                    return groupName;
                }
                availableColumnNames.addAll(auxiliaryColumns);
            }           
        }
        // Reached when no level matched the column, or when every level was empty; in the latter
        // case the message names the column as null.
        String msg= DistributeRuntimeParametersDeterminerErrors.DISTRIBUTE_BY_INVALID_COLUMN+
                "column "+metadataColumn+" for "+distributeElement.getName()+", but only had "+availableColumnNames;
        throw new DistributeRuntimeParametersDeterminerException(msg);
    }
    
    /**
     * Throws unless the iterate's mode lets a distribute pick a column. SIMPLE never allows one,
     * PER_INPUT_ELEMENT allows only the workflow input name column, and every other mode allows
     * any column. For example, a per-input iterate with column Sample breaks out of the switch and
     * reaches the throw.
     */
    private void checkColumnSelectionAllowed(
            WorkflowElement distributeElement,
            IterateUnitGroupingDefinition definition,
            String metadataColumn) throws DistributeRuntimeParametersDeterminerException {
        IterateParameters iterateParameters= getIterateParameters(definition);
        IterateUnitsMode iterateUnitsMode= iterateParameters.iterateUnitsMode.get();
        switch(iterateUnitsMode) {
            case SIMPLE:
                break;
            case PER_INPUT_ELEMENT:
                // in this case workflow input name is allowed as a column, but nothing else is.
                if("Workflow input name".equals(metadataColumn)) {
                    return;
                }
                break;
            default: 
                // metadata based iteration, any column may be selected.
                return;
        }
        
        WorkflowElement iterateControlElement= definition.getIterateControlElement();
        // if we reach here, the column selection is not allowed.
        String msg= DistributeRuntimeParametersDeterminerErrors.DISTRIBUTE_COLUMN_WHEN_NOT_METADATA_ITERATION_PREFIX+
                distributeElement.getName()+" takes column "+metadataColumn+", but "+iterateControlElement.getName()+
                " is simple";
        throw new DistributeRuntimeParametersDeterminerException(msg);
    }

    private void checkNotAmbiguousIterates(
            WorkflowElement distributeElement, 
            Collection<IterateUnitGroupingDefinition> groupingDefinitions) throws DistributeRuntimeParametersDeterminerException {
        // This is a set of control elements, so several channels of one iterate count once. Only
        // two or more different iterates on one level raise the error.
        Set<WorkflowElement> distinct= new LinkedHashSet<>(); 
        for(IterateUnitGroupingDefinition groupingDefinition : groupingDefinitions) {
            WorkflowElement controlElement= groupingDefinition.getIterateControlElement();
            distinct.add(controlElement);
        }
        if(distinct.size()>1) {
            Collection<String> iterateNamesOnThisLevel= new ArrayList<>(distinct.size());
            for(WorkflowElement controlElement: distinct) {
                iterateNamesOnThisLevel.add(controlElement.getName());                
            }
            String msg= DistributeRuntimeParametersDeterminerErrors.AMBIGUOUS_ITERATE_UNIT_DEFINITIONS_PREFIX+    
                    StringUtils.join(iterateNamesOnThisLevel, ", ")+". Specify which column "+distributeElement.getName()+" should match.";
            throw new DistributeRuntimeParametersDeterminerException(msg);                                                                        
        }
    }
    
    /**
     * Groups definitions by their iterate control element, keeping elements in first-seen order.
     * Within each group, the definition on the primary channel comes before the rest, which keep
     * their original order. Example: one iterate with channels 0, 1, 2 and metadataPrimaryIndex 1
     * gives 1, 0, 2. A group with no definition on the primary index keeps its order unchanged.
     */
    private List<IterateUnitGroupingDefinition> getDefinitionsOrderedPrimaryFirst(
            Collection<IterateUnitGroupingDefinition> groupingDefinitions) {
        Map<WorkflowElement,Collection<IterateUnitGroupingDefinition>> byControlElement= new LinkedHashMap<>();
        
        for(IterateUnitGroupingDefinition groupingDefinition : groupingDefinitions) {
            WorkflowElement controlElement= groupingDefinition.getIterateControlElement();
            Collection<IterateUnitGroupingDefinition> soFar= byControlElement.get(controlElement);
            if(soFar==null) {
                soFar= new ArrayList<>();
                byControlElement.put(controlElement, soFar);
            }
            soFar.add(groupingDefinition);
        }
        List<IterateUnitGroupingDefinition> result= new ArrayList<>(groupingDefinitions.size());
        for(Map.Entry<WorkflowElement, Collection<IterateUnitGroupingDefinition>> entry: byControlElement.entrySet()) {
            WorkflowElement controlElement= entry.getKey();
            // Parameters are fetched once per control element, not once per definition.
            IterateParameters iterateParameters= getIterateParameters(controlElement);
            int primaryChannelIndex= iterateParameters.metadataPrimaryIndex.get();
            Collection<IterateUnitGroupingDefinition> forControlElement= entry.getValue();
            for(IterateUnitGroupingDefinition each: forControlElement) {
                int channelIndex= each.getChannelIndex();
                if(primaryChannelIndex==channelIndex) {
                    result.add(each);
                }
            }
            for(IterateUnitGroupingDefinition each: forControlElement) {
                int channelIndex= each.getChannelIndex();
                if(primaryChannelIndex!=channelIndex) {
                    result.add(each);
                }
            }
        }
        return result;
    }
    
    private IterateParameters getIterateParameters(
            IterateUnitGroupingDefinition groupingDefinition) {
        WorkflowElement controlElement = groupingDefinition.getIterateControlElement();
        IterateParameters iterateParameters= getIterateParameters(controlElement);
        return iterateParameters;
    }
    
    /**
     * Parameters are looked up afresh on every call; nothing is cached here.
     */
    private IterateParameters getIterateParameters(WorkflowElement controlElement) {
        AlgoParameters iterateAlgoParameters= algoParametersAccessor.getAlgoParameters(controlElement);
        IterateParameters iterateParameters= new IterateParameters(iterateAlgoParameters);
        return iterateParameters;
    }




    /**
     * Source of each iterate control element's parameters, used to look up iterate mode and
     * primary channel index.
     */
    private final AlgoParametersAccessor algoParametersAccessor;
}

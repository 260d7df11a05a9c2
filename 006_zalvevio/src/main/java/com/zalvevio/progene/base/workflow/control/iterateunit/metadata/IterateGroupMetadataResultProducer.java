/*
 * Builds the metadata entries for results produced inside nested iterates, from a stack of
 * grouping definitions ordered outermost first. A first pass picks each level's primary definition
 * and joins their group values into a Batch identifier entry. A second pass then adds, level by
 * level, the primary's column, the other definitions' columns, and the auxiliary columns whose
 * values agree across that level. Each column name is emitted once only, so Batch identifier and
 * outer levels win any clash. Problems found while picking primaries are reported as warnings, not
 * exceptions.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit.metadata;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowAsserts;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.metadata.DefaultMetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.progene.base.workflow.control.util.WarningReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This class inspects the stack of enclosing iterate groups, and generates 
 * metadata entries based on them.
 * 
 * 
 */
public class IterateGroupMetadataResultProducer {
    public IterateGroupMetadataResultProducer(AlgoParametersAccessor algoParametersAccessor, 
            WarningReceiver warningReceiver) {
        this.algoParametersAccessor= algoParametersAccessor;
        this.warningReceiver= warningReceiver;
    }
    
    public Collection<? extends MetadataColumnAndValue> getMetadataEntries(
            List<Collection<IterateUnitGroupingDefinition>> topDownGroupingDefinitions) {
        // No enclosing iterates means no metadata at all, not even a Batch identifier.
        if(topDownGroupingDefinitions.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> addedColumns= new HashSet<>();
        Collection<MetadataColumnAndValue> result= new ArrayList<>();
        List<String> groupNames= new ArrayList<>(); // keep track of this to produce metadata column `Batch identifier`
        // Holds one slot per level, null where no primary was found, so the second pass can look
        // each one up by the same index.
        List<IterateUnitGroupingDefinition> primaryGroupingDefinitions= 
                new ArrayList<>(topDownGroupingDefinitions.size());
        // first find primary value(s) to use in the group identifier
        for(int j=0; j< topDownGroupingDefinitions.size(); j++) {
            Collection<IterateUnitGroupingDefinition> groupingDefinitions= topDownGroupingDefinitions.get(j);
            IterateUnitGroupingDefinition primaryGroupingDefinition;
            // A lone definition is taken as primary without checking its channel index. An empty
            // level goes to the else branch, finds nothing and is warned about.
            if(groupingDefinitions.size()==1) {
                primaryGroupingDefinition= groupingDefinitions.iterator().next();
            } else {
                primaryGroupingDefinition= null;
                for(IterateUnitGroupingDefinition groupingDefinition : groupingDefinitions) {
                    WorkflowElement iterateControlElement= groupingDefinition.getIterateControlElement();
                    if(iterateControlElement!=null) {
                        AlgoParameters iterateAlgoParameters= algoParametersAccessor.getAlgoParameters(iterateControlElement);
                        IterateParameters iterateParameters= new IterateParameters(iterateAlgoParameters);
                        int channelIndex= groupingDefinition.getChannelIndex();
                        int primaryChannelIndex= iterateParameters.metadataPrimaryIndex.get();
                        // If several definitions match the primary index, the last one seen wins.
                        if(channelIndex==primaryChannelIndex) {
                            primaryGroupingDefinition= groupingDefinition;
                        }
                    } else {
                        // expected to be non-null here, so validate
                        warn("Unexpectedly did not have control element for "+groupingDefinition);
                    }
                }
                if(primaryGroupingDefinition==null) {
                    warn("Did not find a primary grouping definition among "+groupingDefinitions);
                }
            }
            if(primaryGroupingDefinition!=null) {
                GroupValue groupValue= primaryGroupingDefinition.getGroupValue();
                groupNames.add(groupValue.getValue());
            }
            primaryGroupingDefinitions.add(primaryGroupingDefinition);
        }

        if(groupNames.size()>0) {
            // Example: levels whose primaries carry values Plate1 and A3 give Plate1-A3. A level
            // without a primary contributes nothing to the join.
            String identifier= String.join("-", groupNames);
            // This entry is added first, so a grouping column also named Batch identifier is
            // ignored later.
            addMetadataEntryIfNotAdded("Batch identifier", identifier, result, addedColumns);
        }
        
        for(int j=0; j< topDownGroupingDefinitions.size(); j++) {
            Collection<IterateUnitGroupingDefinition> groupingDefinitions= topDownGroupingDefinitions.get(j);
            IterateUnitGroupingDefinition primaryGroupingDefinition= primaryGroupingDefinitions.get(j);
            if(primaryGroupingDefinition!=null) {
                // The primary goes first so its value wins when several definitions on the level
                // share a column name.
                addMetadataEntries(primaryGroupingDefinition, result, addedColumns);
            }
            for(IterateUnitGroupingDefinition groupingDefinition: groupingDefinitions) {
                // Identity comparison is enough because the primary was taken from this same
                // collection.
                if(groupingDefinition==primaryGroupingDefinition) {
                    continue;
                }
                addMetadataEntries(groupingDefinition, result, addedColumns);
            }
            addAuxiliaryValues(groupingDefinitions, primaryGroupingDefinition, result, addedColumns);
        }
        
        
        return result;
    }
    
    private void addMetadataEntries(
            IterateUnitGroupingDefinition groupingDefinition,
            Collection<MetadataColumnAndValue> result,
            Set<String> addedColumns) {
        GroupValue groupValue= groupingDefinition.getGroupValue();
        addMetadataEntryIfNotAdded(groupValue.getColumnName(), groupValue.getValue(), result, addedColumns);
    }
    
    /**
     * Collects auxiliary column values for one level. The primary's values are seeded first, other
     * definitions fill columns not yet seen, and any column where a later value differs is dropped
     * entirely, the primary's value included. Example: primary Tissue=Liver plus another
     * definition with Tissue=Liver and Donor=D1 keeps both columns; if the other had Tissue=Lung,
     * Tissue would be left out.
     */
    private void addAuxiliaryValues(
            Collection<IterateUnitGroupingDefinition> groupingDefinitions,
            IterateUnitGroupingDefinition primaryGroupingDefinition, 
            Collection<MetadataColumnAndValue> result,
            Set<String> addedColumns ) {
        ControlWorkflowAsserts.assertSkipAuxiliaryOnTandemIfDisagree();
        // The linked map keeps columns in first-seen order, which becomes the order of the emitted
        // entries.
        Map<String,String> auxColumnToValue= new LinkedHashMap<>();
        if(primaryGroupingDefinition != null) {
            AuxiliaryGroupings primaryAuxiliaryGroupings = primaryGroupingDefinition.getAuxiliaryGroupings();
            Collection<String> columns = primaryAuxiliaryGroupings.getColumns();
            for(String auxColumn : columns) {
                String auxValue = primaryAuxiliaryGroupings.getAuxiliaryGroupName(auxColumn);
                auxColumnToValue.put(auxColumn, auxValue);
            }
        }
        Set<String> ambiguous= new HashSet<>();
        for(IterateUnitGroupingDefinition groupingDefinition: groupingDefinitions) {
            if(groupingDefinition==primaryGroupingDefinition) {
                continue;
            }
            AuxiliaryGroupings auxiliaryGroupings= groupingDefinition.getAuxiliaryGroupings();
            Collection<String> columns = auxiliaryGroupings.getColumns();
            for(String auxColumn : columns) {
                String auxValue = auxiliaryGroupings.getAuxiliaryGroupName(auxColumn);
                String existingAuxValue = auxColumnToValue.get(auxColumn);
                // A null existing value counts as unseen, so the later value simply replaces it.
                if(existingAuxValue != null) {
                    if(!existingAuxValue.equals(auxValue)) {
                        ambiguous.add(auxColumn);
                    }
                } else {
                    auxColumnToValue.put(auxColumn, auxValue);
                }
            }
        }
        // auxiliary columns whose values disagree between the groupings are dropped
        if(ambiguous.size()>0) {
            for(String ambiguousAuxColumn: ambiguous) {
                auxColumnToValue.remove(ambiguousAuxColumn);
            }
        }
        for(Map.Entry<String,String> auxColumnAndValue : auxColumnToValue.entrySet()) {
            String auxColumn = auxColumnAndValue.getKey();
            String auxValue = auxColumnAndValue.getValue();
            // Columns already emitted by a grouping column or an earlier level keep their earlier
            // value.
            addMetadataEntryIfNotAdded(auxColumn, auxValue, result, addedColumns);
        }
    }

    
    /**
     * The first value for a column wins, and later values for the same name are silently dropped.
     * The same result and addedColumns pair must be passed throughout one getMetadataEntries call.
     */
    private void addMetadataEntryIfNotAdded(
            String columnName, 
            String value,
            Collection<MetadataColumnAndValue> result,
            Set<String> addedColumns) {
        if(!addedColumns.contains(columnName)) {
            result.add(new DefaultMetadataColumnAndValue(columnName, value));
            addedColumns.add(columnName);
        }
    }

    /**
     * Warnings are routed through the receiver with this class's logger, so the metadata build
     * carries on.
     */
    private void warn(String message) {
        warningReceiver.warn(LOGGER, message);
    }


    
    /**
     * Reads each iterate control element's parameters to find its primary channel index.
     */
    private final AlgoParametersAccessor algoParametersAccessor;
    private final WarningReceiver warningReceiver;
    private static final Logger LOGGER= ClcLogger.getLogger(ClcLogger.Core, IterateGroupMetadataResultProducer.class);
    
    
    
    
}

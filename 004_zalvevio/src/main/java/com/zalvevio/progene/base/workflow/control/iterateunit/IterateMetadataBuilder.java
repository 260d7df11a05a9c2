/*
 * Turns the grouping definitions of an iterate unit into an ordered list of metadata column and
 * value pairs. A first pass picks at most one primary definition per group: the sole definition,
 * or the one on its iterate's metadata primary channel. The primaries' group values are joined
 * into a Batch identifier column. Each group then adds its primary's column, the other
 * definitions' columns, and the auxiliary columns on which all of its definitions agree. Column
 * names are unique in the result and the first value added for a name wins, so the batch column
 * and earlier groups take precedence.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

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
import com.zalvevio.progene.base.workflow.control.LogHandler;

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
 * Builds the metadata columns for iterate selection.
 */
public class IterateMetadataBuilder {
    
    private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, IterateMetadataBuilder.class);

    private final AlgoParametersAccessor accessor;
    /**
     * Used only to send log messages about a missing control element or primary.
     */
    private final LogHandler context;
    
    public IterateMetadataBuilder(AlgoParametersAccessor accessor, LogHandler context) {
        this.accessor = accessor;
        this.context = context;
    }

    /**
     * Returns an empty set when there are no groups; otherwise a list in the order columns were
     * added.
     */
    public Collection<MetadataColumnAndValue> buildMetadataColumns(List<Collection<IterateUnitGroupingDefinition>> groups) {
        if (groups.isEmpty()) return Collections.emptySet();
        Set<String> columns = new HashSet<String>();
        List<MetadataColumnAndValue> metadataColumns = new ArrayList<MetadataColumnAndValue>();
        List<String> batchGroups = new ArrayList<String>();
        List<IterateUnitGroupingDefinition> primaries = new ArrayList<IterateUnitGroupingDefinition>(groups.size());
        for (int g = 0; g < groups.size(); g++) {
            Collection<IterateUnitGroupingDefinition> group = groups.get(g);
            IterateUnitGroupingDefinition primary = null;
            // A sole definition becomes primary without its parameters being read.
            if (group.size() == 1) {
                primary = group.iterator().next();
            } else {
                // The loop does not stop at a match, so if several definitions sit on the primary
                // channel, the last one is kept.
                for (IterateUnitGroupingDefinition def : group) {
                    WorkflowElement element = def.getIterateControlElement();
                    if (element != null) {
                        AlgoParameters algoParams = accessor.getAlgoParameters(element);
                        IterateParameters params = new IterateParameters(algoParams);
                        int primaryIndex = params.metadataPrimaryIndex.get();
                        if (def.getChannelIndex() == primaryIndex) {
                            primary = def;
                        }
                    } else {
                        logMessage("Unexpectedly did not have control element for " + def);
                    }
                }
                if (primary == null) {
                    logMessage("Did not find a primary grouping definition among " + group);                    
                }
            }
            if (primary != null) {
                batchGroups.add(primary.getGroupValue().getValue());
            }
            // Null is added too, so primaries stays index-aligned with groups for the second pass.
            primaries.add(primary);
        }
        if (batchGroups.size() > 0) {
            String name = "Batch identifier";
            // Example: primaries with values "A" and "B" give "A-B"; a group without a primary
            // adds no part, so there can be fewer parts than groups.
            String batchGroup = String.join("-", batchGroups);
            addColumnIfAbsent(name, batchGroup, metadataColumns, columns);
        }
        for (int g = 0; g < groups.size(); g++) {
            Collection<IterateUnitGroupingDefinition> group = groups.get(g);
            IterateUnitGroupingDefinition primary = primaries.get(g);
            if (primary != null) {
                addGroupValueColumn(primary, metadataColumns, columns);
            }
            for (IterateUnitGroupingDefinition def : group) {
                // The primary was added first, so its value wins over another definition that uses
                // the same column name.
                if (def == primary) continue;
                addGroupValueColumn(def, metadataColumns, columns);
            }
            addAuxiliaryColumns(group, primary, metadataColumns, columns);
        }
        return metadataColumns;
    }
    
    private void addGroupValueColumn(IterateUnitGroupingDefinition def, Collection<MetadataColumnAndValue> allColumns, 
        Set<String> columns) {
        GroupValue groupValue = def.getGroupValue();
        addColumnIfAbsent(groupValue.getColumnName(), groupValue.getValue(), allColumns, columns);
    }

    /**
     * Adds the auxiliary columns of the group, leaving out any column whose values disagree
     * between the definitions.
     */
    private void addAuxiliaryColumns(Collection<IterateUnitGroupingDefinition> group, IterateUnitGroupingDefinition primary, 
        Collection<MetadataColumnAndValue> allColumns, Set<String> columns) {
        ControlWorkflowAsserts.assertSkipAuxiliaryOnTandemIfDisagree();
        // The linked map keeps the primary's auxiliary columns first, then new columns in
        // encounter order.
        Map<String, String> metadataColumns = new LinkedHashMap<String, String>();
        if (primary != null) {
            AuxiliaryGroupings primaryAux = primary.getAuxiliaryGroupings();
            for (String column : primaryAux.getColumns()) {
                String value = primaryAux.getAuxiliaryGroupName(column);
                metadataColumns.put(column, value);
            }
        }
        Set<String> toSkip = new HashSet<String>();
        for (IterateUnitGroupingDefinition def : group) {
            if (def == primary) continue;
            AuxiliaryGroupings auxiliary = def.getAuxiliaryGroupings();
            Collection<String> auxColumns = auxiliary.getColumns();
            for (String column : auxColumns) {
                String groupName = auxiliary.getAuxiliaryGroupName(column);
                String previousGroupName = metadataColumns.get(column);
                // A differing value only marks the column; the first value stays in the map until
                // the removal below.
                if (previousGroupName != null) {
                    if (!previousGroupName.equals(groupName)) {
                        toSkip.add(column);
                    }
                } else {
                    metadataColumns.put(column, groupName);
                }
            }
        }
        // Removal runs after all definitions have been seen, so one disagreement drops the column,
        // even a disagreement with the primary. Example: primary Lane=1 and another Lane=2 leave
        // Lane out.
        if (toSkip.size() > 0) {
            for (String column : toSkip) {
                metadataColumns.remove(column);
            }
        }
        for (Map.Entry<String, String> entry : metadataColumns.entrySet()) {
            String column = entry.getKey();
            String value = entry.getValue();
            addColumnIfAbsent(column, value, allColumns, columns);
        }
    }

    /**
     * The columns set mirrors the names already in allColumns; a repeated name is ignored and the
     * first value is kept.
     */
    private void addColumnIfAbsent(String column, String value, Collection<MetadataColumnAndValue> allColumns, Set<String> columns) {
        if (!columns.contains(column)) {
            MetadataColumnAndValue mcv = new DefaultMetadataColumnAndValue(column, value);
            allColumns.add(mcv);
            columns.add(column);
        } 
    }

    private void logMessage(String message) {
        context.log(logger, message);
    }

}

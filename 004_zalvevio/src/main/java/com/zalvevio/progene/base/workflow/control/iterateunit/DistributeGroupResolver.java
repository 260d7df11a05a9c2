/*
 * Chooses the group name a distribute element will use and writes it into that element's
 * parameters. assignGroupName is the entry point: unless distribute is a simple collect,
 * findGroupName walks the grouping definitions from the last group back to the first. With no
 * metadata column configured it takes the first definition's name; otherwise it looks for the
 * column among each definition's main and auxiliary columns. Iterate parameters are read through
 * the accessor to order definitions by primary channel and to check that a column is taken only
 * from a metadata-based iterate. Each mismatch ends in an IterateUnitException with a message
 * readable by users.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.AlgoParametersAccessor;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.IterateUnitGroupingDefinition;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateParameters;
import com.zalvevio.api.clc.base.workflow.control.parameter.IterateUnitsMode;
import com.zalvevio.progene.base.workflow.control.LogHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds group names in cases where distribute has been configured to select an iterate and a
 * metadata column.
 */
public class DistributeGroupResolver {

  private final AlgoParametersAccessor accessor;

  public DistributeGroupResolver(AlgoParametersAccessor accessor, LogHandler logHandler) {
    this.accessor = accessor;
  }

  /**
   * @param groups
   *          this argument must be a list so current group index can be determined
   * @return true if created/assigned a new group name
   */
  public boolean assignGroupName(WorkflowElement element, AlgoParameters p,
      List<Collection<IterateUnitGroupingDefinition>> groups) throws IterateUnitException {
    // A simple collect needs no group name, so the method returns false before any group is
    // searched and leaves the parameters untouched.
    DistributeParameters params = new DistributeParameters(p);
    try {
      if (params.isDistributeAsSimpleCollect()) {
        return false;
      }
    } catch (IterateUnitException e) {
      throw asDistributeException(e);
    }
    String groupName = findGroupName(element, params, groups);
    // The name is stored as found; it is null when the matching definition groups by input name.
    params.groupName.put(groupName);
    return true;
  }

  /**
   * With no column, the first ordered definition of the last non-empty group decides the result.
   * With a column, a definition whose main column equals it returns its group value; otherwise one
   * whose auxiliary columns contain it returns that auxiliary name. Example: for column "Sample",
   * a definition on column "Lane" with auxiliary "Sample" set to "S1" returns "S1".
   */
  private String findGroupName(WorkflowElement element, DistributeParameters params,
      List<Collection<IterateUnitGroupingDefinition>> groups) throws IterateUnitException {
    String column = params.iterateMetadataColumn.get();
    Set<String> columns = new LinkedHashSet<String>();
    for (int g = groups.size() - 1; g >= 0; g--) {
      Collection<IterateUnitGroupingDefinition> group = groups.get(g);
      try {
        // With no column there is no way to tell which iterate to follow, so a visited group
        // holding definitions from two or more iterates is rejected.
        if (null == column) {
          checkSingleIterate(element, group);
        }
      } catch (IterateUnitException e) {
        throw asDistributeException(e);
      }
      // Groups are searched from the last to the first, so a column present in several groups
      // is taken from the last one. Within a group, the primary definitions come first.
      List<IterateUnitGroupingDefinition> definitions = orderDefinitions(group);
      for (IterateUnitGroupingDefinition def : definitions) {
        GroupValue groupValue = def.getGroupValue();
        try {
          if (null == column) {
            if (groupValue instanceof InputNameGroupValue) {
              // Input name groups give no group name.
              return null;
            }
            return def.getGroupName();
          }
          // Definitions that carry a predefined definition skip the mode check, so the column may
          // be matched against them whatever their iterate mode.
          if (!((IterateUnitGroupingDefinitionImpl) def).hasPredefinedDefinition()) {
            checkColumnMode(element, def, column);
          }
        } catch (IterateUnitException e) {
          throw asDistributeException(e);
        }
        String columnName = groupValue.getColumnName();
        try {
          if (column.equals(columnName)) {
            return groupValue.getValue();
          }
        } catch (IterateUnitException e) {
          throw asDistributeException(e);
        }
        // Columns seen without a match are kept in first-seen order only so the error message can
        // list them.
        columns.add(columnName);
        AuxiliaryGroupings auxiliary = def.getAuxiliaryGroupings();
        Collection<String> auxColumns = auxiliary.getColumns();
        if (auxColumns.contains(column)) {
          return auxiliary.getAuxiliaryGroupName(column);
        }
        columns.addAll(auxColumns);
      }
    }
    // Reached when no group matched, including when the list of groups is empty.
    String message = IterateErrorMessages.NOT_UNIQUE_COLUMN_MESSAGE + "column " + column + " for " + element.getName() + ", but only had " + columns;
    throw new IterateUnitException(message);
  }

  /**
   * Only SIMPLE and PER_INPUT_ELEMENT iterates can fail here; every other mode returns without a
   * check.
   */
  private void checkColumnMode(WorkflowElement element, IterateUnitGroupingDefinition def, 
      String column) throws IterateUnitException {
    IterateParameters ip = getIterateParameters(def);
    IterateUnitsMode mode = ip.iterateUnitsMode.get();
    try {
      switch (mode) {
      case PER_INPUT_ELEMENT:
        // PER_INPUT_ELEMENT accepts only the "Workflow input name" column; any other column falls
        // through to the SIMPLE case and ends in the error below.
        if ("Workflow input name".equals(column)) return;
      case SIMPLE:
        break;
      default: return;
      }
    } catch (IterateUnitException e) {
      throw asDistributeException(e); // not sure this can happen
    }
    WorkflowElement iterate = def.getIterateControlElement();
    String message = IterateErrorMessages.NOT_METADATA_BASED_MESSAGE + element.getName() + " takes column " + 
      column + ", but " + iterate.getName() + " is simple";
    throw new IterateUnitException(message);
  }

  /**
   * Control elements are collected as a set in encounter order, so the error names each iterate
   * once; an empty or single-iterate group passes.
   */
  private void checkSingleIterate(WorkflowElement element, Collection<IterateUnitGroupingDefinition> group) 
  throws IterateUnitException {
    Set<WorkflowElement> iterates = new LinkedHashSet<WorkflowElement>();
    for (IterateUnitGroupingDefinition def : group) {
      iterates.add(def.getIterateControlElement());
    }
    if (iterates.size() > 1) {
      Collection<String> iterateNames = new ArrayList<String>(iterates.size());
      for (WorkflowElement iterate : iterates) {
        iterateNames.add(iterate.getName());
      }
      String message = IterateErrorMessages.MULTIPLE_ITERATES_MESSAGE + StringUtils.join(iterateNames, ", ") +
          ". Specify which column " + element.getName() + " should match.";
      throw new IterateUnitException(message);
    }
  }

  /**
   * Buckets definitions by control element in first-met order, then emits each bucket with the
   * definitions on that iterate's metadata primary channel first and the rest after, each part in
   * its original order. Example: one iterate with channels 2, 0, 1 and primary index 0 gives 0, 2,
   * 1.
   */
  private List<IterateUnitGroupingDefinition> orderDefinitions(Collection<IterateUnitGroupingDefinition> group) {
    Map<WorkflowElement, Collection<IterateUnitGroupingDefinition>> byIterate = 
      new LinkedHashMap<WorkflowElement, Collection<IterateUnitGroupingDefinition>>();
    for (IterateUnitGroupingDefinition def : group) {
      WorkflowElement element = def.getIterateControlElement();
      Collection<IterateUnitGroupingDefinition> subGroup = byIterate.get(element);
      if (null == subGroup) {
        subGroup = new ArrayList<IterateUnitGroupingDefinition>();
        byIterate.put(element, subGroup);
      }
      subGroup.add(def);
    }
    List<IterateUnitGroupingDefinition> defs = new ArrayList<IterateUnitGroupingDefinition>(group.size());
    for (Map.Entry<WorkflowElement, Collection<IterateUnitGroupingDefinition>> e : byIterate.entrySet()) {
      IterateParameters params = getIterateParameters(e.getKey());
      int primaryIndex = params.metadataPrimaryIndex.get();
      Collection<IterateUnitGroupingDefinition> subGroup = e.getValue();
      for (IterateUnitGroupingDefinition def : subGroup) {
        if (primaryIndex == def.getChannelIndex()) {
          defs.add(def);
        }
      }
      for (IterateUnitGroupingDefinition def : subGroup) {
        if (primaryIndex != def.getChannelIndex()) {
          defs.add(def);
        }
      }
    }
    return defs;
  }
  
  private IterateParameters getIterateParameters(IterateUnitGroupingDefinition def) {
    return getIterateParameters(def.getIterateControlElement());
  }

  private IterateParameters getIterateParameters(WorkflowElement element) {
    AlgoParameters p = accessor.getAlgoParameters(element);
    return new IterateParameters(p);
  }
  
  // Returns the given exception unchanged.
  private static IterateUnitException asDistributeException(IterateUnitException e) {
    return e;
  }

}

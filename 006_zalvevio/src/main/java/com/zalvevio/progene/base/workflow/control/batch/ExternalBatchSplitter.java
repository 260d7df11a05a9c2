/*
 * Splits workflow inputs into named batches in one of two ways. Simple mode turns each existing
 * object batch of a single input into one output batch. Metadata mode groups the primary input's
 * objects by one metadata column value, then joins other inputs onto those groups by matching
 * column values. A private builder per distinct primary value gathers objects, column values and
 * ambiguous column names in a fixed order of passes. Data problems collect in one shared message
 * list and are thrown together as a user exception before any batch is emitted; auxiliary-column
 * lookups only log warnings.
 */
package com.zalvevio.progene.base.workflow.control.batch;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObjectBatch;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueException;
import com.zalvevio.progene.base.workflow.metadata.MetadataValueSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ExternalBatchSplitter {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ExternalBatchSplitter.class);

  /**
   * Dispatches on the input's mode; the default branch covers any enum constant without its own
   * splitting code here.
   */
  public ExternalBatches split(ExternalBatchSplitterInput input) throws ExternalBatchSplitterException {
    final ExternalBatchSplitterInput.ExternalBatchMode batchMode = input.getBatchMode();
    switch (batchMode) {
      case SIMPLE:
        return splitSimple(input);
      case METADATA:
        return splitByMetadata(input);
      default:
        throw new ExternalBatchSplitterException("Unexpected batch mode " + batchMode);
    }
  }

  /**
   * Each object batch of the single batching input becomes one output batch with the same name and
   * objects, in list order.
   */
  private ExternalBatches splitSimple(ExternalBatchSplitterInput input) throws ExternalBatchSplitterException {
    final Collection<WorkflowElement> batchOnInputs = input.getBatchOnInputs();
    if (batchOnInputs.size() != 1) {
      final String msg = "Expected exactly one batching input when doing simple batching, got " + batchOnInputs.size();
      throw new ExternalBatchSplitterException(msg);
    }
    // Safe to take the first element because the size check above requires exactly one.
    final WorkflowElement inputElement = batchOnInputs.iterator().next();
    final List<? extends WorkflowInputObjectBatch> objectBatches = input.getBatches(inputElement);
    ExternalBatchesImpl.Builder builder = ExternalBatchesImpl.begin();
    for (int i = 0; i < objectBatches.size(); i++) {
      final WorkflowInputObjectBatch objectBatch = objectBatches.get(i);
      ExternalBatchesImpl.Builder.BatchBuilder batchBuilder = builder.beginBatch();
      final String name = objectBatch.getName();
      batchBuilder.name(name);
      final List<? extends WorkflowInputObject> inputs = objectBatch.getObjects();
      batchBuilder.forInputElement(inputElement).inputs(inputs).endForInputElement();
      // Both synthetic columns carry the source batch name, because simple mode has no metadata
      // value to group by.
      if (!input.isSkipSyntheticMetadataColumns()) {
        batchBuilder.columnValue("Batch identifier", name);
        batchBuilder.columnValue("Workflow input name", name);
      }

      batchBuilder.finishBatch();
    }
    ExternalBatches result = builder.finish();
    return result;
  }

  /**
   * The pass order matters: join values must be on the builders before joined inputs are matched,
   * and auxiliary columns must be read before empty join entries are recorded.
   */
  private ExternalBatches splitByMetadata(ExternalBatchSplitterInput input) throws ExternalBatchSplitterException {
    final Collection<WorkflowElement> batchOnInputElements = input.getBatchOnInputs();
    final WorkflowElement primaryInputElement = getPrimaryInputElement(input, batchOnInputElements);
    final String primaryColumn = input.getColumnName(primaryInputElement);
    final MetadataValueSource primaryMetadataValueSource = input.getMetadataValueSource(primaryInputElement);

    ListTarget<String> errorMessages = new ListTarget<String>();
    Collection<BatchForMetadataColumnValueBuilder> builders =
        createBuilderPerPrimaryInputValue(input, primaryInputElement, primaryColumn, primaryMetadataValueSource,
            errorMessages);

    final List<WorkflowElement> joinInputElements = getJoinInputElements(batchOnInputElements, primaryInputElement);
    // Stores each join column's value, read from the primary objects, on every builder;
    // addJoinedInputs matches against these stored values through hasValue.
    loadJoinColumnsOnPrimary(input, builders, joinInputElements, primaryMetadataValueSource, errorMessages);
    addJoinedInputs(input, builders, joinInputElements, errorMessages);
    // Runs after joining so that join objects are already in each builder and their columns are
    // examined too.
    loadAuxiliaryColumns(input, builders, batchOnInputElements);

    // Placed after the auxiliary pass: an empty list seen there would give zero distinct values
    // and mark every available column ambiguous. Giving each batch an entry for each join input
    // lets getInputObjects return an empty list instead of throwing.
    for (WorkflowElement joinInputElement : joinInputElements) {
      for (BatchForMetadataColumnValueBuilder builder : builders) {
        builder.recordIfEmpty(joinInputElement);
      }
    }

    // Holds the problems found while reading primary values, join values and join values on
    // primary objects; all are reported in one exception rather than stopping at the first.
    List<String> messages = errorMessages.getList();
    if (messages.size() > 0) {
      throw new ExternalBatchSplitterUserException(messages);
    }

    // Batches come out in the order in which each primary value was first seen, because the
    // builders come from a LinkedHashMap.
    ExternalBatchesImpl.Builder builder = ExternalBatchesImpl.begin();
    for (BatchForMetadataColumnValueBuilder each : builders) {
      each.appendBatch(builder);
    }
    ExternalBatches result = builder.finish();
    return result;
  }

  /**
   * Requires exactly one batching input flagged as primary; zero or several both throw with the
   * count found.
   */
  private static WorkflowElement getPrimaryInputElement(ExternalBatchSplitterInput input,
                                                        Collection<WorkflowElement> batchOnInputElements)
      throws ExternalBatchSplitterException {
    final Collection<WorkflowElement> candidates = new ArrayList<WorkflowElement>();
    for (WorkflowElement inputElement : batchOnInputElements) {
      if (input.isPrimaryInput(inputElement)) {
        candidates.add(inputElement);
      }
    }
    if (candidates.size() != 1) {
      throw new ExternalBatchSplitterException("Expected exactly one primary input, got " + candidates.size());
    }
    return candidates.iterator().next();
  }

  /**
   * Groups primary objects by their primary column value, for example objects A=x, B=y, C=x give
   * builder x with A and C, then builder y with B. An object whose value is missing or fails to
   * load is skipped, and its message is recorded.
   */
  private Collection<BatchForMetadataColumnValueBuilder> createBuilderPerPrimaryInputValue(ExternalBatchSplitterInput input,
                                                                                           WorkflowElement primaryInputElement,
                                                                                           String primaryColumn,
                                                                                           MetadataValueSource primaryMetadataValueSource,
                                                                                           Target<String> errorMessages)
      throws ExternalBatchSplitterException {
    final Map<String, BatchForMetadataColumnValueBuilder> result = new LinkedHashMap<String, BatchForMetadataColumnValueBuilder>();
    final Collection<WorkflowInputObject> primaryInputObjects = getInputObjectsFromBatches(input, primaryInputElement);
    if (primaryInputObjects == null) {
      throw new ExternalBatchSplitterException("No objects selected for " + primaryInputElement.getName());
    }
    for (WorkflowInputObject primaryInputObject : primaryInputObjects) {
      final String primaryColumnValue =
          getMetadataValueOrFail(primaryMetadataValueSource, primaryInputObject, primaryColumn, errorMessages);
      if (primaryColumnValue == null) {
        continue;
      }
      BatchForMetadataColumnValueBuilder builder = result.get(primaryColumnValue);
      if (builder == null) {
        builder = new BatchForMetadataColumnValueBuilder(input, primaryInputElement, primaryColumn, primaryColumnValue);
        result.put(primaryColumnValue, builder);
      }
      builder.addPrimaryInput(primaryInputObject);
    }
    return result.values();
  }

  /**
   * Collects every batching input other than the primary, comparing with equals and keeping the
   * original order.
   */
  private static List<WorkflowElement> getJoinInputElements(Collection<WorkflowElement> batchOnInputElements,
                                                            WorkflowElement primaryInputElement) {
    final List<WorkflowElement> result = new ArrayList<WorkflowElement>(batchOnInputElements.size() - 1);
    for (WorkflowElement element : batchOnInputElements) {
      if (!primaryInputElement.equals(element)) {
        result.add(element);
      }
    }
    return result;
  }

  /**
   * Each join column is read from the primary input's own metadata source, so it has to exist on
   * the primary objects as well as on the join input.
   */
  private void loadJoinColumnsOnPrimary(ExternalBatchSplitterInput input,
                                        Collection<BatchForMetadataColumnValueBuilder> builders,
                                        List<WorkflowElement> joinInputElements,
                                        MetadataValueSource primaryMetadataValueSource, Target<String> errorMessages) {
    for (WorkflowElement joinInputElement : joinInputElements) {
      final String joinColumn = input.getColumnName(joinInputElement);
      for (BatchForMetadataColumnValueBuilder builder : builders) {
        builder.loadValuesOf(primaryMetadataValueSource, joinColumn, errorMessages);
      }
    }
  }

  /**
   * Each join object is added to every batch whose stored value for the join column equals the
   * object's value, so one object can land in several batches or in none. A batch with no stored
   * value for that column matches nothing.
   */
  private void addJoinedInputs(ExternalBatchSplitterInput input,
                               Collection<BatchForMetadataColumnValueBuilder> builders,
                               List<WorkflowElement> joinInputElements, Target<String> errorMessages) {
    for (WorkflowElement joinInputElement : joinInputElements) {
      final String joinColumn = input.getColumnName(joinInputElement);
      final Collection<WorkflowInputObject> joinObjects = getInputObjectsFromBatches(input, joinInputElement);
      final MetadataValueSource joinMetadataValueSource = input.getMetadataValueSource(joinInputElement);
      for (WorkflowInputObject joinObject : joinObjects) {
        String joinColumnValue =
            getMetadataValueOrFail(joinMetadataValueSource, joinObject, joinColumn, errorMessages);
        if (joinColumnValue == null) {
          continue;
        }
        for (BatchForMetadataColumnValueBuilder builder : builders) {
          if (builder.hasValue(joinColumn, joinColumnValue)) {
            builder.addInput(joinInputElement, joinObject);
          }
        }
      }
    }
  }

  /**
   * Covers all batching inputs, the primary one included, in the order the input supplies them;
   * the order decides which input's value a column gets first.
   */
  private void loadAuxiliaryColumns(ExternalBatchSplitterInput input,
                                    Collection<BatchForMetadataColumnValueBuilder> builders,
                                    Collection<WorkflowElement> inputElements) {
    for (WorkflowElement inputElement : inputElements) {
      final MetadataValueSource metadataSource = input.getMetadataValueSource(inputElement);
      for (BatchForMetadataColumnValueBuilder builder : builders) {
        builder.loadAuxiliaryColumnsFor(inputElement, metadataSource);
      }
    }
  }

  /**
   * Flattens all object batches of an element into one new list, keeping batch order and then
   * object order within each batch.
   */
  private static Collection<WorkflowInputObject> getInputObjectsFromBatches(ExternalBatchSplitterInput input,
                                                                            WorkflowElement inputElement) {
    final Collection<? extends WorkflowInputObjectBatch> batches = input.getBatches(inputElement);
    final Collection<WorkflowInputObject> result = new ArrayList<WorkflowInputObject>();
    for (WorkflowInputObjectBatch batch : batches) {
      final List<? extends WorkflowInputObject> objects = batch.getObjects();
      result.addAll(objects);
    }
    return result;
  }

  /**
   * Returns the value, or null after putting a message into the given target when the lookup
   * throws or yields null; callers skip the object on null.
   */
  private static String getMetadataValueOrFail(MetadataValueSource metadataValueSource,
                                               WorkflowInputObject inputObject,
                                               String columnName,
                                               Target<String> errorMessages) {
    final String metadataValue;
    try {
      metadataValue = metadataValueSource.getMetadataValue(inputObject, columnName);
    } catch (MetadataValueException e) {
      errorMessages.put(e.getMessage());
      return null;
    }
    if (metadataValue == null) {
      errorMessages.put("No metadata value for " + inputObject.getName());
      return null;
    }
    return metadataValue;
  }


  /**
   * Gathers one output batch for a single primary column value: its objects per input element,
   * metadata columns holding one known value, and column names whose auxiliary values conflicted.
   */
  private static class BatchForMetadataColumnValueBuilder {
    private final ExternalBatchSplitterInput input;
    private final WorkflowElement primaryInputElement;
    private final String primaryColumn;
    private final String primaryColumnValue;

    private final List<WorkflowInputObject> primaryObjects = new ArrayList<WorkflowInputObject>();
    /**
     * Join and auxiliary columns with a single agreed value, in insertion order; this is what
     * hasValue checks and what appendMetadata writes.
     */
    private final Map<String, String> columnNameToValue = new LinkedHashMap<String, String>();
    /**
     * Marks which stored columns came from the auxiliary pass and remembers the first value seen,
     * so later inputs are compared against it.
     */
    private final Map<String, String> columnNameToValueAddedViaAuxiliary = new HashMap<String, String>();
    private final Set<String> columnNamesWithAmbiguousAuxiliary = new HashSet<String>();

    /**
     * A HashMap, so the order of input elements in the emitted batch is not defined.
     */
    private final Map<WorkflowElement, List<WorkflowInputObject>> inputToObjects =
        new HashMap<WorkflowElement, List<WorkflowInputObject>>();

    public BatchForMetadataColumnValueBuilder(ExternalBatchSplitterInput input,
                                              WorkflowElement primaryInputElement, String primaryColumn,
                                              String primaryColumnValue) {
      this.input = input;
      this.primaryInputElement = primaryInputElement;
      this.primaryColumn = primaryColumn;
      this.primaryColumnValue = primaryColumnValue;
    }

    /**
     * Primary objects are also kept apart so that loadValuesOf reads join columns only from them.
     */
    public void addPrimaryInput(WorkflowInputObject object) {
      primaryObjects.add(object);
      addInput(primaryInputElement, object);
    }

    public void addInput(WorkflowElement inputElement, WorkflowInputObject object) {
      List<WorkflowInputObject> objects = inputToObjects.get(inputElement);
      if (objects == null) {
        objects = new ArrayList<WorkflowInputObject>();
        inputToObjects.put(inputElement, objects);
      }
      objects.add(object);
    }

    /**
     * Adds an empty list only when the element has no objects; elements that already have objects
     * keep them.
     */
    public void recordIfEmpty(WorkflowElement inputElement) {
      if (!inputToObjects.containsKey(inputElement)) {
        inputToObjects.put(inputElement, Collections.<WorkflowInputObject>emptyList());
      }
    }

    /**
     * Stores a join column's value when every primary object that yields one agrees. Zero values
     * leave the column unset, so no join object can match this batch. Several values record a
     * message like "Column 'Site' had multiple values at 'x': 'a', 'b' and 'c'" and also leave it
     * unset.
     */
    public void loadValuesOf(MetadataValueSource primaryMetadataValueSource, String columnName, Target<String> errorMessages) {
      // Several join inputs can share one column name; the value loaded for the first of them is
      // reused.
      if (columnNameToValue.containsKey(columnName)) {
        return;
      }
      Set<String> values = new HashSet<String>();
      for (WorkflowInputObject primaryObject : primaryObjects) {
        final String value = getMetadataValueOrFail(primaryMetadataValueSource, primaryObject, columnName, errorMessages);
        if (value != null) {
          values.add(value);
        }
      }

      if (values.size() > 1) {
        StringBuilder sb = new StringBuilder();
        sb.append("Column '").append(columnName).append("' had multiple values at '");
        sb.append(primaryColumnValue).append("': ");

        // A comma goes between values and " and " before the last, so two values read 'a' and 'b'.
        // The order follows HashSet iteration.
        int valueIndex = 0;
        for (String value : values) {
          if (valueIndex > 0) {
            if (valueIndex == values.size() - 1) {
              sb.append(" and ");
            } else {
              sb.append(", ");
            }
          }
          sb.append("'").append(value).append("'");
          valueIndex++;
        }
        final String msg = sb.toString();
        errorMessages.put(msg);
        return;
      }

      if (values.isEmpty()) {
        return;
      }

      final String value = values.iterator().next();
      columnNameToValue.put(columnName, value);
    }

    /**
     * For each column the element's source offers, collects the distinct values across this
     * batch's objects of that element. A single new value is stored and marked auxiliary. Zero
     * values, several values, or a value other than the one an earlier input gave, for example
     * 'd1' from the primary and then 'd2' from a join input, remove the column and mark it
     * ambiguous.
     */
    public void loadAuxiliaryColumnsFor(WorkflowElement inputElement, MetadataValueSource metadataValueSource) {
      final Collection<WorkflowInputObject> inputObjects = inputToObjects.get(inputElement);
      // No entry means this batch has no objects of that element, so it adds no columns.
      if (inputObjects == null) {
        return;
      }

      final Collection<String> availableColumns;
      try {
        // If the columns cannot be listed, only a warning is logged and this element is skipped
        // for this batch.
        availableColumns = metadataValueSource.getAvailableColumns();
      } catch (MetadataValueException e) {
        LOGGER.warn("Failed to get available columns from " + metadataValueSource, e);
        return;
      }

      for (String columnName : availableColumns) {
        // Only values that came from auxiliary columns and are not yet ambiguous may be re-examined
        if (columnNameToValue.containsKey(columnName)) {
          if (!columnNameToValueAddedViaAuxiliary.containsKey(columnName)) {
            continue;
          }
          if (columnNamesWithAmbiguousAuxiliary.contains(columnName)) {
            continue;
          }
        }
        Set<String> distinctValues = new HashSet<String>();
        for (WorkflowInputObject inputObject : inputObjects) {
          // Lookup problems here go to the log rather than the user error list, so incomplete
          // auxiliary metadata never stops the split.
          String value =
              getMetadataValueOrFail(metadataValueSource, inputObject, columnName, LoggingErrorTarget.INSTANCE);
          if (value != null) {
            distinctValues.add(value);
          }
        }

        final boolean removeDueToAmbiguity;
        // Zero values count as ambiguous as well, for example when every lookup failed or returned
        // null.
        if (distinctValues.size() != 1) {
          removeDueToAmbiguity = true;
        } else {
          final String columnValue = distinctValues.iterator().next();
          final String existingFromAuxiliary = columnNameToValueAddedViaAuxiliary.get(columnName);
          if (existingFromAuxiliary != null) {
            removeDueToAmbiguity = !existingFromAuxiliary.equals(columnValue);
          } else {
            columnNameToValue.put(columnName, columnValue);
            columnNameToValueAddedViaAuxiliary.put(columnName, columnValue);
            removeDueToAmbiguity = false;
          }
        }

        if (removeDueToAmbiguity) {
          columnNameToValue.remove(columnName);
          columnNamesWithAmbiguousAuxiliary.add(columnName);
        }
      }
    }

    /**
     * An unset column gives null, and equals(null) is false; the callers pass only non-null
     * values.
     */
    public boolean hasValue(String columnName, String testForValue) {
      final String columnValue = columnNameToValue.get(columnName);
      return testForValue.equals(columnValue);
    }

    /**
     * Names the batch after its primary value and writes its metadata before its inputs.
     */
    public void appendBatch(ExternalBatchesImpl.Builder builder) {
      ExternalBatchesImpl.Builder.BatchBuilder batchBuilder = builder.beginBatch();
      batchBuilder.name(primaryColumnValue);
      appendMetadata(batchBuilder);
      appendInputs(batchBuilder);
      batchBuilder.finishBatch();
    }

    /**
     * Metadata is written in this order: the optional synthetic identifier, the primary column,
     * the stored columns in insertion order, and then the ambiguous column names.
     */
    private void appendMetadata(ExternalBatchesImpl.Builder.BatchBuilder batchBuilder) {
      if (!input.isSkipSyntheticMetadataColumns()) {
        batchBuilder.columnValue("Batch identifier", primaryColumnValue);
      }
      batchBuilder.columnValue(primaryColumn, primaryColumnValue);
      for (Map.Entry<String, String> columnNameAndValue : columnNameToValue.entrySet()) {
        String columnName = columnNameAndValue.getKey();
        String columnValue = columnNameAndValue.getValue();
        batchBuilder.columnValue(columnName, columnValue);
      }
      for (String columnName : columnNamesWithAmbiguousAuxiliary) {
        batchBuilder.ambiguousColumnValue(columnName);
      }
    }

    private void appendInputs(ExternalBatchesImpl.Builder.BatchBuilder batchBuilder) {
      for (Map.Entry<WorkflowElement, List<WorkflowInputObject>> entry : inputToObjects.entrySet()) {
        WorkflowElement inputElement = entry.getKey();
        List<WorkflowInputObject> inputObjects = entry.getValue();
        batchBuilder
            .forInputElement(inputElement)
            .inputs(inputObjects)
            .endForInputElement();
      }
    }
  }

  /**
   * Lets the auxiliary pass reuse getMetadataValueOrFail while turning each message into a log
   * warning.
   */
  private static class LoggingErrorTarget implements Target<String> {
    public final static LoggingErrorTarget INSTANCE = new LoggingErrorTarget();
    @Override
    public void put(String message) {
      LOGGER.warn(message);
    }
  }
}

/*
 * Builds and holds a batch set. Each unit in the set carries per-channel input objects,
 * per-channel input sources and a column-to-value map, and a table groups units that share the
 * same values into one row. A Builder collects the settings and the unit builders. Its finish()
 * validates them, fills in missing input sources, builds the table and gives each unit its row,
 * then creates either an element-backed set or an externally batched set. Units are inner
 * instances that resolve the iterate and join columns through their enclosing set. A parent batch
 * set, when given, puts its iterate columns first and orders shared table columns first.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The caption comes from the subclass: the element's name or the external batching caption.
 * toString returns it.
 */
public abstract class IterateBatchSetImpl implements IterateBatchSet {

  /**
   * Holds one unit per finished unit builder, in the order finishUnit was called.
   */
  private final List<IterateBatchUnitImpl> batchUnits;
  private final BatchSetTable table;
  private final int channelCount;
  /**
   * Indexed by channel. The entry at iterateChannel is the iterate column, and every other entry
   * is the join column of its channel. The list is stored as given, without a copy.
   */
  private final List<String> iterateAndJoinColumns;
  private final int iterateChannel;
  private final IterateBatchSet parentBatchSet;

  /**
   * Each unit copies its builder's row reference when it is constructed. The builder's row must
   * therefore already be set, which finish() does by building the table before it calls this
   * constructor.
   */
  protected IterateBatchSetImpl(List<Builder.BatchUnitBuilder> batchUnitBuilders, BatchSetTable table, int channelCount,
                                List<String> iterateAndJoinColumns, int iterateChannel, IterateBatchSet parentBatchSet) {
    this.batchUnits = new ArrayList<>(batchUnitBuilders.size());
    for (Builder.BatchUnitBuilder batchUnitBuilder : batchUnitBuilders) {
      batchUnits.add(new IterateBatchUnitImpl(batchUnitBuilder));
    }
    this.table = table;
    this.channelCount = channelCount;
    this.iterateAndJoinColumns = iterateAndJoinColumns;
    this.iterateChannel = iterateChannel;
    this.parentBatchSet = parentBatchSet;
  }

  private static class IterateElementBatchSetImpl extends IterateBatchSetImpl implements IterateElementBatchSet {

    /**
     * Used both as the caption source and as the element reported to callers.
     */
    private final WorkflowElement iterateElement;

    private IterateElementBatchSetImpl(WorkflowElement iterateElement,
                                       List<Builder.BatchUnitBuilder> batchUnitBuilders, BatchSetTable table,
                                       int channelCount, List<String> iterateAndJoinColumns,
                                       int iterateChannel, IterateBatchSet parentBatchSet) {
      super(batchUnitBuilders, table, channelCount, iterateAndJoinColumns, iterateChannel,
          parentBatchSet);
      this.iterateElement = iterateElement;
    }

    @Override
    public String getIterateCaption() {
      return iterateElement.getName();
    }

    @Override
    public WorkflowElement getIterateElement() {
      return iterateElement;
    }

  }

  /**
   * Created when the builder was told to use external batching. The caption is the string passed
   * to externalBatching(), and it may be null.
   */
  private static class ExternalBatchingBatchSetImpl extends IterateBatchSetImpl implements ExternalBatchingBatchSet {

    private String caption;

    private ExternalBatchingBatchSetImpl(List<Builder.BatchUnitBuilder> batchUnitBuilders, BatchSetTable table, int channelCount, List<String> iterateAndJoinColumns, int iterateChannel, IterateBatchSet parentBatchSet, String caption) {
      super(batchUnitBuilders, table, channelCount, iterateAndJoinColumns, iterateChannel, parentBatchSet);
      this.caption = caption;
    }

    @Override
    public String getIterateCaption() {
      return caption;
    }

  }

  @Override
  public List<? extends IterateBatchUnit> getBatchUnits() {
    // Returns the internal list itself rather than a copy.
    return batchUnits;
  }

  @Override
  public BatchSetTable getTable() {
    return table;
  }

  @Override
  public int getChannelCount() {
    return channelCount;
  }

  @Override
  public String getIterateColumn() {
    // Fails with an index error if iterateChannel is not a valid index into the column list.
    return iterateAndJoinColumns.get(iterateChannel);
  }

  /**
   * Recurses up the parent chain. For example, with a grandparent iterating column A, a parent
   * iterating B and this set iterating C, the result is [A, B, C]. A set with no parent gives an
   * immutable single-element list.
   */
  @Override
  public List<String> getIterateColumns() {
    String iterateColumn = getIterateColumn();

    // With a parent batch set, the parent's iterate columns come first, followed by this one
    if (parentBatchSet != null) {
      List<String> parentIterateColumns = parentBatchSet.getIterateColumns();
      List<String> result = new ArrayList<>(parentIterateColumns.size() + 1);
      result.addAll(parentIterateColumns);
      result.add(iterateColumn);
      return result;
    } else {
      return Collections.singletonList(iterateColumn);
    }
  }

  @Override
  public int getIterateChannel() {
    return iterateChannel;
  }

  @Override
  public IterateBatchSet getParentBatchSet() {
    return parentBatchSet;
  }

  /**
   * Only non-iterate channels have a join column. Asking for the iterate channel throws
   * BatchSetException instead of returning the iterate column.
   */
  @Override
  public String getJoinColumn(int channel) {
    assertNotPrimaryChannel(channel);
    return iterateAndJoinColumns.get(channel);
  }

  @Override
  public String toString() {
    return getIterateCaption();
  }

  private void assertNotPrimaryChannel(int channel) {
    if (iterateChannel == channel) {
      throw new BatchSetException("Channel is the primary channel");
    }
  }

  /**
   * Non-static so that batch and join values can be looked up through the enclosing set's column
   * configuration.
   */
  private class IterateBatchUnitImpl implements IterateBatchUnit {

    private final List<List<WorkflowInputObject>> perChannelInputObjects;
    private final Map<String, String> columnToValue;
    private final List<InputSource> perChannelInputSources;
    private final BatchSetRow row;
    private final IterateBatchUnit parentBatchUnit;

    private IterateBatchUnitImpl(Builder.BatchUnitBuilder builder) {
      // The builder's lists and map are shared, not copied. The input sources seen here therefore
      // include any that fillOutMissingInputSources added.
      this.perChannelInputObjects = builder.perChannelInputObjects;
      this.columnToValue = builder.columnToValue;
      this.perChannelInputSources = builder.perChannelInputSources;
      this.row = builder.row;
      this.parentBatchUnit = builder.parentBatchUnit;
    }

    @Override
    public List<WorkflowInputObject> getInputObjects(int channelIndex) {
      // Channels beyond those that received input objects give an empty list instead of failing.
      // For example, if objects were added only on channel 0, then channel 1 returns empty.
      if (channelIndex < perChannelInputObjects.size()) {
        return perChannelInputObjects.get(channelIndex);
      } else {
        return Collections.emptyList();
      }
    }

    @Override
    public InputSource getInputSource(int channel) {
      // After finish(), every channel below the channel count has a non-null source. An index at
      // or past the list size throws.
      return perChannelInputSources.get(channel);
    }

    @Override
    public IterateBatchSetImpl getBatchSet() {
      return IterateBatchSetImpl.this;
    }

    @Override
    public String getBatchValue() {
      // Reads from the unit's full column map, not the table row. A column excluded from the table
      // as ambiguous still yields its value here.
      String iterateColumn = IterateBatchSetImpl.this.getIterateColumn();
      return columnToValue.get(iterateColumn);
    }

    @Override
    public String getJoinValue(int channel) {
      // Throws BatchSetException for the iterate channel, through getJoinColumn.
      String joinColumn = IterateBatchSetImpl.this.getJoinColumn(channel);
      return columnToValue.get(joinColumn);
    }

    @Override
    public IterateBatchUnit getParentBatchUnit() {
      return parentBatchUnit;
    }

    @Override
    public BatchSetRow getRow() {
      return row;
    }

    @Override
    public String getTableValue(String columnName) {
      return columnToValue.get(columnName);
    }
  }

  public static Builder begin() {
    return new Builder();
  }

  public static class Builder {

    /**
     * Sentinel for the unset channel count and iterate channel. A caller passing -1 deliberately
     * is reported as not having set the value.
     */
    private static final int UNSET = -1;

    /**
     * Non-null iff built for an element.
     */
    private WorkflowElement iterateElement;
    /**
     * Mutually exclusive with iterateElement
     */
    private boolean externalBatching;
    /**
     * Meaningless unless externalBatching
     */
    private String externalBatchingCaption;

    private int channelCount = UNSET;

    private List<String> iterateColumns;

    private int iterateChannel = UNSET;

    private IterateBatchSet parentBatchSet = null;

    private final List<BatchUnitBuilder> batchUnitBuilders = new ArrayList<>();

    public Builder iterateElement(WorkflowElement iterateElement) {
      this.iterateElement = iterateElement;
      return this;
    }

    public Builder externalBatching(String caption) {
      this.externalBatching = true;
      this.externalBatchingCaption = caption;
      return this;
    }

    public Builder channelCount(int channelCount) {
      this.channelCount = channelCount;
      return this;
    }

    public Builder iterateColumns(List<String> iterateColumns) {
      this.iterateColumns = iterateColumns;
      return this;
    }

    public Builder iterateChannel(int iterateChannel) {
      this.iterateChannel = iterateChannel;
      return this;
    }

    public Builder parentBatchSet(IterateBatchSet parentBatchSet) {
      this.parentBatchSet = parentBatchSet;
      return this;
    }

    public BatchUnitBuilder beginUnit() {
      return new BatchUnitBuilder();
    }

    /**
     * Order matters here. The table must be built before the set is constructed, because each unit
     * copies its builder's row when it is created.
     */
    public IterateBatchSetImpl finish() {
      validate();
      fillOutMissingInputSources();
      BatchSetTable table = buildTableAndLinkBatchUnits();
      // When no element was set, validate() has already guaranteed that external batching is on.
      if (iterateElement != null) {
        return new IterateElementBatchSetImpl(iterateElement, batchUnitBuilders,
            table, channelCount, iterateColumns, iterateChannel, parentBatchSet);
      } else {
        return new ExternalBatchingBatchSetImpl(batchUnitBuilders,
          table, channelCount, iterateColumns, iterateChannel, parentBatchSet,
          externalBatchingCaption);
      }
    }

    /**
     * Exactly one of iterate element and external batching must be set, along with the channel
     * count, the iterate columns and the iterate channel.
     */
    private void validate() {
      if (iterateElement == null && !externalBatching) {
        throw new BatchSetUnexpectedException(
            "Iterate element must have been set unless external batching");
      }
      if (iterateElement != null && externalBatching) {
        throw new BatchSetUnexpectedException(
            "Unexpectedly had both iterate element and external batching set");
      }
      if (UNSET == channelCount) {
        throw new BatchSetUnexpectedException("The channel count has not been set");
      }
      if (iterateColumns == null) {
        throw new BatchSetUnexpectedException("The iterate columns have not been set");
      }
      if (iterateChannel == UNSET) {
        throw new BatchSetUnexpectedException("The iterate channel has not been set");
      }
    }

    /**
     * In the first pass, the first non-null source seen for each channel becomes that channel's
     * fallback. Only if some unit lacks a source does a second pass fill the gaps. Example: with
     * two channels, unit A has [S0, S1] and unit B has [T0]; B's channel 1 is set to S1. A channel
     * with no source in any unit falls back to NoInputSource.
     */
    private void fillOutMissingInputSources() {
      /*
      Each batch unit could have a source per channel.
      We sometimes need to add missing input sources from some other batch unit, and we need to do this for each
      channel.
      This requires a scan of all batch units for their input sources.
       */

      // Scan to find set input sources
      InputSource[] setInputSources = new InputSource[channelCount];
      boolean hasMissingInputSources = false;
      for (int i = 0; i < batchUnitBuilders.size(); i++) {
        BatchUnitBuilder batchUnitBuilder = batchUnitBuilders.get(i);
        List<InputSource> perChannelInputSources = batchUnitBuilder.perChannelInputSources;
        // A unit with fewer entries than the channel count contributes no fallbacks at all, even
        // for the channels it does have.
        if (perChannelInputSources.size() < channelCount) {
          hasMissingInputSources = true;
        } else {
          for (int j = 0; j < channelCount; j++) {
            InputSource inputSource = perChannelInputSources.get(j);
            if (inputSource == null) {
              hasMissingInputSources = true;
            } else {
              if (setInputSources[j] == null) {
                setInputSources[j] = inputSource;
              }
            }
          }
        }
      }

      if (hasMissingInputSources) {

        // Fill out any unset input sources
        for (int j = 0; j < channelCount; j++) {
          if (setInputSources[j] == null) {
            setInputSources[j] = new NoInputSource(j);
          }
        }

        // Set the matching input sources that still remain unset
        for (int i = 0; i < batchUnitBuilders.size(); i++) {
          BatchUnitBuilder batchUnitBuilder = batchUnitBuilders.get(i);
          List<InputSource> perChannelInputSources = batchUnitBuilder.perChannelInputSources;
          if (perChannelInputSources.size() < channelCount) {
            // The tail is padded first so that the loop below can index every channel without
            // going out of range.
            for (int j = perChannelInputSources.size(); j < channelCount; j++) {
              batchUnitBuilder.inputSource(j, setInputSources[j]);
            }
          }
          // perChannelInputSources is the same list that inputSource() writes to, so the padded
          // entries are already non-null.
          for (int j = 0; j < channelCount; j++) {
            InputSource inputSource = perChannelInputSources.get(j);
            if (inputSource == null) {
              batchUnitBuilder.inputSource(j, setInputSources[j]);
            }
          }
        }
      }
    }

    /**
     * Columns are the union of all units' column names in first-seen order, minus any name that
     * any unit marked ambiguous. With a parent, the names also present in the parent's table come
     * first in the parent's order. Example: parent columns [X, Y] and this level [Z, Y] give [Y,
     * Z]. With no units, the table has no columns and no rows.
     */
    private BatchSetTable buildTableAndLinkBatchUnits() {

      // We only want to include columns from the current level that aren't ambiguous
      Set<String> unionOfColumnNames;
      if (batchUnitBuilders.size() > 0) {
        Set<String> unionOfColumnNamesOnThisLevel = new LinkedHashSet<>();
        for (BatchUnitBuilder batchUnitBuilder : batchUnitBuilders) {
          unionOfColumnNamesOnThisLevel.addAll(batchUnitBuilder.columnToValue.keySet());
        }
        for (BatchUnitBuilder batchUnitBuilder : batchUnitBuilders) {
          unionOfColumnNamesOnThisLevel.removeAll(batchUnitBuilder.ambiguousColumnNames);
        }

        if (parentBatchSet != null) {
          unionOfColumnNames = new LinkedHashSet<>();
          List<BatchSetColumn> parentColumns = parentBatchSet.getTable().getColumns();
          for (BatchSetColumn parentColumn : parentColumns) {
            String parentColumnName = parentColumn.getName();
            if (unionOfColumnNamesOnThisLevel.contains(parentColumnName)) {
              unionOfColumnNames.add(parentColumnName);
            }
          }
          // Adding to a LinkedHashSet keeps existing entries in their place, so the parent order
          // is preserved and only new names are appended.
          unionOfColumnNames.addAll(unionOfColumnNamesOnThisLevel);
        } else {
          unionOfColumnNames = unionOfColumnNamesOnThisLevel;
        }
      } else {
        unionOfColumnNames = Collections.emptySet();
      }

      BatchSetTable.Builder tableBuilder = BatchSetTable.begin();
      List<String> columnNames = new ArrayList<>(unionOfColumnNames);
      List<BatchSetColumn> columns = new ArrayList<>(columnNames.size());
      for (String columnName : columnNames) {
        columns.add(BatchSetColumn.create(columnName));
      }
      tableBuilder.columns(columns);

      // Rows are deduplicated by each unit's values restricted to the table columns. Units with
      // equal value maps share one row. Units with no values in any table column all share a
      // single empty row.
      Map<Map<String, String>, BatchSetRow> combinationToRow = new HashMap<>();
      for (BatchUnitBuilder batchUnitBuilder : batchUnitBuilders) {
        Map<String, String> allColumnToValue = batchUnitBuilder.columnToValue;
        Map<String, String> columnToValue = new HashMap<>();
        for (String columnName : unionOfColumnNames) {
          String value = allColumnToValue.get(columnName);
          // A null value is treated as a missing cell, so it does not create a row that differs
          // from one without that column.
          if (value != null) {
            columnToValue.put(columnName, value);
          }
        }
        BatchSetRow row = combinationToRow.get(columnToValue);
        if (row == null) {
          BatchSetRow.Builder rowBuilder = BatchSetRow.begin();
          for (Map.Entry<String, String> columnAndValue : columnToValue.entrySet()) {
            String columnName = columnAndValue.getKey();
            // columnNames and columns are parallel lists, so the name's index locates its column
            // object.
            int indexOfColumn = columnNames.indexOf(columnName);
            BatchSetColumn column = columns.get(indexOfColumn);
            String columnValue = columnAndValue.getValue();
            rowBuilder.cell(column, columnValue);
          }
          row = rowBuilder.finish();
          tableBuilder.row(row);
          combinationToRow.put(columnToValue, row);
        }
        // Every unit builder ends up with a row, whether newly created or shared.
        batchUnitBuilder.row = row;
      }

      return tableBuilder.finish();
    }

    /**
     * A unit builder is registered with its enclosing Builder only by finishUnit(). A unit that is
     * never finished is not part of the set.
     */
    public class BatchUnitBuilder {

      private final List<List<WorkflowInputObject>> perChannelInputObjects = new ArrayList<>();
      private final Map<String, String> columnToValue = new LinkedHashMap<>();
      private final List<InputSource> perChannelInputSources = new ArrayList<>();
      private final Set<String> ambiguousColumnNames = new HashSet<>();
      private IterateBatchUnit parentBatchUnit = null;
      private BatchSetRow row;

      public BatchUnitBuilder inputObject(int channelIndex, WorkflowInputObject inputObject) {
        return inputObjects(channelIndex, Collections.singleton(inputObject));
      }

      public BatchUnitBuilder inputObjects(int channelIndex, Collection<? extends WorkflowInputObject> inputObjects) {
        // Creating the lists up to this index also gives every lower channel an empty list.
        ensureInputObjectsCapacity(channelIndex);
        List<WorkflowInputObject> thisInputObjects = perChannelInputObjects.get(channelIndex);
        thisInputObjects.addAll(inputObjects);
        return this;
      }

      public BatchUnitBuilder columnValue(String columnName, String columnValue) {
        // A repeated column name overwrites the earlier value but keeps its original insertion
        // position.
        columnToValue.put(columnName, columnValue);
        return this;
      }

      public BatchUnitBuilder ambiguousColumnName(String columnName) {
        ambiguousColumnNames.add(columnName);
        return this;
      }

      public BatchUnitBuilder inputSource(int channelIndex, InputSource inputSource) {
        ensureInputSourcesCapacity(channelIndex);
        // A repeated call for the same channel replaces the earlier source.
        perChannelInputSources.set(channelIndex, inputSource);
        return this;
      }

      public BatchUnitBuilder parent(IterateBatchUnit parentBatchUnit) {
        this.parentBatchUnit = parentBatchUnit;
        return this;
      }

      public Builder finishUnit() {
        batchUnitBuilders.add(this);
        return Builder.this;
      }

      /**
       * Grows the list so that channelIndex is a valid index. Each new slot holds a fresh empty
       * list.
       */
      private void ensureInputObjectsCapacity(int channelIndex) {
        if (perChannelInputObjects.size() <= channelIndex) {
          for (int i = perChannelInputObjects.size(); i <= channelIndex; i++) {
            perChannelInputObjects.add(new ArrayList<>());
          }
        }
      }

      private void ensureInputSourcesCapacity(int channelIndex) {
        if (perChannelInputSources.size() <= channelIndex) {
          for (int i = perChannelInputSources.size(); i <= channelIndex; i++) {
            // Null marks a channel without a source. fillOutMissingInputSources replaces these
            // entries at finish().
            perChannelInputSources.add(null);
          }
        }
      }
    }

  }

  /**
   * Placeholder source for a channel that has no source in any unit. Two placeholders for the same
   * channel are equal. The caption numbers channels from 1, so channel 0 reads "No input at 1".
   */
  private static class NoInputSource implements InputSource {

    private final int channelIndex;

    public NoInputSource(int channelIndex) {
      this.channelIndex = channelIndex;
    }

    @Override
    public String getCaption() {
      return "No input at " + (channelIndex + 1);
    }

    @Override
    public int hashCode() {
      return Integer.hashCode(channelIndex);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof NoInputSource) {
        NoInputSource that = (NoInputSource) obj;
        return channelIndex == that.channelIndex;
      }
      return false;
    }
  }

}

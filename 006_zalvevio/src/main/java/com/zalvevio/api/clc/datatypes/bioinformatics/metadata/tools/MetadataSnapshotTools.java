/*
 * Builds a snapshot MetadataTable of string values, with one row per input object, from the values
 * a MetadataLookup returns for the columns left after default deselection. getMetadata drives a
 * private SnapshotBuilder. For each input it opens a row builder, sets each value it can fetch,
 * and ends the row. finish then turns the collected column names and ended rows into table columns
 * and rows. Column names are shared by all row builders, so a column appears only if at least one
 * input supplied a value for it.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.tools;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnType;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupFiltering;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForColumnException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.NoMetadataForObjectException;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Tools for making a metadata snapshot using the {@link MetadataLookupFiltering} features of the API.
 */
public final class MetadataSnapshotTools {

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private MetadataSnapshotTools() {
  }

  /**
   * Gets metadata in the form of a MetadataTable for the given inputs.
   * Only the columns left by {@link MetadataLookupFiltering#defaultDeselectColumns} are included.
   */
  public static MetadataTable getMetadata(final MetadataLookup metadataLookup,
                                          final List<? extends ClcObject> inputs) {
    final List<String> allColumnNames = metadataLookup.getColumnNames();
    final List<String> columnNames = MetadataLookupFiltering.defaultDeselectColumns(allColumnNames);

    final SnapshotBuilder snapshotBuilder = new SnapshotBuilder();
    for (final ClcObject input : inputs) {
      final SnapshotBuilder.SnapshotRowBuilder rowBuilder = snapshotBuilder.beginRow();
      for (final String columnName : columnNames) {
        final MetadataValue metadataValue;
        try {
          metadataValue = metadataLookup.getValueOrFail(input, columnName);
        } catch (NoMetadataForObjectException e) {
          // Only the column loop stops here; endRow below still runs, so the input keeps its row,
          // holding whatever earlier columns gave, and rows stay one per input in input order.
          break; // There was an error getting metadata values for this input sequence, so don't try to get any more data for this input sequence.
        } catch (NoMetadataForColumnException e) {
          // A missing column only leaves this cell empty; later columns are still tried.
          continue;
        }
        rowBuilder.setValue(columnName, metadataValue);
      }
      rowBuilder.endRow();
    }
    final MetadataTable table = snapshotBuilder.finish();
    return table;
  }

  /**
   * A dynamic-ish metadata snapshot builder.
   * Uses regular {@code Map<String, MetadataValue>} instead of spread sheet notation.
   */
  private static class SnapshotBuilder {

    /**
     * Union of the column names set on any row, in first-seen order, without duplicates; row
     * builders add to it through setValue.
     */
    private final List<String> columnNames = new ArrayList<>();
    /**
     * Only rows passed to endRow are stored here, and finish reads only these.
     */
    private final List<SnapshotRowBuilder> rowBuilders = new ArrayList<>();

    public SnapshotRowBuilder beginRow() {
      return new SnapshotRowBuilder();
    }

    public MetadataTable finish() {
      // Columns are created in the order their names were first seen
      final List<MetadataColumn<?>> columns = new ArrayList<>(columnNames.size());

      for (int i = 0; i < columnNames.size(); ++i) {
        final String columnName = columnNames.get(i);

        // The column id is its position as text, so the third name seen gets id "2". Every column
        // is STRING because only getStringValue is stored below.
        final MetadataColumn<?> newColumn = MetadataColumn.newInstance(Integer.toString(i), columnName, columnName, MetadataColumnType.STRING);

        columns.add(newColumn);
      }

      final MetadataTable.Builder tableBuilder = MetadataTable.build("No name", columns);

      for (final SnapshotRowBuilder snapshotRowBuilder : rowBuilders) {
        final MetadataRow.Builder rowBuilder = MetadataRow.build();

        // A row lacking a column in its map leaves that cell unset; for example, an input whose
        // lookup failed at its second column has only its first cell filled.
        for (int i = 0; i < columnNames.size(); i++) {
          final String columnName = columnNames.get(i);
          final MetadataValue value = snapshotRowBuilder.getValue(columnName);
          if (value != null) {
            final String stringValue = value.getStringValue();
            if (StringUtils.isNotBlank(stringValue)) { // Null is represented by a blank string in MetadataRow.
              final MetadataColumn<?> column = columns.get(i);
              rowBuilder.put(column, stringValue);
            } else {
              MetadataTableUtils.assertNullsAreTranslatedToBlank();
            }
          }
        }

        final MetadataRow row = rowBuilder.done();
        tableBuilder.add(row);
      }

      return tableBuilder.done();
    }

    /**
     * Not static, so each row builder reaches the enclosing builder's lists.
     */
    class SnapshotRowBuilder {

      private final Map<String, MetadataValue> columnToValue = new HashMap<>();

      public SnapshotRowBuilder setValue(final String columnName, MetadataValue metadataValue) {
        // Keeps the first-seen order; setting the same column again on one row just replaces that
        // row's value.
        if (!columnNames.contains(columnName)) {
          columnNames.add(columnName);
        }
        columnToValue.put(columnName, metadataValue);
        return this;
      }

      public MetadataValue getValue(final String columnName) {
        return columnToValue.get(columnName);
      }

      public SnapshotBuilder endRow() {
        rowBuilders.add(this);
        return SnapshotBuilder.this;
      }
    }
  }
}

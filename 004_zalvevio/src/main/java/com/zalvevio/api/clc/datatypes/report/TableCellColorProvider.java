package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.data.Replaceable;

/**
 * Provides the desired background color of cells within a table.
 *
 */
public interface TableCellColorProvider extends Replaceable {
  /**
   * Gets the desired background color of the given cell.
   *
   * @param row the row of the cell
   * @param column the column of the cell
   * @return the desired background color
   */
  ColorChoice getBackgroundColor(int row, int column);

  /**
   * Returns a table cell color provider with no background colors.
   *
   * @return a table cell color provider with no background colors.
   */
  static TableCellColorProvider getTableCellNoColorProvider() {
    // With no colors set, every lookup passes null to ColorChoice.color.
    return TableCellColorProvider.createBuilder().build();
  }

  /**
   * Each call returns a new, empty builder.
   */
  static TableCellColorProviderImpl.TableCellColorProviderBuilder createBuilder() {
    return new TableCellColorProviderImpl.TableCellColorProviderBuilder();
  }
}

package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.bioinformatics.report.TableCellColorProviderValue;
import com.zalvevio.data.bioinformatics.report.TableCellColorProviderValue.DoubleIntValue;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Gets background colors for table cells.
 *
 */
public final class TableCellColorProviderImpl implements TableCellColorProvider {
  private static final long serialVersionUID = 1L;
  /**
   * The three maps stay null after the public constructor until restoreState assigns them.
   */
  private Map<Integer, Color> rowIndexToColor;
  private Map<Integer, Color> columnIndexToColor;
  private Map<DoubleInt, Color> cellIndexToColor;

  /** Creates a provider whose state is set by restoreState. */
  public TableCellColorProviderImpl() {
  }

  /**
   * Creates a provider with the given colors.
   *
   * @param rowIndexToColor map from row indices to row colors
   * @param columnIndexToColor map from column indices to column colors
   * @param cellIndexToColor map from cell indices to cell colors
   */
  private TableCellColorProviderImpl(Map<Integer, Color> rowIndexToColor,
                                     Map<Integer, Color> columnIndexToColor,
                                     Map<DoubleInt, Color> cellIndexToColor) {
    // The maps are the builder's own maps, not copies, so later builder calls also change a
    // provider already built.
    this.rowIndexToColor = rowIndexToColor;
    this.columnIndexToColor = columnIndexToColor;
    this.cellIndexToColor = cellIndexToColor;
  }

  @Override
  public ColorChoice getBackgroundColor(int row, int column) {
    // Row color wins over column color, and column color over cell color. The builder rejects a
    // conflicting second color for the same cell, so the order rarely decides the result.
    Color c = rowIndexToColor.get(row);
    if (c == null) {
      c = columnIndexToColor.get(column);
    }
    if (c == null) {
      c = cellIndexToColor.get(DoubleInt.with(row, column));
    }
    // c is null when no row, column or cell color applies.
    return ColorChoice.color(c);
  }

  public static final class TableCellColorProviderBuilder {
    private final Map<Integer, Color> rowIndexToColor = new HashMap<Integer, Color>();
    private final Map<Integer, Color> columnIndexToColor = new HashMap<Integer, Color>();
    private final Map<DoubleInt, Color> cellIndexToColor = new HashMap<DoubleInt, Color>();
    /**
     * Once set, row and column colors can no longer be added, because they could conflict with a
     * cell color set earlier.
     */
    private boolean individualCellColorHasBeenSet = false;

    /**
     * Sets the background color of a row.
     *
     * @param row the row to set the color of
     * @param color the color to set the row to
     * @return this builder
     */
    public TableCellColorProviderBuilder rowWithColor(int row, Color color) {
      try {
        Null.check(color);
        // Every row crosses every column, so a new row color must agree with the column colors.
        // Example: column 1 red, then row 0 blue throws, because cell (0,1) would have two colors.
        if (containsOtherColors(columnIndexToColor.values(), color)) {
          throw new IllegalStateException("One cell had its row color set differently than its column color.");
        }
      } catch (IllegalStateException ex) {
        throw passThrough(ex);
      }

      try {
        if (individualCellColorHasBeenSet) {
          throw new IllegalStateException("cellWithColor has already been called.");
        }
      } catch (IllegalStateException ex) {
        throw passThrough(ex);
      }

      // Setting the same row again replaces its color.
      rowIndexToColor.put(row, color);
      return this;
    }

    /**
     * Sets the background color of a column.
     *
     * @param column the column to set the color of
     * @param color the color to set the column to
     * @return this builder
     */
    public TableCellColorProviderBuilder columnWithColor(int column, Color color) {
      try {
        Null.check(color);
        if (containsOtherColors(rowIndexToColor.values(), color)) {
          throw new IllegalStateException("One cell had its column color set differently than its row color.");
        }
      } catch (IllegalStateException ex) {
        throw passThrough(ex);
      }

      try {
        if (individualCellColorHasBeenSet) {
          throw new IllegalStateException("cellWithColor has already been called.");
        }
      } catch (IllegalStateException ex) {
        throw passThrough(ex);
      }

      columnIndexToColor.put(column, color);
      return this;
    }

    /**
     * Sets the background color of a single cell.
     *
     * @param row the row of the cell to set the color of
     * @param column the column of the cell to set the color of
     * @param color the color to set the cell to
     * @return this builder
     */
    public TableCellColorProviderBuilder cellWithColor(int row, int column, Color color) {
      try {
        Null.check(color);
        // Only a row or column that already has a color can conflict. Example: row 2 red allows
        // cell (2,5) red but rejects it blue.
        if (isDifferentColor(rowIndexToColor.get(row), color)
            || isDifferentColor(columnIndexToColor.get(column), color)) {
          throw new IllegalStateException("One cell had its color set differently than its column or row color.");
        }
      } catch (IllegalStateException ex) {
        throw passThrough(ex);
      }

      // After this, rowWithColor and columnWithColor throw; setting the same cell again replaces
      // its color.
      individualCellColorHasBeenSet = true;
      cellIndexToColor.put(DoubleInt.with(row, column), color);
      return this;
    }

    /**
     * Returns a {@code TableCellColorProvider} with the colors set into this
     * builder.
     *
     * @return a {@code TableCellColorProvider} with the colors set into this
     * builder.
     */
    public TableCellColorProviderImpl build() {
      return new TableCellColorProviderImpl(rowIndexToColor, columnIndexToColor, cellIndexToColor);
    }

    /**
     * Checks whether the given color collection contains colors other than
     * the given color.
     *
     * @param colors the collection of colors
     * @param color the color to test against
     * @return true if the given color collection has other colors than the
     * given color
     *
     */
    private static boolean containsOtherColors(Collection<Color> colors, Color color) {
      try {
        if (colors.size() > 1) {
          return true;
        }
        // A single stored color conflicts only if it differs from the new one.
        if (colors.size() == 1 && !colors.contains(color)) {
          return true;
        }
        return false;
      } catch (IllegalStateException ex) {
        throw passThrough(ex);
      }
    }

    private static boolean isDifferentColor(Color c1, Color c2) {
      try {
        // A null on either side is never a conflict.
        return c1 != null && c2 != null && !c1.equals(c2);
      } catch (IllegalStateException ex) {
        throw passThrough(ex);
      }
    }

    private static IllegalStateException passThrough(IllegalStateException ex) {
      return ex;
    }
  }

  /** {@inheritDoc} */
  @Override
  public TableCellColorProviderValue writeReplace() throws ObjectStreamException {
    TableCellColorProviderValue v = new TableCellColorProviderValue();

    // Row and column maps are passed on as they are. Cell keys are converted to DoubleIntValue
    // with the same row (n1) and column (n2).
    v.rowIndexToColor = rowIndexToColor;
    v.columnIndexToColor = columnIndexToColor;
    v.cellIndexToColor = new HashMap<DoubleIntValue, Color>();
    for (Map.Entry<DoubleInt, Color> e : cellIndexToColor.entrySet()) {
      v.cellIndexToColor.put(DoubleIntValue.with(e.getKey().n1, e.getKey().n2), e.getValue());
    }

    return v;
  }

  /** {@inheritDoc} */
  @Override
  public void restoreState(Object value) throws ObjectStreamException {
    // The cast throws ClassCastException for any other value type.
    TableCellColorProviderValue v = (TableCellColorProviderValue) value;

    this.rowIndexToColor = v.rowIndexToColor;
    this.columnIndexToColor = v.columnIndexToColor;
    // Cell keys are rebuilt as DoubleInt so lookups in getBackgroundColor match
    // DoubleInt.with(row, column).
    this.cellIndexToColor = new HashMap<DoubleInt, Color>();
    for (Map.Entry<DoubleIntValue, Color> e : v.cellIndexToColor.entrySet()) {
      this.cellIndexToColor.put(DoubleInt.with(e.getKey().n1, e.getKey().n2), e.getValue());
    }

  }
}

package com.zalvevio.api.clc.gui.components.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Auto resize the widths of a table's columns to prevent unnecessary horizontal scroll bar appearance
 * when the table is initially loaded with data.
 *
 * To use:
 * <pre>
 * AutoResizeTableSupport.setup(scrollPane, table);
 * </pre>
 */
public class AutoResizeTableSupport {

  /**
   * Prepare JTable and scroll pane for adaptive column widths. The column widths are fitted
   * immediately and again whenever the available width of the scroll pane changes.
   * @param scrollPane the scroll pane containing a given table
   * @param table the table to dynamically adjust column widths for
   */
  public static void setup( final JScrollPane scrollPane, final JTable table ) {
    // Fit once now, because the listener only refits on later resizes that change the available
    // width.
    fitTableCellsToContent( table, scrollPane );
    // The listener records the available width when it is created, so a resize that leaves that
    // width unchanged causes no refit.
    scrollPane.addComponentListener( new AdjustCellWidthsListener( table, scrollPane ) );
  }

  /**
   * Adjust preferred widths of table columns to show all cell contents nicely, as well
   * as possible considering min and max widths set on table columns.
   */
  private static void fitTableCellsToContent( final JTable table, final JScrollPane scrollPane ) {

    final Dimension intercellSpacing = table.getIntercellSpacing();
    final int columnCount = table.getColumnCount();

    // calculate the preferred column widths based on the contents, kept within
    // the min and max widths of each table column:
    final int[] preferredWidths = new int[columnCount];
    for ( int column = 0; column < columnCount; column++ ) {
      final TableColumn tableColumn = table.getColumnModel().getColumn( column );
      final int minWidth = tableColumn.getMinWidth();
      // start the column widths at the column min width...
      int preferredWidth = minWidth;
      // ...take into account the column header renderer...
      TableCellRenderer columnRenderer = tableColumn.getCellRenderer();
      if ( columnRenderer == null ) {
        columnRenderer = table.getTableHeader().getDefaultRenderer();
      }
      Component header = columnRenderer.getTableCellRendererComponent( table,
          tableColumn.getHeaderValue(), false, false, 0, /*row*/column );
      // (with 25% extra space)
      final int headerWidth = (int)(header.getPreferredSize().width * 1.25);
      // The header gets 25% extra space, so an 80 px header asks for 100 px. The column never
      // drops below its min width.
      preferredWidth = Math.max( preferredWidth, headerWidth );
      // ...and take into account all table cell renderers...
      for ( int row = 0; row < table.getRowCount(); row++ ) {
        final TableCellRenderer cellRenderer = table.getCellRenderer( row, column );
        final Component c = table.prepareRenderer( cellRenderer, row, column );
        // (with 25% extra space)
        final int cellWidth = (int)( ( c.getPreferredSize().width + intercellSpacing.width ) * 1.25 );
        // Intercell spacing is added before the 25%: a 60 px cell with 1 px spacing gives
        // (int)76.25 = 76. Every row is rendered, so the cost grows with row count.
        preferredWidth = Math.max( preferredWidth, cellWidth );
      }
      // ...but don't let the prefered width exceed the column max width:
      final int maxWidth = tableColumn.getMaxWidth();
      // The max width is applied last, so it caps header and cell widths alike.
      preferredWidth = Math.min( preferredWidth, maxWidth );
      preferredWidths[column] = preferredWidth;
    }

    // sum up all column widths
    int sumColumnWidths = 0;
    for ( int preferredWidth : preferredWidths ) {
      sumColumnWidths += preferredWidth;
    }

    // if there is room to spare, scale the columns up proportionally so they fill
    // the available scroll panel width
    final int availableWidth = getAvailableWidth( scrollPane );
    // Columns only ever grow here. When the content is wider than the pane, the widths stay as
    // computed and a horizontal scroll bar can appear.
    if ( availableWidth > sumColumnWidths ) {
      // Example: widths 100, 90, 50 (sum 240) with 360 available give a factor of 1.5. That yields
      // 150 and 135, and the last column gets 360 - 285 = 75.
      final double factor = 1.0 * availableWidth / sumColumnWidths;
      int sumSoFar = 0;
      for ( int column = 0; column < columnCount; column++ ) {
        final int preferredWidth = preferredWidths[column];
        // (the last column gets the remaining pixels so the total column widths
        // equal the available width)
        final int newPreferredWidth;
        // Rounding can put each column off by a pixel, and the last column absorbs the total
        // drift.
        if ( column < columnCount - 1 ) {
          newPreferredWidth = (int)Math.round( factor * preferredWidth );
          sumSoFar += newPreferredWidth;
        } else {
          newPreferredWidth = availableWidth - sumSoFar;
        }
        preferredWidths[column] = newPreferredWidth;
      }
    }
    
    // set the new table preferred column widths
    for ( int column = 0; column < columnCount; column++ ) {
      final TableColumn tableColumn = table.getColumnModel().getColumn( column );
      final int preferredWidth = preferredWidths[column];
      // Only preferred widths are set; the table's auto-resize mode decides how they are applied.
      tableColumn.setPreferredWidth( preferredWidth );
    }
  }

  /** Get the available scroll panel width for a table located inside a {@link JScrollPane}. */
  private static int getAvailableWidth( final JScrollPane scrollPane ) {
    final int totalWidth = scrollPane.getWidth();
    // Subtract a few extra pixels to avoid occasional horizontal scroll bars.
    final int extraToAvoidOccasionalHorizontalScrollBars = 2;
    final JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
    // The scroll bar width is subtracted only while the bar is visible. A 500 px pane with a 15 px
    // bar gives 483; without the bar it gives 498.
    if ( verticalScrollBar.isVisible() ) {
      final int scrollBarWidth = verticalScrollBar.getPreferredSize().width;
      return totalWidth - ( scrollBarWidth + extraToAvoidOccasionalHorizontalScrollBars );  
    } else {
      return totalWidth - extraToAvoidOccasionalHorizontalScrollBars;  
    }
  }

  private static class AdjustCellWidthsListener extends ComponentAdapter {

    private final JTable table;
    private final JScrollPane scrollPane;
    private int previousAvailableWidth;

    public AdjustCellWidthsListener( final JTable table, final JScrollPane scrollPane ) {
      this.table = table;
      this.scrollPane = scrollPane;
      previousAvailableWidth = getAvailableWidth(scrollPane);
    }

    @Override
    public void componentResized( final ComponentEvent e ) {
      final int availableWidth = getAvailableWidth(scrollPane);
      // Resizes that leave the available width unchanged, such as height-only changes, skip the
      // refit.
      if ( availableWidth != previousAvailableWidth ) {
        fitTableCellsToContent( table, scrollPane );
        previousAvailableWidth = availableWidth;
      }
    }
  }
}

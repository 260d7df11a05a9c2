package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.editors.report.ReportLinkNode;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.TextNode;
import com.zalvevio.api.clc.graphics.table.DefaultTableDisplayConstants;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SizeSequence;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Scalable node for displaying tables
 */
public class TableNode extends ChildDrawingNode implements Focusable {

  /**
   * Listener of layout model
   */
  public interface TableLayoutModelListener {

    /**
     * Notifies that anything in the layout has changed
     */
    void tableLayoutModelChanged();
  }

  /**
   * Layout model for table
   */
  public interface TableLayoutModel {

    /**
     * Gets foreground color for cell. May return {@code null} to use parent/default coloring
     *
     * @param rowIndex    0-based index into table, not including header
     * @param columnIndex 0-based index into table
     * @return foreground color for cell
     */
    Color getForegroundColor(final int rowIndex, final int columnIndex);

    /**
     * Gets background color for cell. May return {@code null} for no filling
     *
     * @param rowIndex    0-based index into table, not including header
     * @param columnIndex 0-based index into table
     * @return background color for cell
     */
    Color getBackgroundColor(final int rowIndex, final int columnIndex);

    Color getHeaderBackgroundColor();

    /**
     * Gets frame color for cell. May return {@code null} for no framing
     *
     * @param rowIndex    0-based index into table, not including header
     * @param columnIndex 0-based index into table
     * @return frame color for cell
     */
    Color getFrameColor(final int rowIndex, final int columnIndex);

    /**
     * The frame color to use for header cells
     *
     * @return color for header frame
     */
    Color getHeaderFrameColor();

    /**
     * Gets width for framing of cell
     *
     * @param rowIndex    0-based index into table, not including header
     * @param columnIndex 0-based index into table
     * @return width for framing
     * @see #getFrameColor(int, int)
     */
    LineWidth getFrameWidth(final int rowIndex, final int columnIndex);

    /**
     * The width to be used for frame of header cells
     * @return width for header framing
     */
    LineWidth getHeaderFrameWidth();

    /**
     * Gets alignment for content in cell
     *
     * @param rowIndex    0-based index into table, not including header
     * @param columnIndex 0-based index into table
     * @return alignment index
     */
    int getAlignment(final int rowIndex, final int columnIndex);

    /**
     * Adds listener
     * @param l listener to add
     */
    void addTableLayoutModelListener(final TableLayoutModelListener l);

    /**
     * Removes listener
     *
     * @param l listener to be removed
     */
    void removeTableLayoutModelListener(final TableLayoutModelListener l);

    /**
     * Fires changed event
     */
    void fireTableLayoutModelChanged();

  }

  /**
   * Default table layout model, alternating background color, only {@link #getAlignment(int)} to be changed
   */
  public static class DefaultTableLayoutModel implements TableLayoutModel {

    /**
     * The listeners
     */
    private final List<TableLayoutModelListener> listeners = new ArrayList<>();

    @Override
    public Color getBackgroundColor(final int rowIndex, final int columnIndex) {
      // Background alternates by row through the shared table display constants.
      return DefaultTableDisplayConstants.getRowBackground(rowIndex, columnIndex);
    }

    @Override
    public Color getHeaderBackgroundColor() {
      return DefaultTableDisplayConstants.HEADER_BACKGROUND;
    }

    @Override
    public Color getForegroundColor(final int rowIndex, final int columnIndex) {
      return DEFAULT_FOREGROUND_COLOR;
    }

    @Override
    public Color getFrameColor(final int rowIndex, final int columnIndex) {
      return DefaultTableDisplayConstants.FRAME_COLOR;
    }

    @Override
    public Color getHeaderFrameColor() {
      return DefaultTableDisplayConstants.FRAME_COLOR;
    }

    @Override
    public LineWidth getHeaderFrameWidth() {
      return DefaultTableDisplayConstants.FRAME_WIDTH;
    }

    @Override
    public LineWidth getFrameWidth(final int rowIndex, final int columnIndex) {
      return DefaultTableDisplayConstants.FRAME_WIDTH;
    }

    public int getAlignment(final int columnIndex) {
      // Alignment index 1 for every column. Overriding this method changes alignment per column
      // for all rows.
      return 1;
    }

    @Override
    public int getAlignment(final int rowIndex, final int columnIndex) {
      return getAlignment(columnIndex);
    }

    @Override
    public final void addTableLayoutModelListener(final TableLayoutModelListener l) {
      listeners.add(l);
    }

    @Override
    public final void removeTableLayoutModelListener(final TableLayoutModelListener l) {
      listeners.remove(l);
    }

    @Override
    public final void fireTableLayoutModelChanged() {
      for (final TableLayoutModelListener listener : listeners) {
        listener.tableLayoutModelChanged();
      }
    }
  }

  public interface InteractiveHandler {

    /**
     * Gets if any cell is interactive
     *
     * @return {@code true} if any cell is interactive, {@code false} otherwise
     */
    default boolean isAnyCellInteractive() {
      // mouseMoved returns early while this is false, so the hyperlink cursor mode never appears
      // without overriding it.
      return false;
    }

    /**
     * Gets if cell is clickable
     *
     * @param rowIndex    Index, not including header
     * @param columnIndex Column index
     * @return {@code true} if cell is clickable, {@code false} otherwise
     */
    default boolean isCellClickable(final int rowIndex, int columnIndex) {
      return false;
    }

    /**
     * Notifies that a cell was clicked
     *
     * @param rowIndex    0-based row index of clicked cell, not including header
     * @param columnIndex 0-based column index of clicked index
     * @return {@code true} if navigation happened, {@code false} if nothing happened
     */
    default boolean cellClicked(final int rowIndex, final int columnIndex) {
      // Only called for cells for which isCellClickable returned true, and only when the pointer
      // is inside the cell text.
      throw new UnsupportedOperationException("Cell is not clickable");
    }
  }

  /**
   * Null interactive handler
   */
  private static class NullInteractiveHandler implements InteractiveHandler {

    /**
     * Instance of null object for interactive handler
     */
    public static final InteractiveHandler NULL_INSTANCE = new NullInteractiveHandler();
  }

  /**
   * Builder helper for table node
   */
  public static class Builder {

    /**
     * Table model
     */
    private TableModel tableModel;

    /**
     * Layout model
     */
    private TableLayoutModel layoutModel = new DefaultTableLayoutModel();

    /**
     * Editor
     */
    private AbstractGraphicsEditor<?> editor;

    /**
     * Manager
     */
    private WorkbenchManager manager;

    /**
     * Interactive handler
     */
    private InteractiveHandler interactiveHandler = NullInteractiveHandler.NULL_INSTANCE;

    /**
     * Font
     */
    private Font font = TextNode.DEFAULT_FONT;

    /**
     * Width of columns
     */
    private double colWidth;

    /**
     * Height of rows, this is used both for value cells and header
     */
    private double rowHeight = 23;

    /**
     * Do not calculate row heights
     */
    private boolean fixedRowHeight = false;

    /**
     * Whether to show column headers if present
     */
    private boolean showColumnHeadersIfPresent = false;


    /**
     * Sets table model
     *
     * @param tableModel Table model
     * @return builder
     */
    public Builder tableModel(final TableModel tableModel) {
      this.tableModel = tableModel;
      return this;
    }

    /**
     * Sets layout model
     *
     * @param layoutModel Layout model
     * @return builder
     */
    public Builder layoutModel(final TableLayoutModel layoutModel) {
      this.layoutModel = layoutModel;
      return this;
    }

    /**
     * Sets editor
     *
     * @param editor Editor
     * @return builder
     */
    public Builder editor(final AbstractGraphicsEditor<?> editor) {
      this.editor = editor;
      return this;
    }

    /**
     * Sets manager
     *
     * @param manager Manager
     * @return builder
     */
    public Builder manager(final WorkbenchManager manager) {
      this.manager = manager;
      return this;
    }

    /**
     * Sets interactive handler
     *
     * @param interactiveHandler Interactive handler
     * @return builder
     */
    public Builder interactiveHandler(final InteractiveHandler interactiveHandler) {
      this.interactiveHandler = interactiveHandler;
      return this;
    }

    /**
     * Sets font
     *
     * @param font Font
     * @return builder
     */
    public Builder font(final Font font) {
      this.font = font;
      return this;
    }

    /**
     * Sets width of columns
     *
     * @param colWidth Column with
     * @return builder
     */
    public Builder colWidth(final double colWidth) {
      // This must be set to a positive width. It divides x positions in drawing and hit testing,
      // and the wrap width is this less 6.
      this.colWidth = colWidth;
      return this;
    }

    /**
     * Sets heights of rows; row height set here is minimum if row calculation is active
     *
     * @param rowHeight Row height
     * @return builder
     */
    public Builder rowHeight(final double rowHeight) {
      // When rows are measured this is the minimum height, and it is also the initial header
      // height. Values are rounded up to whole units.
      this.rowHeight = rowHeight;
      return this;
    }

    /**
     * Sets fixedRowHeight
     *
     * @param fixedRowHeight Fixed row height
     * @return builder
     */
    public Builder fixedRowHeight(final boolean fixedRowHeight) {
      this.fixedRowHeight = fixedRowHeight;
      return this;
    }

    /**
     * Sets show column headers if present
     *
     * @param showColumnHeadersIfPresent true if column headers should be shown if present
     * @return builder
     */
    public Builder showColumnHeadersIfPresent(final boolean showColumnHeadersIfPresent) {
      this.showColumnHeadersIfPresent = showColumnHeadersIfPresent;
      return this;
    }

    /**
     * Gets the table node
     *
     * @return Table node
     */
    public TableNode finish() {
      // Every call creates a new node that registers listeners on the given models, released only
      // by cleanup.
      return new TableNode(tableModel, layoutModel, editor, manager, interactiveHandler, colWidth, rowHeight,
          fixedRowHeight, font, showColumnHeadersIfPresent);
    }
  }
  /**
   * Default color for header in table
   */
  private static final Color HEADER_FOREGROUND_COLOR = Color.BLACK;
  /**
   * Default color for foreground in table
   */
  private static final Color DEFAULT_FOREGROUND_COLOR = Color.BLACK;
  /**
   * Color for rendering invisible stuff, as used in UI
   */
  private static final Color INVISIBLE = UIManager.getColor("Table.background");
  /**
   * Padding below and above text
   */
  private static final double CELL_PADDING = 3;
  /**
   * Index for header
   */
  private static final int INDEX_HEADER = -1;
  /**
   * Index for invalid selection
   */
  private static final int INDEX_OUT_OF_RANGE = -2;
  /**
   * Zero index, used for contents start
   */
  private static final int INDEX_CONTENTS_START = 0;
  /*
   * Sizes
   */
  /**
   * Height of rows
   */
  private final double rowHeight;
  /**
   * Width of columns
   */
  private final double colWidth;

  /*
   * State
   */
  /**
   * Heights of the different rows
   */
  private RowHeights rowHeights;
  /**
   * Whether column header should be shown
   */
  private boolean showColHeader = false;
  /**
   * Whether row header should be shown
   */
  private boolean showRowHeader = false;
  /**
   * Selection helper
   */
  private final Selection selection = new Selection();

  /*
   * Cached stuff
   */
  /**
   * Cache for text, mapping string to node, one map per alignment index
   */
  private final List<Map<String, TextNode>> textNodeCache = Arrays.asList(new HashMap<>(), new HashMap<>(),
      new HashMap<>());
  /**
   * Stamp to repaint rectangle with
   */
  private final RectangleNode rectangleRubberStamp;
  /**
   * Table model listener
   */
  private final TableModelListener tableModelListener;
  /**
   * Table model
   */
  private final TableModel tableModel;
  /**
   * Color model listener
   */
  private final TableLayoutModelListener colorModelListener;
  /**
   * Table layout model
   */
  private final TableLayoutModel layoutTableModel;
  /**
   * Workbench manager, for action updates
   */
  private final WorkbenchManager manager;
  /**
   * Editor, to refresh on model changes
   */
  private final AbstractGraphicsEditor<?> editor;
  /**
   * Interactive handler
   */
  private final InteractiveHandler interactiveHandler;
  /**
   * Select all action
   */
  private final Action selectAllAction;
  /**
   * Clear selection action
   */
  private final Action clearSelectionAction;
  /**
   * Fixed row height
   */
  private boolean fixedRowHeight;
  /**
   * Font
   */
  private Font font = TextNode.DEFAULT_FONT;

  /**
   * Cleanup hook
   */
  @Override
  public void cleanup() {
    // Detaches the listeners added in the constructor, so the models no longer call back into this
    // node or its editor.
    this.tableModel.removeTableModelListener(this.tableModelListener);
    this.layoutTableModel.removeTableLayoutModelListener(this.colorModelListener);
  }

  /**
   * Creates new scalable node for a table
   *
   * @param tableModel             Table to be displayed
   * @param colorModel             Color model for table
   * @param editor                 Editor
   * @param manager                Manager
   * @param interactiveHandler     Interactive handler
   * @param colWidth               Column width
   * @param rowHeight              Row height, this is minimum if row height calculation is active
   * @param fixedRowHeight         Fixed row height
   * @param font                   Font to be used for text
   * @param showColumnHeaderIfPresent Whether column headers should be shown if present
   */
  protected TableNode(final TableModel tableModel, final TableLayoutModel colorModel,
      final AbstractGraphicsEditor<?> editor, final WorkbenchManager manager,
      InteractiveHandler interactiveHandler, final double colWidth, final double rowHeight,
      final boolean fixedRowHeight, final Font font, final boolean showColumnHeaderIfPresent) {
    super();

    /*
     * Initialize collaborators
     */
    this.tableModel = tableModel;
    this.layoutTableModel = colorModel;
    this.editor = editor;
    this.manager = manager;
    this.interactiveHandler = interactiveHandler;

    /*
     * Sizes
     */
    this.colWidth = colWidth;
    this.rowHeight = rowHeight;
    this.fixedRowHeight = fixedRowHeight;

    /*
     * Font
     */
    this.font = font;

    /*
     * Rubber stamp
     */
    this.rectangleRubberStamp = new RectangleNode(0, 1, 0, 1);

    /*
     * Determine whether to show headers
     */
    if (showColumnHeaderIfPresent) {
      // Headers are shown only when at least one column name is non-empty. This is decided before
      // the first layout, so the header height is measured.
      this.showColHeader = this.hasNonEmptyColumnHeaders(tableModel);
    }

    /*
     * Initialize row heights
     */
    this.refreshLayout();

    /*
     * Table model listener refreshing on relevant events
     */
    this.tableModelListener = new TableModelListener() {
      @Override
      public void tableChanged(final TableModelEvent e) {
        // Model events are ignored while the editor is not valid. Otherwise heights are recomputed
        // before the repaint.
        if (!editor.isValid()) {
          return;
        }
        TableNode.this.refreshLayout();
        editor.getScrollPane().repaint();
      }
    };
    tableModel.addTableModelListener(this.tableModelListener);

    /*
     * Color model listener
     */
    this.colorModelListener = new TableLayoutModelListener() {
      @Override
      public void tableLayoutModelChanged() {
        // Layout changes affect only colours, frames and alignment, so a repaint is enough and no
        // heights are recomputed.
        if (!editor.isValid()) {
          return;
        }
        editor.getScrollPane().repaint();
      }
    };
    colorModel.addTableLayoutModelListener(colorModelListener);

    /*
     * Actions
     */
    this.clearSelectionAction = new AbstractAction("ClearSelection") {

      /**
       * For serialization purposes
       */
      private static final long serialVersionUID = 2439587656425297635L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        TableNode.this.selection.clear();

      }

    };
    this.selectAllAction = new AbstractAction("SelectAll") {

      /**
       * For serialization purposes
       */
      private static final long serialVersionUID = 8450022891330263428L;

      @Override
      public void actionPerformed(final ActionEvent e) {
        TableNode.this.selection.selectAll();
      }

    };

    /*
     * Mouse handler
     */
    this.addMouseInputListener(editor.decorateWithAutoPan(new MouseInputAdapter() {

      @Override
      public void mousePressed(final MouseEvent event) {
        if (!editor.isValid()) {
          return;
        } else if (event.getButton() != MouseEvent.BUTTON1) {
          return;
        }

        final ClcMouseEvent me = ClcMouseEvent.cast(event);
        final int row = TableNode.this.getRowAtY(me.getDoubleY());
        final int col = TableNode.this.getColAtX(me.getDoubleX());
        // In hyperlink mode a click goes to the handler. When the handler reports that no
        // navigation happened, or the position is not a link, the click selects instead.
        if (editor.getMouseMode() == MouseMode.HYPERLINK_MODE) {
          if (this.isActuallyClickable(row, col, me)) {
            boolean cellClicked = interactiveHandler.cellClicked(row, col);
            if (!cellClicked) {
              // if click did not result in navigation, select instead
              this.handleSelection(row, col, me);
            }
          } else {
            // if not interactive, but regular cell, handle selection instead
            this.handleSelection(row, col, me);
          }
        }

        if (editor.getMouseMode() == MouseMode.SELECT_MODE) {
          this.handleSelection(row, col, me);
        }
      }

      private void handleSelection(final int row, final int col, final ClcMouseEvent me) {
        // A click outside the table clears the selection. Shift extends from the existing anchor,
        // and any other click starts a new selection at the clicked cell.
        if ((row == INDEX_OUT_OF_RANGE) || (col == INDEX_OUT_OF_RANGE)) {
          TableNode.this.selection.clear();
        } else if (TableNode.this.selection.isActive() && me.isShiftDown()) {
          TableNode.this.selection.expandSelection(row, col);
        } else {
          TableNode.this.selection.startSelection(row, col);
        }
      }

      @Override
      public void mouseMoved(final MouseEvent e) {
        // Static tables skip hit testing on every move. The hyperlink cursor mode is only ever set
        // here.
        if (!interactiveHandler.isAnyCellInteractive()) {
          // if the table is static, none of the cells are interactive
          return;
        }

        // set correct mouse mode depending on whether current position is interactive
        final ClcMouseEvent me = ClcMouseEvent.cast(e);
        final int row = TableNode.this.getRowAtY(me.getDoubleY());
        final int col = TableNode.this.getColAtX(me.getDoubleX());
        if (this.isActuallyClickable(row, col, me)) {
          // The mode is registered under this listener, and mouseExited resets it when the pointer
          // leaves.
          editor.setMouseMode(this, MouseMode.HYPERLINK_MODE);
        } else {
          editor.setMouseMode(this, null);
        }
      }

      @Override
      public void mouseExited(final MouseEvent e) {
        editor.setMouseMode(this, null);
      }

      /**
       * Gets if cell is actually clickable; requires both that interactive handler gives true, and that the actual position is inside the cell text.
       *
       * @param row Row
       * @param col Column
       * @param me  Mouse event
       * @return {@code true} if cell is clickable, {@code false} otherwise
       */
      private boolean isActuallyClickable(final int row, final int col, final ClcMouseEvent me) {
        // A cell counts as a link only in base select mode, only for content cells (not headers),
        // only when the handler allows it, and only when the pointer falls inside the text
        // bounding box rather than anywhere in the cell.
        if (MouseMode.SELECT_MODE != editor.getBaseMouseMode()) {
          // don't handle if base mode is not select mode
          return false;
        } else if (row < INDEX_CONTENTS_START || col < INDEX_CONTENTS_START) {
          // not in contents
          return false;
        } else if (!interactiveHandler.isCellClickable(row, col)) {
          // not interactive in model
          return false;
        } else {
          final TextNode textNode = TableNode.this.getCellTextNode(row, col);
          final double x = me.getDoubleX();
          final double y = me.getDoubleY();
          final int firstColIndex = TableNode.this.showRowHeader ? INDEX_HEADER : INDEX_CONTENTS_START;
          // The cell origin is accumulated from the first shown column and row, and the text
          // bounding box is offset by it.
          final double colStart = (col - firstColIndex) * TableNode.this.colWidth;
          final int firstRowIndex = TableNode.this.showColHeader ? INDEX_HEADER : INDEX_CONTENTS_START;
          double rowStart = TableNode.this.rowHeights.getPosition(firstRowIndex);
          for (int curRow = firstRowIndex; curRow < row; curRow++) {
            final double rowHeight = TableNode.this.rowHeights.getSize(curRow);
            rowStart += rowHeight;
          }

          final TextNode.BoundingBox boundingBox = textNode.getTextBoundingBox();
          final double minXInTable = colStart + boundingBox.getMinX();
          final double maxXInTable = colStart + boundingBox.getMaxX();
          final double minYInTable = rowStart + boundingBox.getMinY();
          final double maxYInTable = rowStart + boundingBox.getMaxY();

          if (x < minXInTable) {
            return false;
          } else if (maxXInTable < x) {
            return false;
          } else if (y < minYInTable) {
            return false;
          } else if (maxYInTable < y) {
            return false;
          } else {
            return true;
          }
        }
      }

      @Override
      public void mouseDragged(final MouseEvent event) {
        if (!editor.isValid()) {
          return;
        } else if (editor.getMouseMode() != MouseMode.SELECT_MODE) {
          return;
        }
        // Dragging only extends a selection that a press already started. Positions outside the
        // table are ignored, so the selection keeps its last in-range end.
        if ((event.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) > 0) {
          final ClcMouseEvent me = (ClcMouseEvent) event;
          if (!TableNode.this.selection.isActive()) {
            return;
          }
          final int row = TableNode.this.getRowAtY(me.getDoubleY());
          final int col = TableNode.this.getColAtX(me.getDoubleX());

          if ((row != INDEX_OUT_OF_RANGE) && (col != INDEX_OUT_OF_RANGE)) {
            TableNode.this.selection.expandSelection(row, col);
          }
        }
      }

    }));
  }

  /**
   * Gets if table model has any non-empty column headers
   *
   * @param tableModel Table model to use
   * @return {@code true} if any column header is non-empty, {@code false} otherwise
   */
  private boolean hasNonEmptyColumnHeaders(final TableModel tableModel) {
    boolean showColumnHeaders = false;
    for (int i = 0; i < tableModel.getColumnCount(); i++) {
      // The name is checked for both null and empty, so models returning null names count as
      // having no headers.
      if ((tableModel.getColumnName(i) != null) && (tableModel.getColumnName(i).length() > 0)) {
        showColumnHeaders = true;
        break;
      }
    }
    return showColumnHeaders;
  }

  /**
   * Redefines which headers to show
   *
   * @param showColHeader Show column header
   * @param showRowHeader Show row header
   */
  public void setShowHeaders(final boolean showColHeader, final boolean showRowHeader) {
    this.showColHeader = showColHeader;
    this.showRowHeader = showRowHeader;
  }

  /**
   * Gets if table has a selection
   */
  @Override
  public boolean hasSelection() {
    return this.selection.isActive();
  }

  /**
   * Clears the selection and repaints
   */
  public void clearSelection() {
    this.selection.clear();
  }

  /**
   * Gets transfer handler for selection
   *
   * @return Transfer handler
   */
  public TransferHandler getTransferHandler() {
    return this.selection.getTransferHandler();
  }

  /**
   * Sets font for table
   *
   * @param font Font
   */
  public void setFont(final Font font) {
    // Null is rejected. Cached nodes get the new font without a repaint, then the heights are
    // remeasured for it.
    this.font = Objects.requireNonNull(font);
    for (final Map<?, TextNode> nodesForAlignment : textNodeCache) {
      for (final TextNode node : nodesForAlignment.values()) {
        node.setFontNoRepaint(font);
      }
    }
    refreshLayout();
  }

  /**
   * Gets the font
   *
   * @return Font
   */
  public Font getFont() {
    return font;
  }

  /**
   * Gets height of the row; includes cell padding
   *
   * @param row Row
   * @return Height of row
   */
  public double getRowHeight(final int row) {
    return this.rowHeights.getSize(row);
  }

  /**
   * Gets y-position of the row; for row -1 this is the negated header height
   *
   * @param row Row
   * @return y-position
   */
  public double getRowPosition(final int row) {
    return this.rowHeights.getPosition(row);
  }

  /**
   * Gets column width
   *
   * @return Column width
   */
  public double getColumnWidth() {
    return this.colWidth;
  }

  /**
   * Gets total width of the node
   *
   * @return width
   */
  public double getWidth() {
    // Includes the row header, which lies at negative x, left of column 0.
    return this.getTableWidth() + this.getRowHeaderWidth();
  }

  /**
   * Gets the total height of the node
   *
   * @return Height
   */
  public double getHeight() {
    // Includes the column header, which lies at negative y, above row 0.
    return this.getTableHeight() + this.getColumnHeaderHeight();
  }

  /**
   * Gets width of row header
   *
   * @return Width of row header
   */
  public double getRowHeaderWidth() {
    return this.showRowHeader ? this.colWidth : 0;
  }

  /**
   * Gets width of table, without row header
   *
   * @return Table width
   */
  public double getTableWidth() {
    return this.tableModel.getColumnCount() * this.colWidth;
  }

  /**
   * Gets height of column header
   *
   * @return Height of column header
   */
  public double getColumnHeaderHeight() {
    // With the header hidden its height counts as 0, even though a header height is still stored.
    return this.showColHeader ? this.rowHeights.getSize(INDEX_HEADER) : 0;
  }

  /**
   * Gets height of table, without column header
   *
   * @return Table height
   */
  public double getTableHeight() {
    return this.rowHeights.getTotalSize();
  }

  /**
   * Registers handlers when getting the focus
   */
  @Override
  public TransferHandler focusGained(final InputMap inputMap, final ActionMap actionMap) {
    // Ctrl+A (Command+A on macOS) and Escape are bound through the action names. focusLost removes
    // the same keys and names, so both must stay in step.
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, Platform.getControlOrCommandMask()),
        this.selectAllAction.getValue(Action.NAME));
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), this.clearSelectionAction.getValue(Action.NAME));
    actionMap.put(this.selectAllAction.getValue(Action.NAME), this.selectAllAction);
    actionMap.put(this.clearSelectionAction.getValue(Action.NAME), this.clearSelectionAction);

    // The returned handler serves copying of the current selection while the node has focus.
    return this.selection.getTransferHandler();
  }

  /**
   * Deregisters handlers when losing the focus
   */
  @Override
  public void focusLost(final InputMap inputMap, final ActionMap actionMap) {
    // Losing focus always drops the selection before the key bindings are removed.
    this.clearSelection();
    inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_A, Platform.getControlOrCommandMask()));
    inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
    actionMap.remove(this.selectAllAction.getValue(Action.NAME));
    actionMap.remove(this.clearSelectionAction.getValue(Action.NAME));
  }

  /**
   * Draws content of table
   */
  @Override
  public DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer,
      final double minX, final double maxX, final double minY, final double maxY) {

    /*
     * Discard stuff out of window
     */

    if (this.getHeight() < minY) {
      return DrawingResult.NORMAL;
    } else if (maxY < -this.getColumnHeaderHeight()) {
      return DrawingResult.NORMAL;
    } else if (this.getWidth() < minX) {
      return DrawingResult.NORMAL;
    } else if (maxX < -this.getRowHeaderWidth()) {
      return DrawingResult.NORMAL;
    }

    /*
     * Set scaling
     */
    this.rectangleRubberStamp.setEndX(this.colWidth);

    /*
     * Draw
     */
    final int firstColIndex = Math.max(this.showRowHeader ? INDEX_HEADER : INDEX_CONTENTS_START, (int) (minX / this.colWidth) - 1);
    // This bound is exclusive. One column past the visible area is included, capped at the column
    // count.
    final int lastColIndex = Math.min(this.tableModel.getColumnCount(), (int) (maxX / this.colWidth) + 1);
    // Starting from the row under minY, never above the header when it is shown, or above row 0
    // otherwise. An out-of-range index (-2) is lifted to one of these by the max.
    int row = Math.max(this.showColHeader ? INDEX_HEADER : INDEX_CONTENTS_START, this.rowHeights.getIndex(minY));
    double rowStart = this.rowHeights.getPosition(row);
    // Rows are drawn until the visible bottom or the last model row, whichever comes first.
    while ((rowStart < maxY) && (row < this.tableModel.getRowCount())) {
      final double rowHeight = this.rowHeights.getSize(row);
      this.rectangleRubberStamp.setEndY(rowHeight);
      // The row header column (-1) starts at -colWidth, left of the contents at x = 0.
      double colStart = firstColIndex * this.colWidth;

      for (int col = firstColIndex; col < lastColIndex; col++) {
        this.prepareStampsForCell(row, col);
        this.stamp(g2d, drawOutline, drawingLayer, colStart, rowStart, row, col);
        colStart += this.colWidth;
      }

      rowStart += rowHeight;
      row++;
    }
    return DrawingResult.NORMAL;
  }

  /**
   * Gets string to show for coordinates; suppresses null values and shows the row number in the row header
   *
   * @param row Row of cell
   * @param col Column of cell
   * @return String
   */
  private String getStringForCell(final int row, final int col) {
    Object value = null;
    if ((row >= INDEX_CONTENTS_START) && (col >= INDEX_CONTENTS_START)) {
      value = this.tableModel.getValueAt(row, col);
    } else if ((row == INDEX_HEADER) && (col >= INDEX_CONTENTS_START)) {
      value = this.tableModel.getColumnName(col);
    } else if ((col == INDEX_HEADER) && (row >= INDEX_CONTENTS_START)) {
      // The row header shows 1-based numbers, so row 0 shows "1". The corner cell (-1, -1) gets no
      // value and shows "".
      value = String.valueOf(row + 1);
    }
    // Null values are shown and copied as empty strings.
    return value == null ? "" : value.toString();
  }

  /**
   * Gets alignment (horizontal) for content in cell
   *
   * @param row Row of cell
   * @param col Column of cell
   * @return alignment index
   */
  private int getAlignmentForCell(final int row, final int col) {
    // Header cells always use alignment index 1. Content alignment must be 0 to 2, the range of
    // the text cache.
    if ((row >= INDEX_CONTENTS_START) && (col >= INDEX_CONTENTS_START)) {
      // normal cell content
      return this.layoutTableModel.getAlignment(row, col);
    } else {
      // header or row offset content; fixed alignment
      return 1;
    }
  }

  /**
   * Gets fill color for specific cell
   *
   * @param row Row of cell
   * @param col Column of cell
   * @return Fill color for cell, or {@code null} is filling should not be applied
   */
  private Color getFillColorForCell(final int row, final int col) {
    if ((row >= INDEX_CONTENTS_START) && (col >= INDEX_CONTENTS_START)) {
      // normal cell content
      return this.layoutTableModel.getBackgroundColor(row, col);
    } else {
      // header or row offset content
      return this.layoutTableModel.getHeaderBackgroundColor();
    }
  }

  /**
   * Gets frame color for specific cell
   *
   * @param row Row of cell
   * @param col Column of cell
   * @return Frame color for cell
   */
  private Color getFrameColorForCell(final int row, final int col) {
    if ((row >= INDEX_CONTENTS_START) && (col >= INDEX_CONTENTS_START)) {
      return this.layoutTableModel.getFrameColor(row, col);
    } else {
      return this.layoutTableModel.getHeaderFrameColor();
    }
  }

  /**
   * Gets frame width for cell
   *
   * @param row Row
   * @param col Column
   * @return Width of frame for cell
   */
  private LineWidth getFrameWidthForCell(final int row, final int col) {
    if ((row >= INDEX_CONTENTS_START) && (col >= INDEX_CONTENTS_START)) {
      return this.layoutTableModel.getFrameWidth(row, col);
    } else {
      return this.layoutTableModel.getHeaderFrameWidth();
    }
  }

  /**
   * Gets foreground color for specific cell or header
   *
   * @param row Row of cell; INDEX_HEADER for column header
   * @param col Column of cell; INDEX_HEADER for row header
   * @return Foreground color for cell
   */
  private Color getForegroundColorForCell(final int row, final int col) {
    // Clickable cells always use the link colour, whatever the layout model returns for them.
    if ((row >= INDEX_CONTENTS_START) && (col >= INDEX_CONTENTS_START)) {
      // normal cell content
      if (this.interactiveHandler.isCellClickable(row, col)) {
        // clickable cell
        return ReportLinkNode.LINK_COLOR;
      } else {
        // non-clickable cell
        return this.layoutTableModel.getForegroundColor(row, col);
      }
    } else {
      // header or row offset content
      return HEADER_FOREGROUND_COLOR;
    }
  }

  /**
   * Prepares rubber stamp for cell
   *
   * @param row Row of cell; INDEX_HEADER for column header
   * @param col Column of cell; INDEX_HEADER for row header
   */
  private void prepareStampsForCell(final int row, final int col) {
    // The one rectangle stamp is reused for every cell, so its cached shapes are dropped before
    // the colours and frames of this cell are applied.
    this.rectangleRubberStamp.invalidateShapes(true, true);

    final Color fillColor = this.getFillColorForCell(row, col);
    this.rectangleRubberStamp.setFillColor(fillColor);

    final LineWidth frameWidth = getFrameWidthForCell(row, col);
    // A null frame width leaves the stroke and frame settings of the previously stamped cell in
    // place.
    if (frameWidth != null) {
      final Stroke stroke = LineType.LINE.createStroke(frameWidth);
      this.rectangleRubberStamp.setStroke(stroke);

      final Color frameColorForCell = this.getFrameColorForCell(row, col);
      // A null frame colour means invisible framing. Only vertical lines are drawn, in the table
      // background colour from the UI defaults.
      if (frameColorForCell == null) {
        /*
         * Invisible frames drawn only vertically
         */
        DefaultTableDisplayConstants.assertOnlyVerticalFrameWhenInvisible();
        this.rectangleRubberStamp.setFrameColor(INVISIBLE);
        this.rectangleRubberStamp.setVerticalFrame(true);
        this.rectangleRubberStamp.setHorizontalFrame(false);

        // This applies only to the last content row when column headers are shown and the row has
        // no fill. Its bottom edge is drawn in the header background colour to close the table.
        if ((row == tableModel.getRowCount() - 1) && showColHeader && fillColor == null) {
          // last unfilled row of a table with headers; draw bottom line in header background color
          DefaultTableDisplayConstants.assertTrailingFrameWithHeaderColor();
          Color headerBackgroundColor = layoutTableModel.getHeaderBackgroundColor();
          this.rectangleRubberStamp.setBottomFrame(true);
          this.rectangleRubberStamp.setBottomFrameColor(headerBackgroundColor);
        }
      } else {
        /*
         * Frames drawn all around with predefined color
         */
        this.rectangleRubberStamp.setFrameColor(frameColorForCell);
        this.rectangleRubberStamp.setFrame(true);
      }
    }
  }

  /**
   * @param drawOutline Whether to draw outline
   * @param drawingLayer The layer being drawn
   * @param colStart Start of column
   * @param rowStart Start of row
   * @param row Row of cell; INDEX_HEADER for column header
   * @param col Column of cell; INDEX_HEADER for row header
   */
  private void stamp(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer,
      final double colStart, final double rowStart, final int row, final int col) {
    // The transform is copied once, so the rectangle, the text and the selection overlay are each
    // drawn from the same base transform.
    final AffineTransform initialTransform = (AffineTransform) g2d.getTransform().clone();

    // draw shapes
    this.rectangleRubberStamp.setScalableOffset(colStart, rowStart);
    this.rectangleRubberStamp.draw(g2d, drawOutline, drawingLayer, initialTransform);

    // draw text
    final TextNode cellTextNode = this.getCellTextNode(row, col);
    // Empty text, such as null values or the header corner, is not drawn.
    if (cellTextNode.getText().length() > 0) {
      cellTextNode.setScalableOffset(colStart + CELL_PADDING, rowStart + CELL_PADDING);
      cellTextNode.draw(g2d, drawOutline, drawingLayer, initialTransform);
    }

    // draw selection
    if (this.selection.isSelected(row, col)) {
      // The selection is an overlay drawn after the text by refilling the same stamp. The next
      // cell resets the fill colour in prepareStampsForCell.
      this.rectangleRubberStamp.setFillColor(SelectionTools.getSelectionColor(this.editor, true));
      this.rectangleRubberStamp.draw(g2d, drawOutline, drawingLayer, initialTransform);
    }
  }

  /**
   * Gets row at given y-coordinate
   *
   * @param y y-coordinate (scaleable)
   * @return Row or INDEX_HEADER for column header, or INDEX_OUT_OF_RANGE
   */
  private int getRowAtY(final double y) {
    return this.rowHeights.getIndex(y);
  }

  /**
   * Gets column at given x-coordinate
   *
   * @param x x-coordinate (scaleable)
   * @return Column or INDEX_HEADER for row header, or INDEX_OUT_OF_RANGE
   */
  private int getColAtX(final double x) {
    // The row header, when shown, occupies [-colWidth, 0). When it is hidden its width is 0, so
    // every negative x is out of range.
    if (x < -this.getRowHeaderWidth()) {
      return INDEX_OUT_OF_RANGE;
    } else if (x < 0) {
      // row header
      return INDEX_HEADER;
    } else {
      // table contents
      final double col = x / this.colWidth;
      if ((0 <= col) && (col < this.tableModel.getColumnCount())) {
        return (int) col;
      } else {
        return INDEX_OUT_OF_RANGE;
      }
    }
  }

  /**
   * Refreshes layout, including row heights
   */
  private void refreshLayout() {

    /*
     * Initialize heights of rows based on a simple prototype
     */
    this.rowHeights = new RowHeights(this.tableModel.getRowCount(), rowHeight);
    if (this.fixedRowHeight) {
      return;
    }

    /*
     * Calculate heights for row headers and table contents
     */
    for (int row = this.showColHeader ? INDEX_HEADER : INDEX_CONTENTS_START; row < this.tableModel.getRowCount();
        row++) {
      double rowHeight = 0;
      for (int col = this.showRowHeader ? INDEX_HEADER : INDEX_CONTENTS_START; col < this.tableModel
          .getColumnCount();
          col++) {
        // The stamp is prepared for the cell before its text node is measured, in the same order
        // as when drawing.
        this.prepareStampsForCell(row, col);
        // A row's height is its tallest cell text plus padding above and below. A 17-high text
        // gives 17 + 2 * 3 = 23.
        rowHeight = Math.max(rowHeight, this.getCellTextNode(row, col).getHeight() + 2 * CELL_PADDING);
      }
      // Index -1 sets the header height. Values not above the default are dropped by setSize.
      this.rowHeights.setSize(row, rowHeight);
    }
  }

  /**
   * Gets cached text node for specific cell
   *
   * @param row Row; 0-based index, or INDEX_HEADER
   * @param col Column; 0-based index, or INDEX_HEADER
   * @return Text node
   */
  private TextNode getCellTextNode(final int row, final int col) {
    // get alignment and text
    final int alignment = this.getAlignmentForCell(row, col);
    final String textString = this.getStringForCell(row, col);

    // get text, and set colour
    final TextNode cellTextNode = this.textNodeCache.get(alignment).computeIfAbsent(textString, (text) ->
        new TextNode(text, (float) (this.colWidth - 2 * CELL_PADDING), this.font, alignment));
    // The colour is set on every fetch because a cached node may be shared by cells with different
    // foreground colours.
    cellTextNode.setColorNoRepaint(this.getForegroundColorForCell(row, col));
    return cellTextNode;
  }

  /**
   * Gets builder for this table
   *
   * @return Builder for this table
   */
  public static Builder begin() {
    return new Builder();
  }

  /**
   * Maintains selection
   */
  private final class Selection {

    /**
     * Transfer handler, for copying; cut/paste is not supported
     */
    private final TransferHandler transferHandler;

    /*
         * State
         */
    /**
     * Whether selection is active
     */
    private boolean active;
    /**
     * Anchor row of selection
     */
    private int anchorRow;
    /**
     * Anchor column of selection
     */
    private int anchorCol;
    /**
     * End of selection row; may be smaller or larger than anchor
     */
    private int endRow;
    /**
     * End of selection column; may be smaller or larger than anchor
     */
    private int endCol;

    /**
     * Creates new selection
     */
    private Selection() {
      super();

      /*
       * Create
       */
      this.transferHandler = new TransferHandler() {

        /**
         * For serialization purposes
         */
        private static final long serialVersionUID = -8837873578568079030L;

        @Override
        public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
          // import not supported
          return false;
        }

        @Override
        public int getSourceActions(final JComponent c) {
          // Only copy is offered, and canImport refuses every import, so the table cannot receive
          // data.
          return TransferHandler.COPY;
        }

        @Override
        protected Transferable createTransferable(final JComponent c) {
          // The text is built when the transferable is created, so later selection changes do not
          // alter copied data.
          final String data = Selection.this.getTabDelimitedSelection();
          return new Transferable() {
            @Override
            public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException {
              // Only the plain string flavour is served. Any other flavour throws
              // UnsupportedFlavorException.
              if (DataFlavor.stringFlavor.equals(flavor)) {
                return data;
              } else {
                throw new UnsupportedFlavorException(flavor);
              }
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
              return new DataFlavor[] {DataFlavor.stringFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(final DataFlavor flavor) {
              return DataFlavor.stringFlavor.equals(flavor);
            }
          };
        }

      };
    }

    /*
         * Senders
         */
    /**
     * Creates new selection
     *
     * @param row Row
     * @param col Column
     */
    void startSelection(final int row, final int col) {
      this.anchorRow = row;
      this.anchorCol = col;
      this.endRow = row;
      this.endCol = col;
      this.active = true;
      // Activation refreshes the clipboard actions, and the repaint shows the new single-cell
      // selection.
      this.activate();
      this.repaint();
    }

    /*
         * Status check
         */
    /**
     * Gets if selection is active
     *
     * @return {@code true} if active, {@code false} otherwise
     */
    boolean isActive() {
      return this.active;
    }

    /**
     * Gets transfer handler for selection
     *
     * @return Transfer handler
     */
    TransferHandler getTransferHandler() {
      return this.transferHandler;
    }

    /**
     * Expands selection
     *
     * @param row Row
     * @param col Column
     */
    void expandSelection(final int row, final int col) {
      this.endRow = row;
      this.endCol = col;
      // The anchor stays fixed. Only the moving end changes, and active is left as it is.
      this.repaint();
    }

    /**
     * Gets if cell is selected
     *
     * @param row Row
     * @param col Column
     * @return {@code true} if cell is selected, {@code false} otherwise
     */
    boolean isSelected(final int row, final int col) {
      // Bounds are normalised, so dragging up or left selects the same rectangle as dragging down
      // or right. Header indices (-1) are selectable.
      return this.active && (this.fromCol() <= col) && (col <= this.toCol()) && (this.fromRow() <= row) &&
          (row <= this.toRow());
    }

    /**
     * Clears the selection
     */
    void clear() {
      this.deactivate();
      this.repaint();
    }

    /**
     * Selects everything
     */
    void selectAll() {
      // Select all includes the header row and column only when they are shown.
      this.anchorRow = TableNode.this.showColHeader ? INDEX_HEADER : INDEX_CONTENTS_START;
      this.anchorCol = TableNode.this.showRowHeader ? INDEX_HEADER : INDEX_CONTENTS_START;
      // The selection spans up to the last row and last column of the model.
      this.endRow = TableNode.this.tableModel.getRowCount() - 1;
      this.endCol = TableNode.this.tableModel.getColumnCount() - 1;
      this.activate();
      this.repaint();
    }

    /**
     * Activates selection without repainting
     */
    private void activate() {
      this.active = true;
      // Clipboard actions are refreshed whenever the selection turns on or off, so the copy
      // action's enabled state follows it.
      TableNode.this.manager.getActionManager().updateClipBoardActions();
    }

    /**
     * Repaints
     */
    private void repaint() {
      TableNode.this.editor.getScrollPane().repaint();
    }

    /**
     * Deactivates selection
     */
    private void deactivate() {
      this.active = false;
      TableNode.this.manager.getActionManager().updateClipBoardActions();
    }

    /**
     * Gets tab-delimited selection
     *
     * @return String with tab-delimited content, where null values are replaced by empty strings
     */
    private String getTabDelimitedSelection() {
      // Each cell is followed by a tab, including the last in a row, and each row ends with a
      // newline. A 2 x 2 selection of a, b / c, d gives "a\tb\t\nc\td\t\n". Header cells give the
      // column names and 1-based row numbers.
      if (!this.active) {
        return "";
      } else {
        final StringBuffer result = new StringBuffer();
        // Anchor and end may be in any order, so iteration runs over the normalised bounds from
        // fromRow/toRow and fromCol/toCol.
        for (int row = this.fromRow(); row <= this.toRow(); row++) {
          for (int col = this.fromCol(); col <= this.toCol(); col++) {
            result.append(TableNode.this.getStringForCell(row, col));
            result.append("\t");
          }
          result.append("\n");
        }

        return result.toString();
      }
    }

    /**
     * Gets leftmost column
     *
     * @return Leftmost column
     */
    private int fromCol() {
      return Math.min(this.anchorCol, this.endCol);
    }

    /**
     * Gets rightmost column
     *
     * @return Rightmost column
     */
    private int toCol() {
      return Math.max(this.anchorCol, this.endCol);
    }

    /**
     * Gets uppermost row
     *
     * @return Uppermost row
     */
    private int fromRow() {
      return Math.min(this.anchorRow, this.endRow);
    }

    /**
     * Gets lowermost row
     *
     * @return Lowermost row
     */
    private int toRow() {
      return Math.max(this.anchorRow, this.endRow);
    }
  }

  /**
   * Stores row layout, in two parts, for header size and general row size; always converts to int to work properly
   * with SizeSequence
   */
  private static class RowHeights {

    /**
     * Number of rows
     */
    private final int rowCount;
    /**
     * Default row height for non-header rows (converted to int)
     */
    private int defaultRowHeight;
    /**
     * Heights of column headers (converted to int)
     */
    private int colHeaderHeight;

    /**
     * Backed by SizeSequence only if any row heights are larger than the default size
     */
    private SizeSequence sizes;

    /**
     * Creates new row height calculator without row heights specified
     *
     * @param rowCount         Number of rows
     * @param defaultRowHeight Default row height for non-header rows
     */
    RowHeights(final int rowCount, final double defaultRowHeight) {
      super();
      this.rowCount = rowCount;
      this.defaultRowHeight = toInt(defaultRowHeight);
      this.colHeaderHeight = this.defaultRowHeight;
    }

    /**
     * Sets row height
     *
     * @param index Row index; -1 for column header
     * @param size  Row height
     */
    void setSize(final int index, final double size) {
      final int intSize = toInt(size);
      // Heights at or below the default are ignored, so the builder's row height acts as a minimum
      // and rows never shrink below it. With a default of 23, a measured 20 leaves the row at 23
      // and a measured 30 raises it to 30.
      if (intSize <= this.defaultRowHeight) {
        // not larger than default
      } else if (index == -1) {
        this.colHeaderHeight = intSize;
      } else {
        if (this.sizes != null) {
          // has other row heights; just set
          this.sizes.setSize(index, intSize);
        } else {
          // switch to using size-sequences
          this.sizes = new SizeSequence(this.rowCount, this.defaultRowHeight);
          this.sizes.setSize(index, intSize);
        }
      }
    }

    /**
     * Gets height of the row with given index
     *
     * @param index Row index; -1 for column header
     * @return Row height
     */
    double getSize(final int index) {
      if (index == -1) {
        return this.colHeaderHeight;
      } else {
        if (this.sizes == null) {
          // using default row height for all rows
          return this.defaultRowHeight;
        } else {
          // using row heights as defined
          return this.sizes.getSize(index);
        }
      }
    }

    /**
     * Gets index of row at the given position
     *
     * @param y Position
     * @return Row at this position; -1 for header or -2 for outside
     */
    int getIndex(final double y) {
      // Positions from minus the header height up to 0 are the header, which sits above y = 0.
      // Anything further up is outside.
      if (y < -this.colHeaderHeight) {
        return INDEX_OUT_OF_RANGE;
      } else if (y < 0) {
        return INDEX_HEADER;
      } else if (this.sizes == null) {
        // using default row height for all rows
        final double row = y / this.defaultRowHeight;
        if ((0 <= row) && (row < this.rowCount)) {
          return (int) row;
        } else {
          return INDEX_OUT_OF_RANGE;
        }
      } else {
        // using row heights as defined
        int index = this.sizes.getIndex(toInt(y));
        if ((0 <= index) && (index < this.rowCount)) {
          return index;
        } else {
          return INDEX_OUT_OF_RANGE;
        }
      }
    }

    /**
     * Gets the position of row with given index
     *
     * @param index Row index
     * @return Position of row
     */
    double getPosition(final int index) {
      if (index == -1) {
        // The header is placed above the contents, so its position is the negated header height. A
        // header of 23 starts at -23.
        return -this.colHeaderHeight;
      } else if (this.sizes == null) {
        // using default row height for all rows
        return index * this.defaultRowHeight;
      } else {
        // using row heights as defined
        return this.sizes.getPosition(index);
      }
    }

    /**
     * Gets total size of all rows
     *
     * @return Total size
     */
    double getTotalSize() {
      if (this.sizes == null) {
        // using default row height for all rows
        return this.rowCount * this.defaultRowHeight;
      } else {
        // using row heights as defined
        return this.sizes.getPosition(this.rowCount - 1) + this.sizes.getSize(this.rowCount - 1);
      }
    }

    /**
     * Converts given double to int, rounding up
     *
     * @param d Double
     * @return Integer
     */
    private static int toInt(final double d) {
      // Rounds up, so a measured 22.1 becomes 23 and a text line is never clipped by truncation.
      return (int) Math.ceil(d);
    }
  }
}

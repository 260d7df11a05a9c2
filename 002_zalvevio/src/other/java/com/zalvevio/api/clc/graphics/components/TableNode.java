/*
 * Draws a Swing TableModel as a grid of cells on a drawing canvas, reusing one text node and one
 * rectangle node as stamps that are reset and drawn again for each visible cell. refreshLayout
 * measures each cell's text to build a RowHeights, which maps between row indices and y positions.
 * The body starts at the origin, and the column header (row -1) and row header (column -1) lie at
 * negative offsets. Mouse presses and drags in select mode set a rectangular Selection, whose
 * TransferHandler exports the cells as tab-delimited text. Key bindings are installed on focus
 * gain and removed on focus loss, and cleanup must be called to detach the model listeners.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SizeSequence;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class TableNode extends ChildDrawingNode implements Focusable {
    private static final Color HEADER_FILL_COLOR = Color.LIGHT_GRAY;
    private static final Color HEADER_STROKE_COLOR = Color.BLACK;
    private static final Color DEFAULT_FILL_COLOR = null;
    private static final Color DEFAULT_STROKE_COLOR = Color.BLACK;
    private static final double CELL_PADDING = 3;
    /**
     * One instance is shared by every TableNode built with the short constructor, so each of those
     * nodes adds its listener to this same list until cleanup removes it.
     */
    private static final TableLayoutModel DEFAULT_LAYOUT_TABLE_MODEL = new DefaultTableLayoutModel();

    /**
     * Minimum height for every row; a row only grows past it when its tallest cell text needs more
     * room.
     */
    private final double rowHeight;
    /**
     * Fixed width used for every column and for the row header column.
     */
    private final double colWidth;
    /**
     * Replaced as a whole by each refreshLayout call, never edited in place from outside.
     */
    private RowHeights rowHeights;
    private boolean showColHeader = false;
    private boolean showRowHeader = false;
    private final Selection selection = new Selection();

    /**
     * Reused for every cell: prepareStampsForCell sets its text, alignment and colour before each
     * measure or draw. Its width is colWidth less padding on both sides, so 100 gives 94.
     */
    private final TextNode cellRubberStamp;
    /**
     * Its end x and y are set to the column width and the current row height before cells are
     * drawn.
     */
    private final RectangleNode rectangleRubberStamp;
    private final TableModelListener tableModelListener;
    private final TableModel tableModel;
    private final TableLayoutModelListener colorModelListener;
    private final TableLayoutModel layoutTableModel;
    private final WorkbenchManager manager;
    private final AbstractGraphicsEditor editor;

    private final Action selectAllAction;
    private final Action clearSelectionAction;

    @Override
    public void cleanup() {
        tableModel.removeTableModelListener(tableModelListener);
        layoutTableModel.removeTableLayoutModelListener(colorModelListener);
    }

    public TableNode(final TableModel model, final AbstractGraphicsEditor editor, final WorkbenchManager manager, final double colWidth, final double rowHeight) {
        this(model, DEFAULT_LAYOUT_TABLE_MODEL, editor, manager, colWidth, rowHeight);
    }

    public TableNode(final TableModel tableModel, TableLayoutModel layoutTableModel, final AbstractGraphicsEditor editor,
            final WorkbenchManager manager, final double colWidth, final double rowHeight) {
        this.tableModel = tableModel;
        this.layoutTableModel = layoutTableModel;
        this.editor = editor;
        this.manager = manager;
        this.colWidth = colWidth;
        this.rowHeight = rowHeight;
        // Both stamps must exist before refreshLayout, because it calls prepareStampsForCell. Both
        // header flags are still false here, so this first layout measures only body cells.
        cellRubberStamp = new TextNode("", (float) (colWidth - (2 * CELL_PADDING)));
        rectangleRubberStamp = new RectangleNode(0, 1, 0, 1);
        refreshLayout();
        tableModelListener = new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Events that arrive while the editor is not valid are dropped without relayout or
                // repaint.
                if (!editor.isValid()) {
                    return;
                }
                // A data change can change text heights, so row heights are rebuilt before
                // repainting.
                refreshLayout();
                editor.getScrollPane().repaint();
            }
        };
        tableModel.addTableModelListener(tableModelListener);
        colorModelListener = new TableLayoutModelListener() {
            @Override
            public void tableLayoutModelChanged() {
                if (!editor.isValid()) {
                    return;
                }
                // Only colours and alignment come from this model, so it repaints without
                // recomputing row heights.
                editor.getScrollPane().repaint();
            }
        };
        layoutTableModel.addTableLayoutModelListener(colorModelListener);

        // focusGained binds these actions under their names in the focused component's input and
        // action maps.
        clearSelectionAction = new AbstractAction("ClearSelection") {
            private static final long serialVersionUID = 2439587656425297635L;

            @Override
            public void actionPerformed(ActionEvent e) {
                selection.clear();
            }
        };

        selectAllAction = new AbstractAction("SelectAll") {
            private static final long serialVersionUID = 8450022891330263428L;

            @Override
            public void actionPerformed(ActionEvent e) {
                selection.selectAll();
            }
        };

        // The adapter is wrapped by the editor's auto-pan decorator before it is registered.
        addMouseInputListener(editor.decorateWithAutoPan(new MouseInputAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (!editor.isValid()) {
                    return;
                }
                if (editor.getMouseMode() != MouseMode.SELECT_MODE) {
                    return;
                }
                if (event.getButton() == MouseEvent.BUTTON1) {
                    // The cast assumes events reaching this node are ClcMouseEvent, which supplies
                    // the double coordinates used for the lookups.
                    ClcMouseEvent mouseEvent = (ClcMouseEvent) event;
                    final int row = getRowAtY(mouseEvent.getDoubleY());
                    final int col = getColAtX(mouseEvent.getDoubleX());
                    // -2 means the point is outside the body and any shown headers, so a click
                    // there drops the selection; -1 (a header) is a valid cell.
                    if (row == -2 || col == -2) {
                        selection.clear();
                        return;
                    }
                    // Shift-click extends from the existing anchor only when a selection is
                    // active; any other click starts a new one-cell selection.
                    if (!selection.isActive() || !mouseEvent.isShiftDown()) {
                        selection.startSelection(row, col);
                    } else {
                        selection.expandSelection(row, col);
                    }
                }
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (!editor.isValid()) {
                    return;
                }
                if (editor.getMouseMode() != MouseMode.SELECT_MODE) {
                    return;
                }
                // A drag event's getButton does not identify the held button, so the extended
                // modifiers are checked for the left button.
                if ((event.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) > 0) {
                    ClcMouseEvent mouseEvent = (ClcMouseEvent) event;
                    if (!selection.isActive()) {
                        return;
                    }
                    final int row = getRowAtY(mouseEvent.getDoubleY());
                    final int col = getColAtX(mouseEvent.getDoubleX());
                    // Dragging outside the table leaves the selection at the last in-range cell.
                    if (row == -2 || col == -2) {
                        return;
                    }
                    selection.expandSelection(row, col);
                }
            }
        }));
    }

    /**
     * Only sets the flags; row heights, including the header height, stay as the last
     * refreshLayout left them.
     */
    public void setShowHeaders(final boolean showColHeader, final boolean showRowHeader) {
        this.showColHeader = showColHeader;
        this.showRowHeader = showRowHeader;
    }

    @Override
    public boolean hasSelection() {
        return selection.isActive();
    }

    public void clearSelection() {
        selection.clear();
    }

    public TransferHandler getTransferHandler() {
        return selection.getTransferHandler();
    }

    public void setFont(final Font font) {
        cellRubberStamp.setFontNoRepaint(font);
        refreshLayout();
    }

    public Font getFont() {
        return cellRubberStamp.getFont();
    }

    /**
     * Takes a row index, not a coordinate; -1 gives the column header height.
     */
    public double getRowHeight(final int y) {
        return rowHeights.getSize(y);
    }

    public double getRowPosition(final int y) {
        return rowHeights.getPosition(y);
    }

    public double getColumnWidth() {
        return colWidth;
    }

    /**
     * Includes the row header, which is drawn at negative x left of the body.
     */
    public double getWidth() {
        return getTableWidth() + getRowHeaderWidth();
    }

    public double getHeight() {
        return getTableHeight() + getColumnHeaderHeight();
    }

    public double getRowHeaderWidth() {
        return showRowHeader ? colWidth : 0;
    }

    public double getTableWidth() {
        return tableModel.getColumnCount() * colWidth;
    }

    public double getColumnHeaderHeight() {
        return showColHeader ? rowHeights.getSize(-1) : 0;
    }

    public double getTableHeight() {
        return rowHeights.getTotalSize();
    }

    @Override
    public TransferHandler focusGained(final InputMap inputMap, final ActionMap actionMap) {
        // Uses Ctrl or Command for select-all, depending on the platform mask.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, Platform.getControlOrCommandMask()), selectAllAction.getValue(Action.NAME));
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), clearSelectionAction.getValue(Action.NAME));
        actionMap.put(selectAllAction.getValue(Action.NAME), selectAllAction);
        actionMap.put(clearSelectionAction.getValue(Action.NAME), clearSelectionAction);
        // Returns the handler so the focused component can route copy requests to this node's
        // selection.
        return selection.getTransferHandler();
    }

    @Override
    public void focusLost(final InputMap inputMap, final ActionMap actionMap) {
        // The selection is cleared before the bindings go away, so no cells stay highlighted on an
        // unfocused table.
        clearSelection();
        inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_A, Platform.getControlOrCommandMask()));
        inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        actionMap.remove(selectAllAction.getValue(Action.NAME));
        actionMap.remove(clearSelectionAction.getValue(Action.NAME));
    }

    @Override
    public DrawingResult internalDraw(Graphics2D g, boolean selectedNode, DrawingLayer layer, double xMin, double xMax, double yMin, double yMax) {
        // Skips drawing when the visible y range misses the table, whose top is at minus the
        // header height.
        if (getHeight() < yMin || yMax < -getColumnHeaderHeight()) {
            return DrawingResult.NORMAL;
        }
        if (getWidth() < xMin || xMax < -getRowHeaderWidth()) {
            return DrawingResult.NORMAL;
        }
        rectangleRubberStamp.setEndX(colWidth);
        // Takes one extra column on each side of the visible range, clamped at -1 or 0 and at the
        // column count; lastCol is exclusive. With colWidth 50, xMin 120 and xMax 260, this gives
        // columns 1 through 5 unless fewer exist.
        final int firstCol = Math.max(showRowHeader ? -1 : 0, (int) (xMin / colWidth) - 1);
        final int lastCol = Math.min(tableModel.getColumnCount(), (int) (xMax / colWidth) + 1);
        // getIndex returns -2 above the header, which the max lifts to -1 when the header is shown
        // or 0 otherwise.
        int row = Math.max(showColHeader ? -1 : 0, rowHeights.getIndex(yMin));
        double rowYOffset = rowHeights.getPosition(row);
        // Stops at the first row starting at or past yMax, or after the last row.
        while (rowYOffset < yMax && row < tableModel.getRowCount()) {
            final double rowHeight = rowHeights.getSize(row);
            // The rectangle height follows each row, since rows can differ in height.
            rectangleRubberStamp.setEndY(rowHeight);
            double x = firstCol * colWidth;
            for (int col = firstCol; col < lastCol; col++) {
                prepareStampsForCell(row, col);
                stamp(g, selectedNode, layer, x, rowYOffset, selection.isSelected(row, col));
                x += colWidth;
            }
            rowYOffset += rowHeight;
            row++;
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Row -1 gives the column name and column -1 gives the 1-based row number, so row 0 shows 1.
     * The corner cell (-1, -1) and null values become an empty string.
     */
    private String getStringForCell(final int row, final int col) {
        Object value;
        value = null;
        if (row >= 0 && col >= 0) {
            value = tableModel.getValueAt(row, col);
        } else if (row == -1 && col >= 0) {
            value = tableModel.getColumnName(col);
        } else if (col == -1 && row >= 0) {
            value = String.valueOf(row + 1);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * Header cells use alignment 1, the same value the default layout model returns for every
     * column.
     */
    private int getAlignmentForCell(final int row, final int col) {
        if (row >= 0 && col >= 0) {
            return layoutTableModel.getAlignment(col);
        }
        return 1;
    }

    private Color getFillColorForCell(final int row, final int col) {
        if (row >= 0 && col >= 0) {
            return layoutTableModel.getBackgroundColor(row, col);
        }
        return HEADER_FILL_COLOR;
    }

    private Color getStrokeColorForCell(final int row, final int col) {
        if (row >= 0 && col >= 0) {
            return layoutTableModel.getForegroundColor(row, col);
        }
        return HEADER_STROKE_COLOR;
    }

    private void prepareStampsForCell(final int row, final int col) {
        // Text, alignment and colour are set without refresh, then refreshLayoutInfo runs once, so
        // that getHeight in refreshLayout reflects the new text.
        cellRubberStamp.setTextNoRefresh(getStringForCell(row, col));
        cellRubberStamp.setAlignmentNoRefresh(getAlignmentForCell(row, col));
        cellRubberStamp.setColorNoRepaint(getStrokeColorForCell(row, col));
        cellRubberStamp.refreshLayoutInfo();

        rectangleRubberStamp.invalidateShapes(true, true);
        // The frame is always black; the layout model's foreground colour applies only to the
        // text.
        rectangleRubberStamp.setFrameColor(Color.BLACK);
        rectangleRubberStamp.setFillColor(getFillColorForCell(row, col));
    }

    private void stamp(final Graphics2D g, final boolean selectedNode, final DrawingLayer layer, final double x, final double y, final boolean selected) {
        // Each draw gets a copy of the same starting transform, so the stamps are placed only by
        // their offsets.
        final AffineTransform currentTransform = (AffineTransform) g.getTransform().clone();
        rectangleRubberStamp.setScalableOffset(x, y);
        rectangleRubberStamp.draw(g, selectedNode, layer, currentTransform);
        // Cells with empty text draw only their rectangle.
        if (cellRubberStamp.getText().length() > 0) {
            cellRubberStamp.setScalableOffset(x + CELL_PADDING, y + CELL_PADDING);
            cellRubberStamp.draw(g, selectedNode, layer, currentTransform);
        }
        if (selected) {
            // Selected cells get a second rectangle pass in the selection colour. That fill stays
            // on the stamp until the next prepareStampsForCell resets it.
            rectangleRubberStamp.setFillColor(SelectionTools.getSelectionColor(editor, true));
            rectangleRubberStamp.draw(g, selectedNode, layer, currentTransform);
        }
    }

    private int getRowAtY(final double y) {
        return rowHeights.getIndex(y);
    }

    /**
     * Returns -1 for the row header area, a column index in the body and -2 elsewhere. With
     * colWidth 50, 4 columns and the row header shown, x = -10 gives -1, x = 199 gives 3 and x =
     * 200 gives -2. Without the row header, any negative x gives -2.
     */
    private int getColAtX(final double x) {
        if (x < -getRowHeaderWidth()) {
            return -2;
        }
        if (x < 0) {
            return -1;
        }
        final double scaledX = x / colWidth;
        return 0 <= scaledX && scaledX < tableModel.getColumnCount() ? (int) scaledX : -2;
    }

    private void refreshLayout() {
        // Each row's height is its tallest cell text plus padding above and below. With rowHeight
        // 20, a cell text 18 high gives 24, which is stored; 12 gives 18 and is ignored. The
        // header row is measured only when showColHeader is set.
        rowHeights = new RowHeights(tableModel.getRowCount(), rowHeight);
        for (int row = showColHeader ? -1 : 0; row < tableModel.getRowCount(); row++) {
            double maxHeight = 0;
            for (int col = showRowHeader ? -1 : 0; col < tableModel.getColumnCount(); col++) {
                prepareStampsForCell(row, col);
                final double cellHeight = cellRubberStamp.getHeight() + 2 * CELL_PADDING;
                maxHeight = Math.max(maxHeight, cellHeight);
            }
            rowHeights.setSize(row, maxHeight);
        }
    }

    /**
     * Holds integer row heights, with index -1 for the column header. A SizeSequence is only
     * created once some body row exceeds the default height; until then positions are plain
     * multiplication.
     */
    private static class RowHeights {
        private final int rowCount;
        private int defaultRowHeight;
        private int colHeaderHeight;
        private SizeSequence sizes;

        /**
         * The default height is rounded up, so 20.4 becomes 21.
         */
        RowHeights(final int rowCount, final double rowHeight) {
            this.rowCount = rowCount;
            defaultRowHeight = toInt(rowHeight);
            colHeaderHeight = defaultRowHeight;
        }

        void setSize(final int index, final double value) {
            final int size = toInt(value);
            // Sizes at or below the default are ignored, so no row, and not the header, is ever
            // shorter than the default height.
            if (size <= defaultRowHeight) {
                return;
            }
            if (index == -1) {
                colHeaderHeight = size;
                return;
            }
            if (sizes != null) {
                sizes.setSize(index, size);
                return;
            }
            // Created lazily on the first body row taller than the default, with every row
            // starting at the default height.
            sizes = new SizeSequence(rowCount, defaultRowHeight);
            sizes.setSize(index, size);
        }

        double getSize(final int index) {
            if (index == -1) {
                return colHeaderHeight;
            }
            if (sizes == null) {
                return defaultRowHeight;
            }
            return sizes.getSize(index);
        }

        /**
         * Maps a y coordinate to -1 for the header band, a row index in the body, or -2 above the
         * header or below the last row.
         */
        int getIndex(final double position) {
            if (position < -colHeaderHeight) {
                return -2;
            }
            if (position < 0) {
                return -1;
            }
            if (sizes == null) {
                final double scaledY = position / defaultRowHeight;
                // With default height 20 and 5 rows, y = 45 gives 2.25 and row 2, while y = 100
                // gives 5 and -2.
                return 0 <= scaledY && scaledY < rowCount ? (int) scaledY : -2;
            }
            // The position is rounded up before the SizeSequence lookup.
            final int index = sizes.getIndex(toInt(position));
            // Positions past the end yield an out-of-range index from the SizeSequence, which is
            // mapped to -2.
            if (0 <= index && index < rowCount) {
                return index;
            }
            return -2;
        }

        double getPosition(final int index) {
            if (index == -1) {
                // The header band sits directly above the body, starting at minus its own height.
                return -colHeaderHeight;
            }
            if (sizes == null) {
                return index * defaultRowHeight;
            }
            return sizes.getPosition(index);
        }

        double getTotalSize() {
            if (sizes == null) {
                return rowCount * defaultRowHeight;
            }
            // The end of the last row gives the total: for rows of 20, 30 and 20, this is 50 + 20
            // = 70.
            return sizes.getPosition(rowCount - 1) + sizes.getSize(rowCount - 1);
        }

        private int toInt(final double value) {
            return (int) Math.ceil(value);
        }
    }

    /**
     * Stores an anchor corner and a moving end corner, normalised by the from/to helpers so
     * dragging in any direction gives the same rectangle. Header indices of -1 can be part of it.
     */
    private final class Selection {
        /**
         * Copy only: canImport always refuses, so paste into the table is not accepted.
         */
        private final TransferHandler transferHandler = new TransferHandler() {
            private static final long serialVersionUID = -8837873578568079030L;

            @Override
            public boolean canImport(JComponent c, DataFlavor[] flavors) {
                return false;
            }

            @Override
            public int getSourceActions(JComponent c) {
                return TransferHandler.COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                // The text is captured when the transferable is created, so later selection
                // changes do not alter it.
                final String data = getTabDelimitedSelection();
                return new Transferable() {
                    @Override
                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                        if (DataFlavor.stringFlavor.equals(flavor)) {
                            return data;
                        }
                        throw new UnsupportedFlavorException(flavor);
                    }

                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] {DataFlavor.stringFlavor};
                    }

                    @Override
                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.stringFlavor.equals(flavor);
                    }
                };
            }
        };
        private boolean active;
        private int anchorRow;
        private int anchorCol;
        private int endRow;
        private int endCol;

        void startSelection(final int row, final int col) {
            anchorRow = row;
            anchorCol = col;
            endRow = row;
            endCol = col;
            active = true;
            // activate also notifies the action manager so clipboard actions follow the selection
            // state.
            activate();
            repaint();
        }

        boolean isActive() {
            return active;
        }

        TransferHandler getTransferHandler() {
            return transferHandler;
        }

        /**
         * Leaves active unchanged; callers check isActive first so an inactive selection is not
         * extended.
         */
        void expandSelection(int endRow, int endCol) {
            this.endRow = endRow;
            this.endCol = endCol;
            repaint();
        }

        boolean isSelected(final int row, final int col) {
            return active && fromCol() <= col && col <= toCol() && fromRow() <= row && row <= toRow();
        }

        void clear() {
            deactivate();
            repaint();
        }

        void selectAll() {
            // Starts from the header cells when they are shown and ends at the last body row and
            // column.
            anchorCol = showRowHeader ? -1 : 0;
            anchorRow = showColHeader ? -1 : 0;
            endCol = tableModel.getColumnCount() - 1;
            endRow = tableModel.getRowCount() - 1;
            activate();
            repaint();
        }

        private void activate() {
            active = true;
            manager.getActionManager().updateClipBoardActions();
        }

        private void repaint() {
            editor.getScrollPane().repaint();
        }

        private void deactivate() {
            active = false;
            manager.getActionManager().updateClipBoardActions();
        }

        /**
         * Every cell, including the last in a row, is followed by a tab, and every row ends with a
         * newline. A 2x2 selection of a, b, c, d gives a, tab, b, tab, newline, c, tab, d, tab,
         * newline. Header cells yield their header text.
         */
        private String getTabDelimitedSelection() {
            if (!active) {
                return "";
            }
            StringBuffer data = new StringBuffer();
            for (int row = fromRow(); row <= toRow(); row++) {
                for (int col = fromCol(); col <= toCol(); col++) {
                    data.append(getStringForCell(row, col));
                    data.append("\t");
                }
                data.append("\n");
            }
            return data.toString();
        }

        private int fromCol() {
            return Math.min(anchorCol, endCol);
        }

        private int toCol() {
            return Math.max(anchorCol, endCol);
        }

        private int fromRow() {
            return Math.min(anchorRow, endRow);
        }

        private int toRow() {
            return Math.max(anchorRow, endRow);
        }
    }

    /**
     * Supplies per-cell colours and per-column alignment for body cells only; TableNode repaints
     * when fireTableLayoutModelChanged is called.
     */
    public static interface TableLayoutModel {
        public Color getForegroundColor(int row, int col);

        public Color getBackgroundColor(int row, int col);

        public int getAlignment(int column);

        public void addTableLayoutModelListener(TableLayoutModelListener l);

        public void removeTableLayoutModelListener(TableLayoutModelListener l);

        public void fireTableLayoutModelChanged();
    }

    public static interface TableLayoutModelListener {
        public void tableLayoutModelChanged();
    }

    /**
     * Returns fixed colours and alignment 1 for every cell, and keeps listeners in a list that
     * fireTableLayoutModelChanged walks in the order they were added.
     */
    public static class DefaultTableLayoutModel implements TableLayoutModel {
        private final List<TableLayoutModelListener> listeners = new ArrayList<TableLayoutModelListener>();

        @Override
        public Color getBackgroundColor(int row, int col) {
            return DEFAULT_FILL_COLOR;
        }

        @Override
        public Color getForegroundColor(int row, int col) {
            return DEFAULT_STROKE_COLOR;
        }

        @Override
        public int getAlignment(int column) {
            return 1;
        }

        @Override
        public final void addTableLayoutModelListener(TableLayoutModelListener l) {
            listeners.add(l);
        }

        @Override
        public final void removeTableLayoutModelListener(TableLayoutModelListener l) {
            listeners.remove(l);
        }

        @Override
        public final void fireTableLayoutModelChanged() {
            for (TableLayoutModelListener l : listeners) {
                l.tableLayoutModelChanged();
            }
        }
    }
}

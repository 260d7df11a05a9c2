/*
 * Builds a side panel that lets the user show, hide and reorder a table's columns through a
 * TableSidePanelModel. A JList holds one Column panel per model column, in the model's display
 * order, and each panel has a move indicator, a check box and a name. Ticking a box or pressing
 * either button calls the model's column-used setters, and a drag and drop inside the list calls
 * moveColumn. The list only paints the Column panels as renderers, so ColumnListMouseListener
 * replays each list mouse event on the Column under the pointer, in that cell's coordinates, and
 * this drives hover, cursor and click behaviour. Model changes come back through updateUI, which
 * rebuilds the rows when the column count differs and otherwise re-points each row at the model
 * column now in its position.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.util.ColorToolsInternal;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.commons.lang3.StringUtils;

public class TableSidePanelView extends SidePanelView {

    private static final long serialVersionUID = -1185110720119691601L;

    /**
     * Shown beside a row's check box while the row is highlighted as draggable; otherwise
     * TRANSPARENT_ICON, of the same 16 size, takes its place so the row layout does not shift.
     */
    private static final Icon MOVE_INDICATOR_ICON = new DefaultClcIcon("buttons/move_updown_arrow")
            .deriveIconVariant(ClcIconSize.size16, ClcIconType.NORMAL);

    private static final Icon TRANSPARENT_ICON = EmptyIcon.getInstance().deriveIconVariant(ClcIconSize.size16,
            ClcIconType.NORMAL);

    /**
     * Cursor shown while the pointer is over a row but outside its check box; over the check box
     * DEFAULT_CURSOR is used instead.
     */
    private static final Cursor DRAG_CURSOR = AbstractGraphicsEditor.grabCursor;

    private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    private final StandardLayout panel;
    private final ColumnList columnList;
    private final ColumnListModel<Column> columnListModel = new ColumnListModel<>();
    /**
     * Rows in list position order, kept in step with columnListModel so updateUI can index them
     * directly.
     */
    private final List<Column> columns = new ArrayList<>();
    private final TableSidePanelModel sidePanelModel;

    public TableSidePanelView(TableSidePanelModel sidePanelModel) {
        super(sidePanelModel);

        this.sidePanelModel = sidePanelModel;

        // set panel layout
        panel = new StandardLayout();
        columnList = new ColumnList(sidePanelModel, columnListModel);

        panel.addComp(columnList);

        // columnList must exist before rows are built, because each Column keeps it for cursor and
        // tooltip changes.
        repopulateCheckBoxPanel();

        JButton noneBut = new JButton("Deselect All");
        noneBut.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The check boxes only show the new state once updateUI re-reads the model, since
                // nothing else sets them.
                TableSidePanelView.this.sidePanelModel.setColumnUsedAll(false);
            }
        });

        JButton allBut = new JButton("Select All");
        allBut.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                TableSidePanelView.this.sidePanelModel.setColumnUsedAll(true);
            }
        });

        panel.addComp(allBut);
        panel.addComp(noneBut);
        
        repopulateCheckBoxPanel();

    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    /**
     * A different column count forces a full rebuild; otherwise only each row's model column is
     * reassigned, so the Column objects and their listeners are kept.
     */
    public void updateUI(final SidePanelModel m) {
        int columnCount = sidePanelModel.getColumnCount();
        if (columnCount != columns.size()) {
            repopulateCheckBoxPanel();
        } else {
            // Entry i is the model column shown in row i; with order [2, 0, 1], row 0 is pointed
            // at model column 2.
            List<Integer> columnOrderToIndex = sidePanelModel.getColumnOrderToIndex();
            for (int i = 0; i < columns.size(); i++) {
                columns.get(i).updateColumnIndex(columnOrderToIndex.get(i));
            }
        }
        // Rows are painted from the Column panels themselves, so the list must be told that its
        // cells changed before new text and check states appear.
        columnListModel.fireModelChanged();
    }

    /**
     * Remove all components from the checkBoxPanel and requery to repopulate the list
     */
    private void repopulateCheckBoxPanel() {

        columnListModel.removeAllElements();
        columns.clear();
        for (int i = 0; i < sidePanelModel.getColumnCount(); i++) {
            // Each row is first given its list position as its model index; updateUI below
            // corrects this to the model's display order.
            final Column columnComponent = new Column(i, sidePanelModel, columnList, i == 0, i == sidePanelModel.getColumnCount() - 1);
            columnListModel.addElement(columnComponent);
            columns.add(columnComponent);
        }

        // columns.size() now equals the column count, so updateUI takes its remapping branch and
        // does not call back here.
        updateUI(sidePanelModel);
    }

    private static class ColumnList extends JList<Column> {

        private static final long serialVersionUID = 1L;
        private final ColumnListMouseListener mouseListener;

        public ColumnList(TableSidePanelModel sidePanelModel, ColumnListModel<Column> listModel) {
            super(listModel);
            setDragEnabled(true);
            setDropMode(DropMode.INSERT);
            // The callback runs after the model has moved the column, so no row keeps a stale
            // highlight from the drag.
            setTransferHandler(new ColumnTransferHandler(sidePanelModel, () -> setAllNonDraggable()));
            setCellRenderer(new ColumnCellRenderer());
            mouseListener = new ColumnListMouseListener(this);
            addMouseListener(mouseListener);
            addMouseMotionListener(mouseListener);
        }

        private void setAllNonDraggable() {
            ListModel<Column> model = getModel();
            for (int i = 0; i < model.getSize(); i++) {
                model.getElementAt(i).showAsDraggable(false);
            }
            // Forgetting the hovered row makes the next mouse move treat its row as newly entered,
            // without sending an exit to a position that may now hold another row.
            mouseListener.resetMouseOverIndex();
            repaint();
        }
    }

    /**
     * A panel the list uses as its cell renderer; it holds a model column index, not a list
     * position, and its mouse listeners run only for events that ColumnListMouseListener
     * re-dispatches, with coordinates relative to the cell.
     */
    private static class Column extends JPanel {

        private static final long serialVersionUID = 1L;

        private final TableSidePanelModel model;
        private final JLabel moveIndicator = new JLabel(TRANSPARENT_ICON);
        private final JCheckBox checkBox = new JCheckBox();
        private final JLabel nameLabel = new JLabel();
        /**
         * Model column index; the check box listener reads it at click time, so after a reorder
         * the click still targets the column this row shows.
         */
        private int columnIndex;
        /**
         * Records whether the drag cursor is set for this row, so the cursor changes only when the
         * pointer crosses the check box edge.
         */
        private boolean isShownAsDraggable;

        public Column(int columnIndex, TableSidePanelModel model, ColumnList columnList, boolean isFirst, boolean isLast) {
            this.model = model;

            nameLabel.setBackground(ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR);
            nameLabel.setOpaque(false);

            // make sure the checkbox triggers the column in the table model
            checkBox.addActionListener(e -> {
                model.setColumnUsed(this.columnIndex, checkBox.isSelected());
            });
            // A dispatched click event alone does not press the button, so this listener turns it
            // into doClick, which fires the action listener above.
            checkBox.addMouseListener(new CheckBoxMouseListener(checkBox));

            // place components
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            add(moveIndicator);
            add(checkBox);
            add(nameLabel);
            add(Box.createHorizontalGlue());

            addMouseListener(new MouseAdapter() {
                // A click anywhere in the row, not only on the box, reaches the check box and so
                // toggles the column.
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    // mouse events passed on to the check box
                    checkBox.dispatchEvent(e);
                }

                @Override
                public void mouseEntered(java.awt.event.MouseEvent e) {
                    showAsDraggable(true);
                    // The tooltip has to go on the list, because the row is only painted and never
                    // shows its own tooltip.
                    columnList.setToolTipText(checkBox.getToolTipText());
                }

                @Override
                public void mouseExited(java.awt.event.MouseEvent e) {
                    showAsDraggable(false);
                    columnList.setToolTipText(null);
                };
            });

            addMouseMotionListener(new MouseAdapter() {

                @Override
                public void mouseMoved(MouseEvent e) {
                    // The point is already relative to this row, because dispatchEventToColumn
                    // subtracts the cell origin, so it can be tested against the check box bounds
                    // directly.
                    if (checkBox.getBounds().contains(e.getPoint())) {
                        if (isShownAsDraggable) {
                            columnList.setCursor(DEFAULT_CURSOR);
                            isShownAsDraggable = false;
                        }
                        // A synthetic enter event lets the check box react as hovered, even though
                        // it never receives real mouse events.
                        checkBox.dispatchEvent(
                                new MouseEvent(checkBox, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0, false));
                        // Renderer changes only appear after the list repaints; the repaint is
                        // queued behind the current event.
                        SwingUtilities.invokeLater(() -> {
                            columnList.repaint();
                        });
                    } else {
                        if (!isShownAsDraggable) {
                            columnList.setCursor(DRAG_CURSOR);
                            isShownAsDraggable = true;
                            SwingUtilities.invokeLater(() -> {
                                columnList.repaint();
                            });
                        }
                    }
                }
            });

            updateColumnIndex(columnIndex);
        }

        /**
         * When draggable, the move icon appears and the name label turns opaque, showing its
         * inactive background colour as a highlight.
         */
        public void showAsDraggable(boolean draggable) {
            if (draggable) {
                moveIndicator.setIcon(MOVE_INDICATOR_ICON);
                nameLabel.setOpaque(true);
            } else {
                moveIndicator.setIcon(TRANSPARENT_ICON);
                nameLabel.setOpaque(false);
            }
        }

        /**
         * setSelected does not fire the check box's action listener, so re-reading the used state
         * here does not write back to the model.
         */
        public void updateColumnIndex(int columnIndex) {
            this.columnIndex = columnIndex;
            checkBox.setSelected(model.isColumUsed(columnIndex));
            checkBox.setToolTipText(model.getToolTip(columnIndex));
            // StringUtils.abbreviate counts its ellipsis in the 40, so a 50-character name shows
            // its first 37 characters followed by "...".
            nameLabel.setText(StringUtils.abbreviate(model.getColumnName(columnIndex), 40));
        }

        private static class CheckBoxMouseListener extends MouseAdapter {

            private final AbstractButton button;

            public CheckBoxMouseListener(AbstractButton button) {
                this.button = button;
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                button.doClick();
            }
        }
    }

    /**
     * The transferable carries the dragged row's list position, and importData turns the source
     * and drop positions into a relative move on the model.
     */
    private static class ColumnTransferHandler extends TransferHandler {
        private static final long serialVersionUID = 1L;

        /**
         * The transferable compares flavours with ==, so only this very instance is recognised.
         */
        private static final DataFlavor DATA_FLAVOR = new DataFlavor(Column.class, "Column");
        private static final DataFlavor[] DATA_FLAVORS = new DataFlavor[] {
                DATA_FLAVOR
        };

        private final TableSidePanelModel sidePanelModel;
        private final Runnable dropCompletedTask;

        public ColumnTransferHandler(TableSidePanelModel sidePanelModel, Runnable dropCompletedTask) {
            this.sidePanelModel = sidePanelModel;
            this.dropCompletedTask = dropCompletedTask;
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            return support.isDataFlavorSupported(DATA_FLAVOR);
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            try {
                int dragListIndex = (Integer) support.getTransferable().getTransferData(DATA_FLAVOR);
                int dropListIndex = ((JList.DropLocation) support.getDropLocation()).getIndex();
                // The model moves columns by model index, so the dragged list position is first
                // translated through the display order.
                int columnIndex = sidePanelModel.getColumnOrderToIndex().get(dragListIndex);
                // The drop index is an insertion point before that row, and when moving down the
                // dragged row's own slot disappears, so one is subtracted. Dragging row 1 to drop
                // index 4 gives 4 - 1 - 1 = 2, so it lands at position 3, just above the old row
                // 4. Dragging row 4 to drop index 1 gives -3.
                int increment = (dragListIndex < dropListIndex) ? (dropListIndex - dragListIndex - 1) : (dropListIndex - dragListIndex);
                sidePanelModel.moveColumn(columnIndex, increment);
                dropCompletedTask.run();
                return true;
            } catch (UnsupportedFlavorException | IOException e) {
                // On failure nothing is moved, and returning false tells Swing the drop was not
                // accepted.
                ClcLogger.Core.warn("Failed to complete drop operation for table column order");
            }
            return false;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        /**
         * Exports the list's selected index rather than the Column, and that index is taken to be
         * the dragged row.
         */
        protected Transferable createTransferable(JComponent c) {
            return new Transferable() {

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    for (int i = 0; i < DATA_FLAVORS.length; i++) {
                        if (flavor == DATA_FLAVORS[i]) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return DATA_FLAVORS;
                }

                @Override
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                    @SuppressWarnings("unchecked")
                    JList<Column> list = (JList<Column>) c;
                    return list.getSelectedIndex();
                }
            };
        };
    }

    /**
     * Returns the Column itself as the cell painter, so the list's selection and focus colours are
     * never applied to rows.
     */
    private static class ColumnCellRenderer implements ListCellRenderer<Column> {

        @Override
        public Component getListCellRendererComponent(JList<? extends Column> list, Column value, int index,
                boolean isSelected, boolean cellHasFocus) {
            return value;
        }
    }

    /**
     * The list receives all mouse events, and this listener replays them on the Column under the
     * pointer, making up enter and exit events whenever the pointer changes rows.
     */
    private static class ColumnListMouseListener extends MouseAdapter {

        private final JList<Column> list;
        /**
         * List position of the row under the pointer, or null when none is tracked;
         * mouseOverCellBounds holds that row's cell rectangle for translating coordinates.
         */
        private Integer mouseOverIndex;
        private Rectangle mouseOverCellBounds;

        public ColumnListMouseListener(JList<Column> list) {
            this.list = list;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            int index = list.locationToIndex(e.getPoint());
            Rectangle listCellBounds = list.getCellBounds(index, index);
            dispatchEventToColumn(MouseEvent.MOUSE_CLICKED, e, index, listCellBounds);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            list.setCursor(DRAG_CURSOR);
            mouseOverIndex = list.locationToIndex(e.getPoint());
            mouseOverCellBounds = list.getCellBounds(mouseOverIndex, mouseOverIndex);
            dispatchEventToColumn(MouseEvent.MOUSE_ENTERED, e, mouseOverIndex, mouseOverCellBounds);
            SwingUtilities.invokeLater(() -> {
                list.repaint();
            });
        }

        @Override
        public void mouseExited(MouseEvent e) {
            list.setCursor(DEFAULT_CURSOR);
            // Only a tracked row gets an exit event, and both fields are then cleared so the next
            // entry starts fresh.
            if (mouseOverIndex != null) {
                dispatchEventToColumn(MouseEvent.MOUSE_EXITED, e, this.mouseOverIndex, this.mouseOverCellBounds);
                SwingUtilities.invokeLater(() -> {
                    list.repaint();
                });
                mouseOverIndex = null;
                mouseOverCellBounds = null;
            }
            list.setToolTipText(null);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            int index = list.locationToIndex(e.getPoint());
            // index is boxed for this comparison, so a null mouseOverIndex never equals it and
            // counts as a change of row.
            if (!Objects.equals(index, mouseOverIndex)) {
                if (mouseOverIndex != null && mouseOverCellBounds != null) {
                    dispatchEventToColumn(MouseEvent.MOUSE_EXITED, e, mouseOverIndex, mouseOverCellBounds);
                }
                mouseOverIndex = index;
                mouseOverCellBounds = list.getCellBounds(mouseOverIndex, mouseOverIndex);
                dispatchEventToColumn(MouseEvent.MOUSE_ENTERED, e, mouseOverIndex, mouseOverCellBounds);
                SwingUtilities.invokeLater(() -> {
                    list.repaint();
                });
            } else {
                // On the same row only the move is forwarded, which lets the row switch cursors as
                // the pointer crosses its check box.
                dispatchEventToColumn(MouseEvent.MOUSE_MOVED, e, mouseOverIndex, mouseOverCellBounds);
            }
        }

        public void resetMouseOverIndex() {
            mouseOverIndex = null;
        }

        /**
         * The new event has the list as its source but x and y relative to the cell, so for a cell
         * at y = 40 the list point (10, 55) becomes (10, 15). It is dispatched straight to the
         * Column, which runs its own listeners.
         */
        private void dispatchEventToColumn(int eventId, MouseEvent listMouseEvent, int index,
                Rectangle cellBounds) {
            MouseEvent event = new MouseEvent(list, eventId, 0, 0, listMouseEvent.getX() - (int) cellBounds.getX(),
                    listMouseEvent.getY() - (int) cellBounds.getY(), 0, false);
            list.getModel().getElementAt(index).dispatchEvent(event);
        }
    }

    private static class ColumnListModel<T> extends DefaultListModel<T> {

        private static final long serialVersionUID = 1L;

        public void fireModelChanged() {
            // Marks the whole range as changed, since any row may show new data after updateUI.
            fireContentsChanged(this, 0, getSize());
        }
    }

}

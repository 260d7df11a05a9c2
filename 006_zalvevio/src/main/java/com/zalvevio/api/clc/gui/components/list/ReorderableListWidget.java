package com.zalvevio.api.clc.gui.components.list;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.graphics.AbstractGraphicsEditor;
import com.zalvevio.api.clc.gui.components.SimpleAction;
import com.zalvevio.api.free.gui.ClcKeyEvents;
import com.zalvevio.api.free.gui.components.MoveListItemsHelper;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

import org.slf4j.Logger;

/**
 * {@link ReorderableListWidget} makes it possible for users to reorder items in a list. It can work with D'n'D and with
 * up/down buttons.
 *
 * @param <T> element type
 */
public abstract class ReorderableListWidget<T> {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ReorderableListWidget.class);
    private final ReorderableListModel listModel;
    private final ListSelectionModel listSelectionModel;
    private final JList<T> list;
    private final JScrollPane scrollPane;
    private final JComponent component;
    private final DataFlavor thisFlavor = new SelectedIndicesFlavor();
    private final MoveListItemsHelper moveListItemsHelper = new ReorderableMoveListItemsHelper();
    private boolean reorderSupportedNow = true;
    private MoveUpAction moveUpAction;
    private MoveDownAction moveDownAction;
    private boolean enabled = true;

    /**
     * Creates a reorderable list. The values are obtained through {@link #getValues()}, and {@link #update()} should be
     * called whenever they change.
     *
     */
    public ReorderableListWidget() {
        // This runs inside the superclass constructor. The overridable methods called here
        // (getListCellRenderer, isReorderSupported, getCursorWhenReorderable, isAddUpDownButtons)
        // execute before any subclass field is initialized, so overrides must not rely on those
        // fields.
        this.listModel = new ReorderableListModel();
        this.listSelectionModel = new DefaultListSelectionModel();
        this.list = new JList<>(listModel);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setSelectionModel(listSelectionModel);
        list.setCellRenderer(getListCellRenderer());
        if (isReorderSupported()) {
            list.setDragEnabled(true);
            list.setDropMode(DropMode.INSERT);
            list.setCursor(getCursorWhenReorderable());
            list.setTransferHandler(new ReorderableListTransferHandler());
            ReorderableListValuesDragListener dragListener = new ReorderableListValuesDragListener();
            // Drags start through this listener, which wraps the selected indices in a
            // transferable of this widget's own flavor. Only ACTION_MOVE is offered.
            dragListener.dragSource.createDefaultDragGestureRecognizer(list,
                    DnDConstants.ACTION_MOVE, dragListener);
        }
        list.addMouseListener(new ReorderableListMouseListener());
        scrollPane = new JScrollPane(list);
        if (isAddUpDownButtons()) {
            component = new JPanel(new BorderLayout());
            component.add(scrollPane, BorderLayout.CENTER);
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
            moveUpAction = new MoveUpAction();
            WorkbenchManager managerDontCare = null;
            moveUpAction.init(managerDontCare);
            buttonPanel.add(new JButton(moveUpAction));
            buttonPanel.add(Box.createVerticalStrut(5));
            moveDownAction = new MoveDownAction();
            moveDownAction.init(managerDontCare);
            buttonPanel.add(new JButton(moveDownAction));
            // Keeps the up/down buttons enabled only while the selection can move in that
            // direction.
            listSelectionModel.addListSelectionListener(e -> {
                updateMoveUpEnabled();
                updateMoveDownEnabled();
            });
            // Keyboard moves are installed only together with the buttons. moveUp and moveDown
            // check the bounds themselves, so a key press at the top or bottom does nothing.
            list.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {
                    if (ClcKeyEvents.isMoveUp(e)) {
                        moveUp();
                    }
                    if (ClcKeyEvents.isMoveDown(e)) {
                        moveDown();
                    }
                }

            });
            // Glue rows above and below, each with weighty 1, share the spare height equally,
            // keeping the buttons vertically centred beside the list with a 5 pixel gap.
            JPanel outerButtonPanel = new JPanel(new GridBagLayout());
            GridBagConstraints buttonPanelConstraints = new GridBagConstraints();

            buttonPanelConstraints.gridx = 0;
            buttonPanelConstraints.gridy = 0;
            buttonPanelConstraints.insets = new Insets(0, 5, 0, 0);
            buttonPanelConstraints.weighty = 1;
            buttonPanelConstraints.fill = GridBagConstraints.VERTICAL;
            outerButtonPanel.add(Box.createVerticalGlue(), buttonPanelConstraints);

            buttonPanelConstraints.gridy++;
            buttonPanelConstraints.weighty = 0;
            buttonPanelConstraints.fill = GridBagConstraints.NONE;
            outerButtonPanel.add(buttonPanel, buttonPanelConstraints);

            buttonPanelConstraints.gridy++;
            buttonPanelConstraints.weighty = 1;
            buttonPanelConstraints.fill = GridBagConstraints.VERTICAL;
            outerButtonPanel.add(Box.createVerticalGlue(), buttonPanelConstraints);

            buttonPanelConstraints.gridy++;
            component.add(outerButtonPanel, BorderLayout.EAST);
        } else {
            component = scrollPane;
        }
    }

    /**
     * <p>
     * Gets a {@link ListCellRenderer} for the element type. The default implementation returns a
     * {@link DefaultListCellRenderer}.
     * </p>
     *
     * <p>
     * When yielding a {@link JComponent} as a component, such component will be used as row delegate by the list. For
     * that reason, if a {@link ListCellRenderer} is used, the {@link JComponent}s returned should not configure
     * themselves with regular configuration methods, but rather modify their own UIResource properties so they can deal
     * with reusing the {@link JComponent}s as delegates for rows.
     * </p>
     *
     * @return A {@link ListCellRenderer} used to render element type T.
     */
    protected ListCellRenderer<? super T> getListCellRenderer() {
        return new DefaultListCellRenderer();
    }

    /**
     * Gets the values currently shown in the list in the order they are shown. Every time the order of the items is
     * changed, the list will call {@link #setValuesInOrder(List)}, and on next call to {@link #getValues()}, this
     * method should return items reflecting the change that was set through {@link #setValuesInOrder(List)}.
     *
     * @return The values currently shown in the list, already in the proper order.
     */
    protected abstract List<? extends T> getValues();

    /**
     * Sets the new values in the order shown. This method is called when the order of items in the list has been
     * changed, after which {@link #getValues()} should yield the new values.
     *
     * @param values The values of the list items in the order the list should show them.
     */
    protected abstract void setValuesInOrder(List<? extends T> values);

    /**
     * Sets reordering to be enabled or disabled right now. Is only relevant if reordering is supported at all.
     *
     * @param reorderSupportedNow whether reordering is supported now, if reordering is possible at all.
     */
    public void setSupportReorderNow(boolean reorderSupportedNow) {
        this.reorderSupportedNow = reorderSupportedNow;
        if (reorderSupportedNow) {
            list.setCursor(getCursorWhenReorderable());
        } else {
            // A null cursor makes the list inherit its parent's cursor.
            list.setCursor(null);
        }
    }

    /**
     * Determines whether it is possible to reorder items in the list. Defaults to true, but can be overridden to
     * disable reordering.
     *
     * @return true if reordering is possible; false otherwise.
     */
    protected boolean isReorderSupported() {
        return true;
    }

    /**
     * Determines whether reordering is currently supported. This is polled at drag and drop time.
     *
     * @return true if reordering is currently supported; false otherwise.
     */
    protected boolean isReorderSupportedNow() {
        return reorderSupportedNow;
    }

    /**
     * Determines whether the widget components will add buttons to move the selected items of the list up and down.
     * That is useful as an alternative to drag 'n drop.
     *
     * @return Whether reordering of items will be supported by clicking buttons.
     */
    protected boolean isAddUpDownButtons() {
        return false;
    }

    /**
     * Gets the cursor used when the list is reorderable. If up/down buttons are added, then null is used. The returned
     * cursor is valid only when {@link #isReorderSupported()} and {@link #isReorderSupportedNow()} both yields true for
     * the list.
     *
     * @return The cursor used for list reorder.
     */
    protected Cursor getCursorWhenReorderable() {
        if (isAddUpDownButtons()) {
            // With buttons present, the list inherits its parent's cursor instead of showing the
            // grab cursor.
            return null;
        }
        return AbstractGraphicsEditor.grabCursor;
    }

    /**
     * Called when an item within the list view is clicked by the user.
     *
     * @param value The value clicked
     * @param e The mouseEvent
     */
    protected void onItemClicked(T value, MouseEvent e) {
        // Nop
    }

    /**
     * Gets the scroll pane in which the reorderable list is displayed.
     *
     * @return The scroll pane used to display the reorderable list.
     */
    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Gets the {@link JComponent} used to display this widget. It will be dependent on whether up/down buttons are to be
     * included.
     *
     * @return The {@link JComponent} that displays the reoderable list.
     */
    public JComponent getComponent() {
        return component;
    }

    /**
     * Updates the content of the list by calling the contents changed update method for the list model. It also updates
     * the enabled state of the move up and down actions. This method should be called every time the list values are
     * changed.
     *
     */
    public void update() {
        listModel.fireContentsChanged();
        updateEnabled();
    }

    /**
     * @param enabled Whether the list will be enabled
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            list.setEnabled(enabled);
            updateEnabled();
        }
    }

    /**
     * The actions exist only when up/down buttons were added and are null otherwise.
     */
    private void updateEnabled() {
        if (moveUpAction != null) {
            updateMoveUpEnabled();
        }
        if (moveDownAction != null) {
            updateMoveDownEnabled();
        }
    }

    /**
     * Called when the items have been reordered, after {@link #setValuesInOrder(List)}. The default implementation
     * calls {@link #update()}.
     *
     */
    protected void onDoneReordering() {
        update();
    }

    private void updateMoveUpEnabled() {
        boolean upEnabled = enabled && canMoveUp();
        moveUpAction.setEnabled(upEnabled);
    }

    /**
     * getMinSelectionIndex is -1 for an empty selection, so this is false when nothing is selected
     * and when the first row is selected.
     */
    private boolean canMoveUp() {
        int minSelectionIndex = listSelectionModel.getMinSelectionIndex();
        return 0 < minSelectionIndex;
    }

    private void updateMoveDownEnabled() {
        boolean downEnabled = enabled && canMoveDown();
        moveDownAction.setEnabled(downEnabled);
    }

    /**
     * False for an empty selection (-1) and when the last row is selected. With 5 rows, a highest
     * selected index of 3 can move down but 4 cannot.
     */
    private boolean canMoveDown() {
        int maxSelectionIndex = listSelectionModel.getMaxSelectionIndex();
        int listSize = listModel.getSize();
        return 0 <= maxSelectionIndex && maxSelectionIndex < listSize - 1;
    }

    private void moveUp() {
        if (!canMoveUp()) {
            return;
        }
        moveListItemsHelper.moveSelectedUp();
    }

    private void moveDown() {
        if (!canMoveDown()) {
            return;
        }
        moveListItemsHelper.moveSelectedDown();
    }

    /**
     * Builds the order that results from dropping the selected items before slot insertionIndex,
     * where slots count positions in the unchanged list (0 to before.size()). selectedIndices must
     * be ascending; a smaller index after a larger one throws IllegalArgumentException once the
     * scan reaches it. Example: [A,B,C,D,E] with insertionIndex 1 and selected [3,4] gives
     * [A,D,E,B,C]; insertionIndex 5 with [0] gives [B,C,D,E,A]; insertionIndex 2 with [1,2] leaves
     * the order unchanged.
     */
    static <E> List<E> getReorderedValues(final List<E> before, int insertionIndex, int[] selectedIndices) {
        // With nothing selected the same list object is returned, not a copy.
        if (selectedIndices.length == 0) {
            return before;
        }
        List<E> result = new ArrayList<>(before.size());
        int nextSelectedIndexIndex = 0;
        int nextSelectedIndex = selectedIndices[nextSelectedIndexIndex];
        for (int currentIndex = 0; currentIndex < before.size(); currentIndex++) {
            // The moved block is added before the item at the insertion slot is handled, so it
            // lands ahead of that item even when that item is itself selected.
            if (currentIndex == insertionIndex) {
                for (int selectedIndex : selectedIndices) {
                    result.add(before.get(selectedIndex));
                }
            }
            if (currentIndex == nextSelectedIndex) {
                nextSelectedIndexIndex++;
                if (nextSelectedIndexIndex < selectedIndices.length) {
                    int nextNextSelectedIndex = selectedIndices[nextSelectedIndexIndex];
                    if (nextNextSelectedIndex < nextSelectedIndex) {
                        throw new IllegalArgumentException(
                                "Expected selected indices to be in order, got " + Arrays.toString(selectedIndices));
                    }
                    nextSelectedIndex = nextNextSelectedIndex;
                } else {
                    // Past the last selected index no later position can match, so every remaining
                    // item is copied as is.
                    nextSelectedIndex = Integer.MAX_VALUE;
                }
            } else {
                result.add(before.get(currentIndex));
            }
        }
        // A drop after the last row has no item to trigger the check inside the loop, so the block
        // is appended here.
        if (insertionIndex == before.size()) {
            for (int selectedIndex : selectedIndices) {
                result.add(before.get(selectedIndex));
            }
        }
        return result;
    }

    /**
     * List model that can use the values from the enclosing reorderable widget.
     */
    private class ReorderableListModel extends AbstractListModel<T> {
        private static final long serialVersionUID = 1L;

        @Override
        public int getSize() {
            return getValues().size();
        }

        @Override
        public T getElementAt(int index) {
            return getValues().get(index);
        }

        /**
         * Is responsible for updating the list. Values can be changed independently from the model, but for the list to
         * reflect any changes in the order, this method needs to be called.
         *
         */
        public void fireContentsChanged() {
            // Announces the whole range 0..size-1 as changed.
            fireContentsChanged(ReorderableListWidget.this, 0, getSize() - 1);
        }
    }

    /**
     * Transfer handler for the configured list values.
     */
    private class ReorderableListTransferHandler extends TransferHandler {
        private static final long serialVersionUID = 1L;

        public ReorderableListTransferHandler() {
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Each widget has its own flavor instance, compared by identity, so only drags started
            // from this same widget are accepted.
            if (!support.isDataFlavorSupported(thisFlavor)) {
                return false;
            }
            if (!isReorderSupportedNow()) {
                return false;
            }
            JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
            int dropIndex = dl.getIndex();
            // A negative index means the pointer is not over a valid insertion slot.
            if (dropIndex < 0) {
                return false;
            }
            return true;
        }

        @Override
        public boolean importData(TransferSupport support) {
            // importData can be reached without a preceding canImport call, so the same checks are
            // repeated here.
            if (!canImport(support)) {
                return false;
            }
            if (!isReorderSupportedNow()) {
                return false;
            }
            Transferable transferable = support.getTransferable();
            int[] selectedIndices;
            try {
                // These indices were taken when the drag started but are applied to the values
                // returned now, so the values must not change while a drag is in progress.
                selectedIndices = (int[]) transferable.getTransferData(thisFlavor);
            } catch (UnsupportedFlavorException | IOException e) {
                LOGGER.warn("Got unexpected exception when dropping", e);
                return false;
            }
            JList.DropLocation dl = (JList.DropLocation) support.getDropLocation();
            int dropIndex = dl.getIndex();
            if (dropIndex < 0) {
                return false;
            }
            List<? extends T> oldValues = getValues();
            List<? extends T> newValues = getReorderedValues(oldValues, dropIndex, selectedIndices);
            setValuesInOrder(newValues);
            onDoneReordering();
            return true;
        }

    }

    private class ReorderableListValuesDragListener extends DragSourceAdapter implements DragGestureListener {
        private final DragSource dragSource = new DragSource();

        public ReorderableListValuesDragListener() {
        }

        @Override
        public void dragEnter(DragSourceDragEvent dsde) {
            if (!isReorderSupportedNow()) {
                return;
            }
            Component component = dsde.getDragSourceContext().getComponent();
            // The move-drop cursor appears only while the drag is over this list; anywhere else
            // shows no-drop.
            if (list == component) {
                dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
            } else {
                dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
            }
        }

        @Override
        public void dragExit(DragSourceEvent dse) {
            if (!isReorderSupportedNow()) {
                return;
            }
            dse.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
        }

        @Override
        public void dragGestureRecognized(DragGestureEvent dge) {
            if (!isReorderSupportedNow()) {
                return;
            }
            // JList returns selected indices in ascending order, which getReorderedValues
            // requires.
            int[] selectedIndices = list.getSelectedIndices();
            SelectedIndicesTransferable transferable = new SelectedIndicesTransferable(selectedIndices);
            dragSource.startDrag(dge, DragSource.DefaultMoveDrop, transferable, this);
        }
    }

    private class SelectedIndicesTransferable implements Transferable {
        private final DataFlavor[] flavors = new DataFlavor[] { thisFlavor };
        private final int[] selectedIndices;

        public SelectedIndicesTransferable(int[] selectedIndices) {
            this.selectedIndices = selectedIndices;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor == thisFlavor;
        }

        @Override
        public int[] getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            // The flavor argument is not checked. The array captured at drag start is returned
            // itself.
            return selectedIndices;
        }

    }

    private class ReorderableListMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // Reports the selected value, which is not necessarily the clicked row. With several
            // rows selected, JList gives the one with the lowest index, and nothing is reported
            // when the selection is empty.
            T selectedValue = list.getSelectedValue();
            if (selectedValue != null) {
                onItemClicked(selectedValue, e);
            }
        }

    }

    private class SelectedIndicesFlavor extends DataFlavor {

        public SelectedIndicesFlavor() {
            super(int[].class, "Selected indices");
        }

        @Override
        public boolean equals(DataFlavor that) {
            return this == that;
        }

    }

    /**
     * Moves are applied to a private copy of the values between beginMovingRows and endMovingRows,
     * then committed with a single setValuesInOrder call. Begin and end must alternate, otherwise
     * IllegalStateException is thrown.
     */
    private class ReorderableMoveListItemsHelper extends MoveListItemsHelper {

        private List<T> newItems;

        @Override
        protected void beginMovingRows() {
            if (newItems != null) {
                throw new IllegalStateException("New items have already been set - no balancing endMovingRows?");
            }
            newItems = new ArrayList<>(getValues());
        }

        @Override
        protected void endMovingRows() {
            if (newItems == null) {
                throw new IllegalStateException("New items have not been set");
            }
            setValuesInOrder(newItems);
            onDoneReordering();
            newItems = null;
        }

        @Override
        protected int getRowCount() {
            return listModel.getSize();
        }

        @Override
        protected int[] getSelectedRows() {
            return listSelectionModel.getSelectedIndices();
        }

        @Override
        protected void moveRow(int oldRowIndex, int newRowIndex) {
            // newRowIndex refers to the list after the removal: moving 0 to 1 in [A,B,C] gives
            // [B,A,C].
            T item = newItems.remove(oldRowIndex);
            newItems.add(newRowIndex, item);
        }

        @Override
        protected void selectNewRows(int[] newRows) {
            // Rebuilds the selection one row at a time because the moved rows need not be
            // contiguous.
            listSelectionModel.clearSelection();
            for (int newRow : newRows) {
                listSelectionModel.addSelectionInterval(newRow, newRow);
            }
        }

    }

    /**
     * An abstract base class for implementing {@link ListCellRenderer}s that render each value with a component
     * obtained through {@link #getComponent(Object)}, regardless of selection and focus state.
     *
     * @param <T> Type of the elements in the list.
     */
    public abstract static class NotSelectableListCellRenderer<T> implements ListCellRenderer<T> {
        /**
         * Gets a {@link JComponent} for rendering of the value that will be rendered. To the extent that components get
         * reused as list shows different rows, it is up to implementors of this method to reset state through the UI
         * delegate variables and not through getters or setters.
         *
         * @param value The value to get the {@link JComponent} for.
         *
         * @return The {@link JComponent} that will display the supplied value
         */
        protected abstract JComponent getComponent(T value);

        /**
         * isSelected and cellHasFocus are ignored, so rows never show a selection or focus
         * highlight.
         */
        @Override
        public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
                boolean cellHasFocus) {
            return getComponent(value);
        }
    }

    private class MoveUpAction extends SimpleAction {
        private static final long serialVersionUID = 1L;

        public MoveUpAction() {
            super("buttons/blue_arrow_up");
        }

        @Override
        @SuppressWarnings("synthetic-access")
        protected void execute(ActionEvent e) {
            moveUp();
        }

    }

    private class MoveDownAction extends SimpleAction {
        private static final long serialVersionUID = 1L;

        public MoveDownAction() {
            super("buttons/blue_arrow_down");
        }

        @Override
        @SuppressWarnings("synthetic-access")
        protected void execute(ActionEvent e) {
            moveDown();
        }

    }

}

package com.zalvevio.api.clc.gui.components.treeselector;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.components.SimpleAction;
import com.zalvevio.api.clc.gui.events.RowListener;
import com.zalvevio.api.clc.gui.events.TreeNodeListener;
import com.zalvevio.api.free.actions.framework.ClcAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** Implementation of {@link TreeSelectorPresentationModel}.
 * @param <I> The type of items.
 * @see TreeSelectorModel
 */
public class DefaultTreeSelectorPresentationModel<I> implements TreeSelectorPresentationModel<I> {

    /** The data model. */
    private TreeSelectorModel<I> model;

    /** Format of tree title. */
    private final String baseTreeTitleFormat;

    /** Format of pick list title. */
    private final String pickListTitleFormat;

    /** Base tree title. */
    private final Property<String> baseTreeTitle;

    /** Pick list title. */
    private final Property<String> pickListTitle;

    /** Selection model of the base tree. */
    private final TreeSelectionModel baseTreeSelectionModel;

    /** Selection model of the pick list. */
    private final ListSelectionModel pickListSelectionModel =
            new DefaultListSelectionModel();

    /** Pick action. */
    private final ClcAction pickAction;

    /** Unpick action. */
    private final ClcAction unpickAction;

    /** Move up action. */
    private final ClcAction moveUpAction;

    /** Move down action. */
    private final ClcAction moveDownAction;

    /** Row listener for the pick list. */
    private final RowListener<I> rowClickedListener;

    /** Node listener for the base tree. */
    private final TreeNodeListener nodeClickedListener;

    /** Tree cell renderer. */
    private final TreeCellRenderer treeCellRenderer;

    /** List cell renderer. */
    private final ListCellRenderer<? super I> listCellRenderer;

    /** Create presentation model.
     * @param model the main model.
     * @param baseTreeTitleFormat format for the base tree title. The format must be passed to
     * <code>String.format</code> with an integer for the number of available items.
     * @param pickListTitleFormat format for the pick list title. The format must be passed to
     * <code>String.format</code> with the number of selected items followed by the number of available items.
     * @param treeCellRenderer optional renderer for the tree model.
     * @param listCellRenderer renderer for the list model.
     */
    public DefaultTreeSelectorPresentationModel(TreeSelectorModel<I> model,
            String baseTreeTitleFormat, String pickListTitleFormat,
            TreeCellRenderer treeCellRenderer, ListCellRenderer<? super I> listCellRenderer) {
        // The tree renderer falls back to TreeSelectorTreeCellRenderer when none is given. The
        // list renderer is stored as passed, with no fallback.
        this.model = model;
        this.baseTreeTitleFormat = baseTreeTitleFormat;
        this.pickListTitleFormat = pickListTitleFormat;
        this.baseTreeTitle = new DefaultProperty<String>("base tree title", String.class);
        this.pickListTitle = new DefaultProperty<String>("pick list title", String.class);
        if (treeCellRenderer != null) {
            this.treeCellRenderer = treeCellRenderer;
        } else {
            this.treeCellRenderer = new TreeSelectorTreeCellRenderer();
        }
        this.listCellRenderer = listCellRenderer;
        this.baseTreeSelectionModel = new DefaultTreeSelectionModel();
        // Discontiguous selection lets several unrelated tree nodes be picked in one step.
        this.baseTreeSelectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        this.pickAction = new SimpleAction("buttons/blue_arrow_right") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void execute(ActionEvent e) throws Exception {
                pick();
            }
        };
        this.unpickAction = new SimpleAction("buttons/blue_arrow_left") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void execute(ActionEvent e) throws Exception {
                unpick();
            }
        };
        this.moveUpAction = new SimpleAction("buttons/blue_arrow_up") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void execute(ActionEvent e) throws Exception {
                moveUp();
            }
        };
        this.moveDownAction = new SimpleAction("buttons/blue_arrow_down") {
            private static final long serialVersionUID = 1L;

            @Override
            protected void execute(ActionEvent e) throws Exception {
                moveDown();
            }
        };
        this.pickAction.init(null);
        this.unpickAction.init(null);
        this.moveUpAction.init(null);
        this.moveDownAction.init(null);
        // This single listener serves both selection models, so at most one side holds a selection
        // at a time. The flag stops a clear in one model from re-entering this code when that
        // clear fires the other model's event.
        SelectionListener selectionListener = new SelectionListener() {
            private boolean isClearingSelectionInOtherModel = false;

            @Override
            protected void valueChanged(EventObject eo) {
                // This runs before the re-entry guard, so the enablement also reflects the
                // selection that was just cleared.
                updateEnablement();
                if (isClearingSelectionInOtherModel) {
                    return;
                }
                isClearingSelectionInOtherModel = true;
                // The other side is cleared only when this side became non-empty. A change that
                // empties this side leaves the other side untouched.
                if (eo.getSource() == baseTreeSelectionModel
                        && !baseTreeSelectionModel.isSelectionEmpty()) {
                    pickListSelectionModel.clearSelection();
                } else if (eo.getSource() == pickListSelectionModel
                        && !pickListSelectionModel.isSelectionEmpty()) {
                    baseTreeSelectionModel.clearSelection();
                }
                isClearingSelectionInOtherModel = false;
            }
        };
        this.pickListSelectionModel.addListSelectionListener(selectionListener);
        this.baseTreeSelectionModel.addTreeSelectionListener(selectionListener);
        this.rowClickedListener = new RowListener<I>() {

            @Override
            public void rowActivated(ListModel<I> listModel, int index) {
                // Events from any list other than the pick list are ignored. The range [index,
                // index + 1) removes exactly the activated row.
                if (listModel != model.getSelectedItems()) {
                    return; 
                }
                model.deselect(index, index + 1);
            }

            @Override
            public void selectionActivated(ListModel<I> listModel, ListSelectionModel selectionModel) {
                if (selectionModel != pickListSelectionModel) {
                    return; 
                }
                unpick();
            }
        };
        this.nodeClickedListener = new TreeNodeListener() {

            @Override
            public void nodeActivated(TreePath nodePath) {
                // Activating a node picks only that node, whatever the tree selection holds.
                model.select(CreateList.of(nodePath));
            }

            @Override
            public void selectionActivated(TreeModel treeModel, TreeSelectionModel selectionModel) {
                // Only the base tree's own selection model triggers a pick, so a tree bound to
                // another selection model cannot pick into this list.
                if (selectionModel != baseTreeSelectionModel) {
                    return; 
                }
                pick();
            }

        };
        // A change in the data model can change the pick count, which moveDown enablement and both
        // titles depend on.
        model.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                updateEnablement();
                updateTitles();
            }

        });
        // This sets the initial enablement and titles, before any selection or model event has
        // fired.
        updateEnablement();
        updateTitles();
    }

    /** Number of items in the pick list. */
    private int pickItemCount() {
        return model.getSelectedItems().getSize();
    }

    /** Update enablement of actions based on state. */
    private void updateEnablement() {
        boolean canPick = false;
        // getSelectionPaths returns null when nothing is selected, hence the null check. Pick is
        // enabled if at least one selected path is selectable.
        TreePath[] paths = baseTreeSelectionModel.getSelectionPaths();
        if (paths != null) {
            for (TreePath p : paths) {
                if (model.isSelectable(p)) {
                    canPick = true;
                    break;
                }
            }
        }
        pickAction.setEnabled(canPick);
        unpickAction.setEnabled(!pickListSelectionModel.isSelectionEmpty());
        // Move up requires the first selected row to be above row 0. Move down requires the last
        // selected row to be below the final row. These bounds keep permuteSelected from writing
        // outside perm.
        moveUpAction.setEnabled(!pickListSelectionModel.isSelectionEmpty()
                    && 0 < pickListSelectionModel.getMinSelectionIndex());
        moveDownAction.setEnabled(!pickListSelectionModel.isSelectionEmpty()
                    && pickListSelectionModel.getMaxSelectionIndex() < pickItemCount() - 1);
    }

    /** Update titles. */
    private void updateTitles() {
        // The tree format gets one argument, the available count. The list format gets the picked
        // count and then the available count.
        baseTreeTitle.setValue(String.format(baseTreeTitleFormat, model.getAvailableItemCount()));
        pickListTitle.setValue(String.format(pickListTitleFormat, pickItemCount(),
                model.getAvailableItemCount()));
    }

    @Override
    public TreeModel getAvailableTreeModel() {
        return model.getAvailableTreeModel();
    }

    @Override
    public TreeSelectionModel getAvailableTreeSelectionModel() {
        return baseTreeSelectionModel;
    }

    @Override
    public ListModel<I> getSelectedListModel() {
        return model.getSelectedItems();
    }

    @Override
    public ListSelectionModel getSelectedListSelectionModel() {
        return pickListSelectionModel;
    }

    @Override
    public Property<String> getAvailableTreeTitle() {
        return baseTreeTitle;
    }

    @Override
    public Property<String> getSelectedListTitle() {
        return pickListTitle;
    }

    @Override
    public Action getPickAction() {
        return pickAction;
    }

    @Override
    public Action getUnpickAction() {
        return unpickAction;
    }

    @Override
    public Action getMoveUpAction() {
        return moveUpAction;
    }

    @Override
    public Action getMoveDownAction() {
        return moveDownAction;
    }

    @Override
    public RowListener<I> getRowListener() {
        return rowClickedListener;
    }

    @Override
    public TreeNodeListener getNodeListener() {
        return nodeClickedListener;
    }

    @Override
    public TreeCellRenderer getTreeCellRenderer() {
        return treeCellRenderer;
    }

    @Override
    public ListCellRenderer<? super I> getListCellRenderer() {
        return listCellRenderer;
    }

    /** Pick. */
    private void pick() {
        if (baseTreeSelectionModel.isSelectionEmpty()) {
            return;
        }
        TreePath[] paths = baseTreeSelectionModel.getSelectionPaths();
        // This second check guards against a null or empty path array even though the first check
        // passed.
        if (Null.isEmpty(paths)) {
            return;
        }
        model.select(Arrays.asList(paths));
    }

    /** Move down. */
    private void moveDown() {
        permuteSelected(getSelectedIntervals(pickListSelectionModel), 1);
    }

    /** Move up. */
    private void moveUp() {
        permuteSelected(getSelectedIntervals(pickListSelectionModel), -1);
    }

    /** Permute selected intervals and put new items in selection.
     * @param intervals positive ranges of selected items.
     * @param change amount to change each item index (1 or -1).
     */
    private void permuteSelected(List<DoubleInt> intervals, int change) {
        // perm starts as the identity 0..size-1. Each index inside an interval maps to n + change.
        // The neighbour just outside the interval takes the slot the block leaves. For example,
        // with size 5 and interval [1,3) moved up, perm becomes [2,0,1,3,4]. Intervals are
        // separated by at least one unselected row and all move the same way, so no neighbour slot
        // is claimed twice.
        int size = pickItemCount();
        int[] perm = ArrayTools.createStepFilled(size, 0, 1);
        for (DoubleInt interval : intervals) {
            for (int n = interval.n1; n < interval.n2; n++) {
                perm[n] = n + change;
            }
            if (change == -1) {
                perm[interval.n1 - 1] = interval.n2 - 1;
            }
            if (change == 1) {
                perm[interval.n2] = interval.n1;
            }
        }
        model.permuteSelected(PermutationTools.getRearrangement(perm));
        // The selection is rebuilt at the shifted positions so the moved block stays selected.
        // Intervals are half-open, so the inclusive end is n2 + change - 1.
        pickListSelectionModel.clearSelection();
        for (DoubleInt tt : intervals) {
            pickListSelectionModel.addSelectionInterval(tt.n1 + change, tt.n2 + change - 1);
        }
    }

    /** Unpick. */
    private void unpick() {
        if (pickListSelectionModel.isSelectionEmpty()) {
            return;
        }
        // The lead index is read before any removal, because deselecting rows changes the list and
        // its selection.
        int leadSelectionIndex = pickListSelectionModel.getLeadSelectionIndex();
        List<DoubleInt> intervals = getSelectedIntervals(pickListSelectionModel);
        // When we remove items from the start, we have to adjust all subsequent item index for the
        // number of items removed in previous intervals (the x variable).
        int x = 0;
        // For example, intervals [1,3) and [5,6) produce deselect(1,3) and then deselect(3,4).
        for (DoubleInt interval : intervals) {
            model.deselect(interval.n1 - x, interval.n2 - x);
            x += interval.n2 - interval.n1;
        }
        restoreSelection(pickListSelectionModel, leadSelectionIndex);
    }

    /** Restore selection in a list selection model.
     * @param selectionModel the model to be changed.
     * @param previousIndex previous index that was de-selected.
     */
    private void restoreSelection(ListSelectionModel selectionModel, int previousIndex) {
        // After removal the same index is reselected, which now shows the row that followed the
        // removed one. If that index is past the end, the last row is selected. An empty list ends
        // with no selection.
        int size = pickItemCount();
        if (size == 0) {
            selectionModel.clearSelection();
        } else if (0 <= previousIndex && previousIndex < size) {
            selectionModel.setSelectionInterval(previousIndex, previousIndex);
        } else {
            selectionModel.setSelectionInterval(size - 1, size - 1);
        }
    }

    /** Get selected interval in a list selection model. The result interval is positive.
     * @param selectionModel the model to be examined.
     * @return positive selected intervals sorted by order. I.e. the interval that comes first has
     * the lowest interval bounds.
     */
    private static List<DoubleInt> getSelectedIntervals(ListSelectionModel selectionModel) {
        // The result is half-open intervals [n1, n2) of adjacent selected rows, in ascending
        // order. For example, selected rows {1, 2, 5} give [1,3) and [5,6).
        if (selectionModel.isSelectionEmpty()) {
            return Collections.emptyList();
        }
        List<DoubleInt> intervals = new ArrayList<DoubleInt>();
        // This holds the largest selected index, not the item count.
        final int size = selectionModel.getMaxSelectionIndex();
        for (int i = 0; i <= size;) {
            // This loop always stops, because i never passes the largest selected index while the
            // outer condition holds.
            while (!selectionModel.isSelectedIndex(i)) {
                i++;
            }
            int j = i + 1;
            while (j <= size && selectionModel.isSelectedIndex(j)) {
                j++;
            }
            intervals.add(new DoubleInt(i, j));
            i = j;
        }
        return intervals;
    }

    /** Common implementation of selection listener. */
    private abstract static class SelectionListener
        implements ListSelectionListener, TreeSelectionListener {

        @Override
        public final void valueChanged(ListSelectionEvent e) {
            valueChanged((EventObject) e);
        }

        @Override
        public final void valueChanged(TreeSelectionEvent e) {
            valueChanged((EventObject) e);
        }

        /** Call back. */
        protected abstract void valueChanged(EventObject eo);

    }
}

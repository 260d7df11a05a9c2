package com.zalvevio.api.clc.gui.components.treeselector;

import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.events.RowListener;
import com.zalvevio.api.clc.gui.events.TreeNodeListener;

import javax.swing.Action;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeSelectionModel;

/** Presentation model for {@link TreeSelectorComponent}.
 * @param <I> The type of items.
 */
public interface TreeSelectorPresentationModel<I> {

    /** The title of the tree. */
    Property<String> getAvailableTreeTitle();

    /** Tree model of available items. */
    TreeModel getAvailableTreeModel();

    /** Tree selection model used to decide what selection is active. */
    TreeSelectionModel getAvailableTreeSelectionModel();

    /** Tree cell renderer. */
    TreeCellRenderer getTreeCellRenderer();

    /** The title of the list. */
    Property<String> getSelectedListTitle();

    /** List model of selected items. */
    ListModel<I> getSelectedListModel();

    /** List selection model of the selected items. */
    ListSelectionModel getSelectedListSelectionModel();

    /** List cell renderer. */
    ListCellRenderer<? super I> getListCellRenderer();

    /**
     * Action that adds the items selected in the tree to the list of picked items.
     */
    Action getPickAction();

    /**
     * Action that removes the selected items from the list of picked items.
     */
    Action getUnpickAction();

    /**
     * Action that moves the selected list items one row up.
     */
    Action getMoveUpAction();

    /**
     * Action that moves the selected list items one row down.
     */
    Action getMoveDownAction();

    /** Row listener for list. */
    RowListener<I> getRowListener();

    /** Node listener for tree. */
    TreeNodeListener getNodeListener();

}

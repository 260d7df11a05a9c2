package com.zalvevio.api.clc.gui.components.treeselector;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.Mapper;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Model for {@link TreeSelectorComponent}.
 * @param <I> The type of items.
 */
public interface TreeSelectorModel<I> {

    /** Specify all available items.
     * @param itemsByGroup map with all items as ordered lists.
     */
    void setAvailableItems(Map<?, List<I>> itemsByGroup);

    /** Set mapper and item comparator for all items.
     * @param <G> The type of a group.
     * @param mapper mapper to map from items to groups.
     * @param groupComparator comparator for all group names
     * @param itemComparator comparator for all items.
     */
    <G> void setMapper(Mapper<I, G> mapper, Comparator<G> groupComparator,
            Comparator<I> itemComparator);

    /** Tree with all available items.
     * @return tree model with the available items.
     */
    TreeModel getAvailableTreeModel();

    /** Number of available items. */
    int getAvailableItemCount();

    /** Model with selected items. */
    ListModel<I> getSelectedItems();

    /** Check if item is already selected.
     * @param item the item to check.
     * @return <code>true</code> if item is selected.
     */
    boolean isItemSelected(I item);

    /** Check whether an item can be picked.
     * @param path path to item.
     * @return <code>true</code> if the item can be picked.
     */
    boolean isSelectable(TreePath path);

    /** Select tree paths.
     * @param paths the paths to select.
     */
    void select(List<TreePath> paths);

    /** Deselect items from a list.
     * @param from first index in selected array.
     * @param to one index after last.
     */
    void deselect(int from, int to);

    /** Permute selected items.
     * @param perm permutation to apply to the selected items.
     */
    void permuteSelected(Permutation perm);

    /** Add external change listener.
     * @param listener the listener to add.
     */
    void addChangeListener(ChangeListener listener);

    /** Remove external change listener.
     * @param listener the listener to remove.
     */
    void removeChangeListener(ChangeListener listener);

}

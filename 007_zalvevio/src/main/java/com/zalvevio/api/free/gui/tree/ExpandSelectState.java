/*
 * Captures which tree rows are expanded and selected as sets of node keys, then applies them again
 * to a tree whose rows may have moved or been rebuilt. record walks the visible rows once to fill
 * the two key sets. restore walks the target tree's rows and matches each node's key against those
 * sets. Nodes whose key source returns null are ignored in both directions.
 */
package com.zalvevio.api.free.gui.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Stores a tree 'state' as which rows are selected and which rows are expanded.
 * The keys of the rows are used to identify them.
 *
 * The state can then be retored when the contents of the get, even the nodes selected/expanded, have changed.
 */
public class ExpandSelectState<K> {
    /**
     * Maps a tree node to its identity; returning null leaves that node out of the state.
     */
    public interface KeySource<K> {
        K getKey(Object pathComponent);
    }

    private final KeySource<K> keySource;
    private final Set<K> expandedKeys;
    private final Set<K> selectedKeys;

    public ExpandSelectState(KeySource<K> keySource, Set<K> expandedKeys, Set<K> selectedKeys) {
        this.keySource = keySource;
        this.expandedKeys = expandedKeys;
        this.selectedKeys = selectedKeys;
    }

    public void restore(JTree tree) {
        final Collection<Integer> selectedRowNumbers = new ArrayList<Integer>(selectedKeys.size());
        // The row count is read again on each pass because expanding a row inserts its children
        // right after it, so they are visited later in the same loop and can be expanded or
        // selected too.
        for (int rowNr = 0; rowNr < tree.getRowCount(); rowNr++) {
            TreePath path = tree.getPathForRow(rowNr);
            Object node = path.getLastPathComponent();
            K key = keySource.getKey(node);
            if (key != null) {
                if (expandedKeys.contains(key)) {
                    tree.expandRow(rowNr);
                }
                if (selectedKeys.contains(key)) {
                    selectedRowNumbers.add(rowNr);
                }
            }
        }
        // Selection is applied once at the end; rows collected earlier stay valid because
        // expansions only add rows below them, and with no match the tree's current selection is
        // left as it is.
        if (selectedRowNumbers.size()>0) {
            int[] rowsToSelect = new int[selectedRowNumbers.size()];
            int offs = 0;
            for (Integer selectedRow : selectedRowNumbers) {
                rowsToSelect[offs] = selectedRow;
                offs++;
            }
            tree.setSelectionRows(rowsToSelect);
        }
    }

    public static <K> ExpandSelectState<K> record(JTree tree, KeySource<K> keySource) {
        Set<K> expandedKeys = new HashSet<K>();
        Set<K> selectedKeys = new HashSet<K>();
        int rowCount = tree.getRowCount();
        for (int rowNr = 0; rowNr < rowCount; rowNr++) {
            TreePath path = tree.getPathForRow(rowNr);
            Object node = (path.getLastPathComponent());
            K key = keySource.getKey(node);
            if (key!=null) {
                boolean expanded = tree.isExpanded(rowNr);
                if (expanded) {
                    expandedKeys.add(key);
                }
                boolean selected = tree.isRowSelected(rowNr);
                if (selected) {
                    selectedKeys.add(key);
                }
            }
        }
        return new ExpandSelectState<K>(keySource, expandedKeys, selectedKeys);
    }

}

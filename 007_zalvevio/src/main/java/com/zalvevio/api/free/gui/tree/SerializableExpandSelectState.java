/*
 * Records and restores tree expansion and selection as plain string data, so the state can be
 * stored and applied again later. Each row is identified by the list of keys along its path from
 * the root. record returns a map with an expanded entry and a selected entry, each holding such
 * key paths. restore reads the same two entries and walks the target tree's rows, expanding
 * matching rows and collecting selected ones, then selects them all in one call.
 */
package com.zalvevio.api.free.gui.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Stores a tree 'state' as which rows are selected and which rows are expanded.
 * The keys of the rows are used to identify them.
 *
 * The state can then be retored when the contents of the get, even the nodes selected/expanded, have changed.
 */
public class SerializableExpandSelectState {


    /**
     * These two map keys are the only entries record writes and restore reads.
     */
    private static final String KEY_EXPANDED = "expanded";
    private static final String KEY_SELECTED = "selected";


    public interface NodeKeySource {
        String getKey(Object pathComponent);
    }

    public static class ToStringNodeKeySource implements NodeKeySource {
        @Override
        public String getKey(Object pathComponent) {
            return pathComponent.toString();
        }
    }

    public static void restore(JTree tree, Map<String, Collection<List<String>>> state, NodeKeySource keySource) {

        // A state that lacks either entry is treated as having no keys of that kind.
        Collection<List<String>> expandedKeys = state.getOrDefault(KEY_EXPANDED, Collections.<List<String>>emptyList());
        Collection<List<String>> selectedKeys = state.getOrDefault(KEY_SELECTED, Collections.<List<String>>emptyList());

        if (expandedKeys.isEmpty() && selectedKeys.isEmpty())
            return;

        final Collection<Integer> selectedRowNumbers = new ArrayList<Integer>();
        // getRowCount is read again on each pass, so children revealed by expandRow are checked in
        // the same loop.
        for (int rowNr = 0; rowNr < tree.getRowCount(); rowNr++) {
            TreePath path = tree.getPathForRow(rowNr);
            List<String> keyPath = getKeyPath(path, keySource);
            if (keyPath != null) {
                // Matching uses List equality element by element, so a node Seqs under root Data
                // matches only the stored path [Data, Seqs] and not a Seqs node under another
                // parent.
                if (expandedKeys.contains(keyPath)) {
                    tree.expandRow(rowNr);
                }
                if (selectedKeys.contains(keyPath)) {
                    selectedRowNumbers.add(rowNr);
                }
            }
        }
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

    public static HashMap<String, Collection<List<String>>> record(JTree tree, NodeKeySource keySource) {
        Collection<List<String>> expandedKeys = new ArrayList<List<String>>();
        Collection<List<String>> selectedKeys = new ArrayList<List<String>>();
        int rowCount = tree.getRowCount();
        for (int rowNr = 0; rowNr < rowCount; rowNr++) {
            boolean expanded = tree.isExpanded(rowNr);
            boolean selected = tree.isRowSelected(rowNr);
            // Key paths are built only for rows that are expanded or selected, because no other
            // row is stored.
            if (expanded || selected) {
                TreePath path = tree.getPathForRow(rowNr);
                List<String> key = getKeyPath(path, keySource);
                if (key!=null) {
                    if (expanded) {
                        expandedKeys.add(key);
                    }
                    if (selected) {
                        selectedKeys.add(key);
                    }
                }
            }
        }
        HashMap<String, Collection<List<String>>> result = new HashMap<String, Collection<List<String>>>();
        result.put(KEY_EXPANDED, expandedKeys);
        result.put(KEY_SELECTED, selectedKeys);
        return result;
    }

    /**
     * Turns each component of the path, root first, into a key; if any component yields null, the
     * whole path is null and callers skip that row.
     */
    private static List<String> getKeyPath(TreePath treePath, NodeKeySource keySource) {
        Object[] path = treePath.getPath();
        List<String> result = new ArrayList<String>(path.length);
        for (Object pathElement : path) {
            String key = keySource.getKey(pathElement);
            if (key == null) {
                return null;
            } else {
                result.add(key);
            }
        }
        return result;
    }

}

/*
 * Shows a phylogenetic tree in a table editor and keeps the table's row selection and the tree's
 * node selection matched in both directions. initEditorInstance stores the tree before the base
 * class runs, so that createTableModel can build the single cached table model. createModelView
 * then adds an Import Metadata button and registers two selection listeners that share one
 * suppression flag. cleanupInner unregisters both listeners. A TableSelectionRestorerImpl handed
 * to the model saves table row selection by view index and can put it back.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.metadataimport.ImportTreeMetadataAction;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TreeTableEditor extends GeneralTableEditor {

    public static final String PLUGIN_GROUP = "progene";

    /**
     * Set from the first model in initEditorInstance and used by every listener and by the import
     * action afterwards.
     */
    private PhyloTree tree = null;
    /**
     * Built at most once by createTableModel, so repeated calls return the same model.
     */
    private RepaintableTableModel phyloTreeTableModel;
    /**
     * Non-null only while registered on the table, from addTableEditorSelectionSynchronization
     * until cleanupInner.
     */
    private ListSelectionListener tableSelectionSynchronizer = null;
    private PhyloListener editorSelectionSynchronizer = null;

    ///////////////////////////////////////////////////////////////////////////
    // Model Implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void initEditorInstance(WorkbenchManager manager, ClcObject[] models, Workspace ws) {
        // The tree must be assigned before createTableModel runs, because newTreeTableModel passes
        // it to the model; building the model after super could give it a null tree.
        tree = (PhyloTree) models[0];
        createTableModel();
        super.initEditorInstance(manager, models, ws);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.phylogeny.tree.editor.TreeTableEditor";
    }

    @Override
    public boolean canEdit(Class<?>[] types) {
        if (types == null || types.length != 1) {
            return false;
        }
        return PhyloTree.class.isAssignableFrom(types[0]);
    }

    @Override
    public boolean isDefaultEditor() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GUI Part
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected RepaintableTableModel createTableModel() {
        if (phyloTreeTableModel == null) {
            phyloTreeTableModel = newTreeTableModel(tree);
        }
        return phyloTreeTableModel;
    }
    
    /**
     * Overridable factory that wires the tree, a fresh selection restorer and the manager into the
     * model.
     */
    protected RepaintableTableModel newTreeTableModel(PhyloTree tree) {
        return new TreeTableModel(tree, new TableSelectionRestorerImpl(), manager);
    }

    @Override
    protected JComponent createModelView() {
        // The base view is built first, since the synchronization below registers on the table's
        // selection model.
        JComponent createModelView = super.createModelView();
        addButtonsBelowTable();
        addTableEditorSelectionSynchronization();
        return createModelView;
    }

    protected void addButtonsBelowTable() {
        addBelowTable(createButtonPanel());
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        JButton importMetadataButton = new JButton("Import Metadata");
        importMetadataButton.setToolTipText("Imports metadata from a file in table format");
        importMetadataButton.setEnabled(true);
        importMetadataButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new action is created on each click with the current tree, given the manager,
                // and then handed the click event.
                ImportTreeMetadataAction action = new ImportTreeMetadataAction(tree);
                action.init(getManager());
                action.actionPerformed(e);
            }
        });
        // One button at grid cell (0,0), anchored west, with 3 pixels above and below and 5 pixels
        // on each side.
        panel.add(importMetadataButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.WEST, new Insets(3, 5, 3, 5), 0, 0));
        return panel;
    }

    @Override
    protected void cleanupInner() {
        // Both listeners are detached and their fields nulled, so that a later call to
        // addTableEditorSelectionSynchronization builds new ones rather than registering stale
        // ones.
        super.cleanupInner();
        if (editorSelectionSynchronizer != null) {
            tree.getSelection().removeListener(editorSelectionSynchronizer);
            editorSelectionSynchronizer = null;
        }
        if (tableSelectionSynchronizer != null) {
            table.getSelectionModel().removeListSelectionListener(tableSelectionSynchronizer);
            tableSelectionSynchronizer = null;
        }
    }

    private void addTableEditorSelectionSynchronization() {
        // the listeners are created only once
        // these listeners are registered in addTableEditorSelectionSynchronization, but must be removed in cleanupInner
        // editorSelectionSynchronizer and tableSelectionSynchronizer are set to null in cleanupInner

        if (editorSelectionSynchronizer == null) {

            // mark when we are updating the table to suppress recursive calls
            final AtomicBoolean tableUpdateSuppress = new AtomicBoolean(false);

            // Tree to table: when the tree's selection changes, this rebuilds the table selection
            // on the event thread.
            editorSelectionSynchronizer = new PhyloListener() {
                @Override
                public void eventOccurred(PhyloEvent event, boolean compound) {
                    if (event instanceof PhyloSelectionEvent) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // Only one direction may update at a time; if the table-to-tree
                                // listener holds the flag, this update is dropped.
                                if (tableUpdateSuppress.compareAndSet(false, true)) {
                                    // clearSelection fires a table selection event, but that
                                    // event's runnable finds the flag set and does nothing.
                                    table.getSelectionModel().clearSelection();
                                    List<Integer> tableRowsToSelect = new ArrayList<Integer>();
                                    for (int i = 0; i < tree.getNodeCount(); i++) {
                                        if (tree.getSelection().isNodeSelected(i)) {
                                            // Node index i is the model row, and getViewRow maps
                                            // it to the row shown after any sorting.
                                            int tableViewRow = getViewRow(i);
                                            tableRowsToSelect.add(tableViewRow);
                                        }
                                    }
                                    selectTableRows(table, tableRowsToSelect);
                                    // The flag is reset in a later event-queue task. Runnables
                                    // queued by events fired during this update are queued before
                                    // it, so they still see the flag set and skip, which stops the
                                    // two listeners from echoing each other.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            tableUpdateSuppress.set(false);
                                        }
                                    });
                                }
                            }

                        });
                    }
                }
            };

            // Table to tree: turns the selected model rows into a per-node boolean array and
            // applies it to the tree's selection.
            tableSelectionSynchronizer = new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // fire events in EDT
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (tableUpdateSuppress.compareAndSet(false, true)) {
                                // collect the selected model rows in a boolean array indexed by node
                                boolean[] tableRowsSelected = new boolean[tree.getNodeCount()];
                                Arrays.fill(tableRowsSelected, false);
                                // Model rows are used directly as node indices, so row r marks
                                // node r as selected.
                                for (int selectedTableRow : getSelectedModelRows()) {
                                    tableRowsSelected[selectedTableRow] = true;
                                }

                                // select the corresponding tree nodes
                                // check first if there are any differences
                                boolean selectionIsDifferent = false;
                                // Stops at the first node whose table and tree selection states
                                // differ; if none differ, the tree is left alone and no events
                                // fire.
                                for (int i = 0; i < tree.getNodeCount(); i++) {
                                    if (tableRowsSelected[i] != tree.getSelection().isNodeSelected(i)) {
                                        selectionIsDifferent = true;
                                        break;
                                    }
                                }
                                // only bother to fire events if something changes
                                if (selectionIsDifferent) {
                                    // group fired events, so we only get one change event
                                    tree.startEventBlock();
                                    // Clearing before setSelection means the tree ends up matching
                                    // the array exactly, not merged with older picks.
                                    tree.getSelection().clear();
                                    tree.getSelection().setSelection(tableRowsSelected);
                                    // Asks tree views to pan to the new selection. It is fired
                                    // inside the event block, together with the selection change.
                                    tree.firePhyloEvent(new PhyloPanToSelectionEvent());
                                    tree.endEventBlock();

                                }
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        tableUpdateSuppress.set(false);
                                    }
                                });
                            }
                        }
                    });
                }
            };
        }

        // Registration happens on every call. Only the listener objects are reused while the
        // fields are non-null.
        tree.getSelection().addListener(editorSelectionSynchronizer);

        table.getSelectionModel().addListSelectionListener(tableSelectionSynchronizer);
    }
    
    /**
     * Sorts the rows in place, then adds each run of consecutive rows as one interval. For
     * [5,2,3,7] it adds [2,3], [5,5] and [7,7]. Duplicates only add an interval that overlaps
     * another.
     */
    private void selectTableRows(JTable table, List<Integer> rows) {
        if (rows.size() == 0) {
            // Without this early return, the final addSelectionInterval would unbox null interval
            // bounds.
            return;
        }
        Collections.sort(rows);
        ListSelectionModel selectionModel = table.getSelectionModel();
        Integer intervalStart = null;
        Integer intervalEnd = null;
        for (int row : rows) {
            if (intervalStart == null) {
                intervalStart = intervalEnd = row;
            } else {
                // A row one past the current end extends the run; any gap closes the run and
                // starts a new one.
                if (row == intervalEnd + 1) {
                    ++intervalEnd;
                } else {
                    selectionModel.addSelectionInterval(intervalStart, intervalEnd);
                    intervalStart = intervalEnd = row;
                }
            }
        }
        // Closes the last run, which the loop never adds itself.
        selectionModel.addSelectionInterval(intervalStart, intervalEnd);
    }
    
    /**
     * Lets the table model record the table's selection and restore it later.
     */
    public interface TableSelectionRestorer {
        void saveSelection();
        void loadSelection();
    }
    
    /**
     * Keeps view row indices together with the row count they belong to, so a restore is only
     * tried when the table has the same size.
     */
    class TableSelectionRestorerImpl implements TableSelectionRestorer {
      
        private final List<Integer> savedSelectedRows = new ArrayList<Integer>();
        private int savedRowCount = 0;
        
        @Override
        public void saveSelection() {
            // Clearing first means a save with no table leaves an empty list. savedRowCount keeps
            // its earlier value in that case.
            savedSelectedRows.clear();
            if (table == null) {
                return;
            }
            savedRowCount = table.getRowCount();
            for (int row = 0; row < table.getRowCount(); row++) {
                if (table.getSelectionModel().isSelectedIndex(row)) {
                    savedSelectedRows.add(row);
                }
            }
        }

        @Override
        public void loadSelection() {
            if (table == null) {
                return;
            }
            table.getSelectionModel().clearSelection();
            // The saved rows are reapplied only if the row count is unchanged. For example, 10
            // rows saved with [1,2] but 11 rows now leaves the table with no selection.
            if (savedRowCount == table.getRowCount()) {
                selectTableRows(table, savedSelectedRows);
            }
        }
        
    }

}

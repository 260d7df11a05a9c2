/*
 * Presents a phylogenetic tree as a table with one row per tree node. Column queries go to a
 * PhyloTreeBaseTableModel, and node metadata sits in a separate table model built from the node
 * sequences. The constructor does one synchronous updateTree and then registers tree listeners, so
 * later tree changes rebuild both models. updateTree uses two flags so that a rebuild requested
 * while one is running becomes a single follow-up rebuild. Cell clicks and context menus turn the
 * selected rows back into nodes and sequences through validNodes. Edit actions change the tree
 * inside undo and event blocks and then ask for a deferred rebuild.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.datatypes.bioinformatics.tree.PhyloTreeBaseTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.editors.graphics.tree.EditTextAction;
import com.zalvevio.api.clc.editors.graphics.tree.TreeMetadataWorkbenchTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.AlignNodesAction;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.actions.ExtractSequenceListAction;
import com.zalvevio.api.clc.util.tabular.BulkEditDataListener;
import com.zalvevio.api.clc.util.tabular.sequencelist.SequenceTableActions;
import com.zalvevio.api.clc.util.tabular.sequencelist.SequenceUpdateListener;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloListener;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTreeTableModel;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * {@link PhyloTreeTableModel} implementation backed by {@link PhyloTreeBaseTableModel}, with the node metadata kept in
 * a separate table model.
 * 
 */
class TreeTableModel extends RepaintableTableModel implements PhyloTreeTableModel {
    private static final long serialVersionUID = -657898286148483481L;

    /**
     * Number of columns from {@link PhyloTreeBaseTableModel#Columns}; columns at or beyond this index are metadata
     * columns.
     * 
     */
    private static final int NON_METADATA_COLUMNS_AMOUNT = PhyloTreeBaseTableModel.Columns.size();

    /**
     * Replaced with a new instance on every updateTree, and every row, column and value query
     * delegates to it, so it stays null until the constructor's first updateTree has run.
     */
    private transient PhyloTreeTableModel treeTableModel;
    private final PhyloTree tree;
    /**
     * May be null; saveSelection and loadSelection check for null before use, so a null value only
     * means the selection is not kept across rebuilds.
     */
    private final transient TreeTableEditor.TableSelectionRestorer tableSelectionRestorer;
    private final transient WorkbenchManager manager;

    /**
     * Valid nodes, i.e. working when multiple types of trees are handled, including trees which has sequences without characters
     */
    private final transient List<PhyloNode> validNodes;

    /**
     * Valid nodes sequences to row indexes.
     */
    private final transient Map<Sequence, Integer> validNodesSequenceToRowIndex;

    /**
     * Given to the metadata actions; it rebuilds synchronously and then fires a phylo event, so
     * the tree's listeners see an already updated table.
     */
    private final transient ActionListener updateTreeActionListener;

    /**
     * Kept in a field because it is both created and registered on the tree in the constructor.
     */
    private final transient PhyloListener phyloListener;

    /**
     * Protected constants naming the two text-edit actions that getCellActionGroup builds for the
     * Name and Branch length columns.
     */
    protected static final String EDIT_BRANCH_LENGTH_ACTION_NAME = "Edit Branch Length";

    protected static final String EDIT_NAME_ACTION_NAME = "Edit Name";

    // The table model holding the metadata of the node sequences.
    private RepaintableTableModel metadataTableModel;

    // Used to determine which columns contain data.
    private boolean[] columnsHaveValue;

    // Used to get double clicks
    private Long lastTimeCellClicked = null;
    /**
     * Compared together with lastTimeCellClicked, so a second click counts as a double click only
     * when it lands on the same row.
     */
    private int lastRowClicked = 0;

    // Boolean to prevent recursive tree updating cycles.
    // Set to true when we start updating... reset to false after update finished.
    private boolean isCurrentlyUpdatingTree = false;

    // If we need to update the tree a second time. (Just meaning that we have
    // detected a second change while updating from a first change).
    private boolean shouldUpdateTreeAgain = false;

    /**
     * @param tree
     * @param tableSelectionRestorer
     *            to save/restore selection. Can be null.
     * @param manager
     */
    public TreeTableModel(PhyloTree tree, TreeTableEditor.TableSelectionRestorer tableSelectionRestorer,
            WorkbenchManager manager) {
        this.tree = tree;
        this.tableSelectionRestorer = tableSelectionRestorer;
        this.manager = manager;

        // Both containers are cleared and refilled only by updateTree; the index of a node in
        // validNodes is its table row, and the map points each node's sequence back to that same
        // row.
        this.validNodes = new ArrayList<PhyloNode>();
        this.validNodesSequenceToRowIndex = new HashMap<Sequence, Integer>();

        // Attach dummy sequences to tree nodes that do not hold one.
        TreeMetadataTools.addDummySequences(tree);

        // Be notified, when the tree is modified.
        this.phyloListener = TreeEditor.getTrimmedPhyloListener(new PhyloListener() {
            // Asks for an asynchronous rebuild, so a burst of tree events runs the table refresh
            // through the event queue instead of refiring the structure change right away for each
            // event.
            @Override
            public void eventOccurred(PhyloEvent event, boolean compound) {
                // When tree is modified, also update metadata table
                TreeTableModel.this.updateTree(false);
            }
        });

        // Be notified, when the tree should be updated.
        this.updateTreeActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The synchronous rebuild runs before the event is fired, so listeners reacting to
                // the null phylo event already see the new rows and columns.
                TreeTableModel.this.updateTree(true);
                tree.firePhyloEvent(null);
            }};

        // Update the tree.
        updateTree(true);

        // Make sure that we listen for any tree changes.
        tree.addListener(this.phyloListener);
        // Registered after the initial updateTree, so building the first table does not trigger
        // its own listener; general object events also lead to an asynchronous rebuild.
        tree.addListener(new ObjectListener() {
            @Override
            public void eventOccurred(ObjectEvent objectEvent) {
                // Also update on general object events of the tree.
                TreeTableModel.this.updateTree(false);
            }
        });
    }

    /**
     * To be notified if sequences are updated or sequence data is changed.
     */
    private class TreeUpdateListener extends BulkEditDataListener<BasicSequence> implements SequenceUpdateListener {
        @Override
        public void onEdited() {
            // Sequence data edits take the same path as any other tree change.
            onAnyTreeChanges();
        }

        /**
         * Can also be called when metadata changes.
         */
        public void onAnyTreeChanges() {
            // Defers the synchronous rebuild to the event dispatch thread, after the calling
            // action has returned and closed its undo and event block.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateTree(true);
                }});
        }
    }

    /**
     * Row must lie in 0 to validNodes.size() minus one; rows follow tree node ids as laid out by
     * updateTree, so row i is node i.
     */
    public PhyloNode getPhyloNode(final int row) {
        return this.validNodes.get(row);
    }

    @Override
    public boolean containsSecondaryData(final int col) {
        // No column is ever reported as holding secondary data.
        return false;
    }

    @Override
    public String getColumnDescription(final int col) {
        // Goes through getToolTip, which returns the current base model's column description.
        return this.getToolTip(col);
    }

    @Override
    public int getColumnCount() {
        // Counts come from the model built by the latest updateTree, so they follow the tree once
        // structure-change events have been fired.
        return this.treeTableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return this.treeTableModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return this.treeTableModel.getColumnClass(columnIndex);
    }

    @Override
    public String getToolTip(int columnIndex) {
        return this.treeTableModel.getColumnDescription(columnIndex);
    }

    @Override
    public String getHeaderText() {
        return this.treeTableModel.getHeaderText();
    }

    @Override
    public int getRowCount() {
        return this.treeTableModel.getRowCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return this.treeTableModel.getValueAt(rowIndex, columnIndex);
    }

    @Override
    public boolean[] getDefaultColumns() {
        // Returns the live array, which updateTree replaces rather than changes, so a caller
        // holding an older array keeps the old defaults.
        return columnsHaveValue;
    }

    @Override
    public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
        // Only the primary button takes part in double-click detection; other buttons leave the
        // stored click state unchanged.
        if (event.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        // The desktop property may be absent on some platforms, so 200 ms is used as the
        // double-click window.
        Integer multiClickInterval = (Integer) Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval"); //$NON-NLS-1$
        if (multiClickInterval == null) {
            multiClickInterval = 200;
        }

        final Long eventWhen = event.getWhen();

        // Example with a 200 ms window: a click on row 3 at time 1000 is stored, a second click on
        // row 3 at 1150 differs by 150 and opens the sequence, while a second click at 1250
        // differs by 250 and starts a new pair.
        if (lastTimeCellClicked != null && lastRowClicked == row
                && (eventWhen - lastTimeCellClicked < multiClickInterval)) {

            Object obj = validNodes.get(row).getSeq();
            // Only sequences of nonzero length are opened in the bottom split, so nodes whose
            // sequence holds no characters do nothing on double click.
            if (obj != null && obj instanceof ClcObject && (obj instanceof Sequence) && ((Sequence) obj).getLength() > 0) {
                EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
                if (ea != null) {
                    ea.doBottomSplit(new ClcObject[] {(ClcObject) obj});
                }
            }
            // Cleared so that a third quick click starts a new pair instead of opening the
            // sequence again.
            lastTimeCellClicked = null;
        } else {
            lastTimeCellClicked = eventWhen;
            lastRowClicked = row;
        }
    }

    @Override
    public ActionGroup getCellActionGroup(final int row, final int col, final int[] selectedRows, final JTable table,
            MouseEvent event) {
        ActionGroup group = new ActionGroup(getManager(), "", "", ActionGroup.AREATYPE, null);

        final List<PhyloNode> selectedNodes = new ArrayList<PhyloNode>();
        final List<Sequence> selectedSequences = new ArrayList<Sequence>();
        // Each selected row is mapped to its node; selectedSequences keeps the same order and
        // leaves out nodes without a sequence.
        for (int selectedRow : selectedRows) {
            final PhyloNode validNode = validNodes.get(selectedRow);
            selectedNodes.add(validNode);
            if (validNode.getSeq() != null) {
                selectedSequences.add(validNode.getSeq());
            }
        }

        // Shared by the edit actions created below; its onAnyTreeChanges schedules a rebuild once
        // an edit has finished.
        final TreeUpdateListener updateListener = new TreeUpdateListener();
        ClcAction editCellAction = null;

        // Base columns are told apart by their display name: Name and Branch length get their own
        // text editors, and every other base column goes to the generic sequence cell editor.
        if (col < NON_METADATA_COLUMNS_AMOUNT) {
            final String columnName = getColumnName(col);

            if (columnName.equals("Name")) { //$NON-NLS-1$
                // The dialog's initial text is the cell value only when exactly one row is
                // selected; with several rows it starts from null.
                editCellAction = new EditTextAction(EDIT_NAME_ACTION_NAME, "Edit name:", //$NON-NLS-1$
                        getSelectedRowsColumnString(col, selectedRows), "Update") { //$NON-NLS-1$ //$NON-NLS-2$
                    private static final long serialVersionUID = -7620566819640203651L;

                    @Override
                    protected boolean editText(String newName) {
                        // All renames share one undo and event block, so renaming several nodes is
                        // undone in one step while each node still gets its own history entry with
                        // old and new name.
                        tree.startUndoAndEventBlock("change name");
                        for (final PhyloNode node : selectedNodes) {
                            final String oldName = node.getSeqName();
                            HistoryEntry historyEntry = new HistoryEntry("Changed name", TreeTableModel.this.getManager());
                            historyEntry.addParameterEntry("Old name", oldName);
                            historyEntry.addParameterEntry("New name", newName);
                            node.setSeqName(newName);
                            tree.addHistory(historyEntry);
                        }
                        tree.endUndoAndEventBlock();
                        // The table is rebuilt only after the block has closed, through the
                        // invokeLater in onAnyTreeChanges.
                        updateListener.onAnyTreeChanges();
                        return true;
                    }
                };
            } else if (columnName.equals("Branch length")) { //$NON-NLS-1$
                editCellAction = new EditTextAction(EDIT_BRANCH_LENGTH_ACTION_NAME,
                        "Edit branch length:", getSelectedRowsColumnString(col, //$NON-NLS-1$
                                selectedRows), "Update") {
                    private static final long serialVersionUID = -7617743206280777729L;

                    private String branchLengthToString(double branchLength) {
                        // Four decimal places in the default locale, for example 2.5 becomes
                        // 2.5000 in the history entry; the value stored on the node is not
                        // rounded.
                        return String.format("%.04f", branchLength); //$NON-NLS-1$
                    }

                    @Override
                    protected boolean editText(String value) {
                        double newBranchLength = 0;
                        try {
                            // Double.valueOf also accepts forms such as 1e-3; text that cannot be
                            // parsed shows a warning and returns false before the tree is touched.
                            newBranchLength = Double.valueOf(value);
                        } catch (NumberFormatException e) {
                            ClcMessages.showWarning(TreeTableModel.this.getManager().getCurrentMainFrame(),
                                    "The given branch length is not a valid number", //$NON-NLS-1$
                                    "Invalid number"); //$NON-NLS-1$
                            return false;
                        }

                        tree.startUndoAndEventBlock("Change branch length");
                        // An attended event is opened inside the undo block and closed before it
                        // at the end, so the two blocks stay properly nested.
                        tree.attendEventStart("Change branch length");
                        for (final PhyloNode node : selectedNodes) {
                            final double oldBranchLength = node.getBranchLength();
                            // History titles name the node when its name is non-empty, for example
                            // Changed branch length of A, and otherwise fall back to the generic
                            // title.
                            final String historyName =
                                    (node.getSeqName() != null && !node.getSeqName().equals("")) ? String.format( //$NON-NLS-1$
                                            "Changed branch length of %s", //$NON-NLS-1$
                                            node.getSeqName()) : "Changed branch length"; //$NON-NLS-1$
                            final HistoryEntry historyEntry = new HistoryEntry(historyName, TreeTableModel.this.getManager());
                            historyEntry.addParameterEntry("Old branch length", branchLengthToString(oldBranchLength)); //$NON-NLS-1$
                            historyEntry.addParameterEntry("New branch length", branchLengthToString(newBranchLength)); //$NON-NLS-1$
                            node.setBranchLength(newBranchLength);
                            tree.addHistory(historyEntry);
                        }
                        tree.attendEventEnd();
                        tree.endUndoAndEventBlock();
                        updateListener.onAnyTreeChanges();
                        return true;
                    }
                };
            } else {
                // Any other base column is edited through the generic sequence table action, using
                // the selected sequences, this model and the tree; the result may be null, which
                // the check below handles.
                editCellAction =
                        SequenceTableActions.getEditCellActionSequence(row, col, selectedSequences, this, this.tree,
                                updateListener);
            }
        } else {
            // Columns from NON_METADATA_COLUMNS_AMOUNT onward map to metadata columns starting at
            // 0, so the first column past the base columns addresses metadata column 0.
            final int metadataCol = col - NON_METADATA_COLUMNS_AMOUNT;

            editCellAction =
                    TreeMetadataWorkbenchTools.getEditMetadataAction(tree, selectedSequences,
                            this.metadataTableModel.getColumnName(metadataCol), this.updateTreeActionListener);
            // Deletion is only possible for metadata.
            final ClcAction deleteMetadataAction =
                    TreeMetadataWorkbenchTools.getDeleteMetadataAction(tree, this.metadataTableModel
                            .getColumnName(metadataCol), this.updateTreeActionListener);
            // The delete action is offered only in the metadata branch; like the edit and new
            // metadata actions it gets updateTreeActionListener, so its changes rebuild the table
            // synchronously.
            deleteMetadataAction.init(getManager());
            group.addAction(deleteMetadataAction);
        }
        if (editCellAction != null) {
            // Give the action access to the workbench manager.
            editCellAction.init(getManager());
            group.addAction(editCellAction);
        }

        // The new metadata, extract sequence list and align nodes actions are added for every
        // cell, whichever column was clicked.
        final ClcAction newMetadataAction =
                TreeMetadataWorkbenchTools.getNewMetadataAction(tree, selectedSequences, this.updateTreeActionListener);
        newMetadataAction.init(getManager());
        group.addAction(newMetadataAction);

        final ExtractSequenceListAction extractSequenceListAction = new ExtractSequenceListAction(tree, selectedNodes);
        extractSequenceListAction.init(getManager());
        group.addAction(extractSequenceListAction);

        final AlignNodesAction alignNodesAction = new AlignNodesAction(selectedNodes);
        alignNodesAction.init(getManager());
        group.addAction(alignNodesAction);

        return group;
    }

    private String getSelectedRowsColumnString(final int column, final int[] selectedRows) {
        // Gives text only for a single selected row; an empty or multi-row selection yields null,
        // and the single value must not be null because toString is called on it.
        return (selectedRows.length == 1) ? getValueAt(selectedRows[0], column).toString() : null;
    }

    /**
     * @return The workbench manager for this table model.
     */
    protected WorkbenchManager getManager() {
        return this.manager;
    }

    /**
     * Updates the sequence table model and tree.
     * 
     * Will only potentially update multiple times if this method is called multiple times recursively (one or few
     * levels).
     * 
     * @param synchronous
     */
    private void updateTree(boolean synchronous) {
        // Prevent recursive tree updating cycles.

        // If we are already updating, just set a flag that we should start another
        // updating cycle when this one is finished.
        if (this.isCurrentlyUpdatingTree) {
            // A call arriving during a rebuild, including one made from listeners fired by that
            // rebuild, is only recorded and handled when the current rebuild ends.
            this.shouldUpdateTreeAgain = true;
            return;
        }

        // Now we are updating.
        this.isCurrentlyUpdatingTree = true;


        // Rebuild the valid nodes from the current tree.
        this.validNodes.clear();
        this.validNodesSequenceToRowIndex.clear();
        final List<Sequence> validSequences = new ArrayList<Sequence>();
        int rowIndex = 0;
        // Rows are laid out in node id order, so validNodes, validSequences and the row index map
        // all use the same indexes.
        for (int nodeId = 0; nodeId < this.tree.getNodeCount(); ++nodeId) {
            final PhyloNode node = this.tree.getNode(nodeId);

            final Sequence sequence = node.getSeq();

            if (sequence == null) {
                // Every node needs a sequence here; the constructor attaches dummy sequences
                // before its first rebuild.
                throw new IllegalStateException("All tree nodes must have attached sequences.");
            }

            this.validNodes.add(node);
            validSequences.add(sequence);
            // If two nodes share the same sequence, the later row overwrites the earlier index in
            // the map.
            this.validNodesSequenceToRowIndex.put(sequence, rowIndex);
            ++rowIndex;
        }


        // Both models are rebuilt from scratch on each update, not changed in place, so references
        // to the old instances go stale.
        this.metadataTableModel = TreeMetadataWorkbenchTools.getMetadataRepaintableTableModel(validSequences);
        this.treeTableModel = new PhyloTreeBaseTableModel(tree);

        // When tree has been changed, update which columns has non-empty values
        // in them.
        columnsHaveValue = new boolean[treeTableModel.getColumnCount()];
        Arrays.fill(columnsHaveValue, false);
        for (int row = 0; row < treeTableModel.getRowCount(); ++row) {
            for (int col = 0; col < treeTableModel.getColumnCount(); ++col) {
                Object value = treeTableModel.getValueAt(row, col);
                // A column counts as having a value when at least one row holds a non-null value
                // whose text is not empty.
                if (value != null && value.toString().length() > 0) {
                    columnsHaveValue[col] = true;
                }
            }
        }

        // The linear column is never shown by default.
        columnsHaveValue[PhyloTreeBaseTableModel.Columns.LINEAR.ordinal()] = false;


        // The synchronous path fires the structure changes at once, restores the selection and
        // clears the flag; a rebuild requested meanwhile then runs asynchronously.
        if (synchronous) {
            // Now, the table models should be re-loaded.
            saveSelection();
            this.metadataTableModel.fireTableStructureChanged();
            this.fireTableStructureChanged();
            loadSelection();
            this.isCurrentlyUpdatingTree = false;
            if (this.shouldUpdateTreeAgain) {
                this.shouldUpdateTreeAgain = false;
                updateTree(false);
            }
        } else {
            // Done using invokeLater. This way we only update the table a
            // limited number of times.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The busy flag stays set until the nested runnable below finishes, so
                    // requests made across both event-queue turns only set shouldUpdateTreeAgain
                    // and lead to a single follow-up rebuild.
                    saveSelection();
                    TreeTableModel.this.metadataTableModel.fireTableStructureChanged();
                    TreeTableModel.this.fireTableStructureChanged();

                    // A second structure change and the selection restore run in a later
                    // event-queue turn, after views have handled the first change.
                    SwingUtilities.invokeLater(new Runnable() { @Override
                    public void run() {
                        TreeTableModel.this.metadataTableModel.fireTableStructureChanged();
                        TreeTableModel.this.fireTableStructureChanged();
                        loadSelection();
                        TreeTableModel.this.isCurrentlyUpdatingTree = false;
                        if (TreeTableModel.this.shouldUpdateTreeAgain) {
                            TreeTableModel.this.shouldUpdateTreeAgain = false;
                            // A pending rebuild runs synchronously here, the reverse of the
                            // synchronous path above, so the chain ends once no new request
                            // arrives during a rebuild.
                            updateTree(true);
                        }
                    }});
                }});
        }

    }


    private void saveSelection() {
        // With a null restorer the table keeps no selection across structure changes.
        if (this.tableSelectionRestorer != null) {
            this.tableSelectionRestorer.saveSelection();
        }
    }

    // Heuristically loads previous saved selection.
    private void loadSelection() {
        if (this.tableSelectionRestorer != null) {
            this.tableSelectionRestorer.loadSelection();
        }
    }
}

/*
 * Shows the clusters of a SequenceClusterList as a table with three action buttons below it: open
 * the selected contigs, extract their consensus sequences, and extract a subset.
 * initEditorInstance must run before createModelView, because the button panel wraps the actions
 * it creates and immediately pushes the current selection into them. Every table selection change
 * converts the selected view rows to model rows and hands each action its own copy. The saved
 * editor state carries the user settings of the consensus and subset actions, and dragging rows
 * exports the matching cluster objects or a tab-separated text copy of the table.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.PersistenceStructureTransferHandler;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.components.ClcTable;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.TableUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Abstract editor for listing clusters of a {@link SequenceClusterList} in a table.
 */
public abstract class AbstractSequenceClusterListEditor<T extends SequenceClusterList> extends GeneralTableEditor {

    /**
     * Plugin group string.
     */
    public static final String PLUGIN_GROUP = "free";
    
    /**
     * Keys under which the two actions' user state is stored in the editor state map.
     */
    private static final String OPEN_CONSENSUS_STATE = "openconsensusstate";
    private static final String EXTRACT_SUBSET_STATE = "extractsubsetstate";

    private final Class<T> type;
    private final NumberFormat coverageFormat = NumberFormat.getNumberInstance();

    private SequenceClusterListAction openContigsAction;
    private SequenceClusterListStateAction openConsensusSequencesAction;
    private SequenceClusterListStateAction extractSubsetAction;
    protected T clusterList;

    public AbstractSequenceClusterListEditor(final Class<T> type) {
        // Fixes coverage values to exactly two decimals when the locale format is a DecimalFormat,
        // e.g. 3.14159 formats as "3.14" and 2 as "2.00".
        if (coverageFormat instanceof DecimalFormat) {
            ((DecimalFormat) coverageFormat).setMinimumFractionDigits(2);
            ((DecimalFormat) coverageFormat).setMaximumFractionDigits(2);
        }
        this.type = type;
    }

    /**
     * Returns {@code true} if this editor can edit the provided object type.
     * 
     * @param types the types of object this editor can edit.
     * @return {@code true} if this editor can edit the provided object type, otherwise false.
     */
    @Override
    public boolean canEdit(final Class<?>[] types) {
        // Only a single object whose class is the configured type or a subtype can be edited;
        // null, empty or multi-object arrays are rejected.
        if (types != null && types.length == 1 && type.isAssignableFrom(types[0])) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    public void initEditorInstance(final WorkbenchManager manager, final ClcObject[] models, final Workspace ws) {

        super.initEditorInstance(manager, models, ws);

        // Only the first model is used, and type.cast enforces that it matches the configured
        // type.
        clusterList = type.cast(models[0]);

        openContigsAction = new OpenMappingsAction(manager, clusterList);
        openConsensusSequencesAction = new ExtractConsensusSequenceClusterListAction(manager, clusterList);
        extractSubsetAction = new ExtractSubsetAction(manager, clusterList);
    }

    @Override
    protected void setEditorState(final com.zalvevio.api.base.util.State state) {
        super.setEditorState(state);
        // Restores the per-action user state saved by getEditorState; the open-contigs action has
        // no stored state.
        openConsensusSequencesAction.setUserState(state.get(OPEN_CONSENSUS_STATE, Serializable.class));
        extractSubsetAction.setUserState(state.get(EXTRACT_SUBSET_STATE, Serializable.class));
    }

    @Override
    protected com.zalvevio.api.base.util.State getEditorState() {
        final com.zalvevio.api.base.util.State map = super.getEditorState();
        map.put(OPEN_CONSENSUS_STATE, openConsensusSequencesAction.getUserState());
        map.put(EXTRACT_SUBSET_STATE, extractSubsetAction.getUserState());

        return map;
    }

    @Override
    public String getName() {
        return "Contig Table";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return new DefaultClcIcon("editors/multicontig");
    }

    @Override
    public String getClcHelpId() {
        return "contig_table";
    }

    @Override
    protected JComponent createModelView() {
        final JPanel topPanel = new JPanel(new BorderLayout());
        final JComponent tablePanel = super.createModelView();
        topPanel.add("Center", tablePanel);
        final JPanel buttons = createButtonPanel();
        topPanel.add("South", buttons);
        // The table may not have been created, so drag support and the selection listener are only
        // set up when it exists.
        if (table != null) {
            table.setDragEnabled(true);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(final ListSelectionEvent e) {
                    // Selection events that arrive while the editor is not valid are ignored, so
                    // the actions keep their previous context.
                    if (isValid()) {
                        setContextOnActions();
                    }
                }
            });
        }
        return topPanel;
    }

    /**
     * Maps view indices to model indices so row sorting cannot make an action act on the wrong
     * cluster; each action receives a separate clone, so no action shares the array it keeps with
     * another.
     */
    private void setContextOnActions() {
        final int[] modelRows = getModelRows(table.getSelectedRows());
        openContigsAction.setContext(modelRows.clone());
        openConsensusSequencesAction.setContext(modelRows.clone());
        extractSubsetAction.setContext(modelRows.clone());
    }

    private JPanel createButtonPanel() {
        final JPanel panel = new JPanel(new GridBagLayout());
        int gridx = 0;
        final JButton openContigsButton = new JButton((Action) openContigsAction);
        final JButton openConsensusButton = new JButton((Action) openConsensusSequencesAction);
        final JButton extractSubsetButton = new JButton((Action) extractSubsetAction);
        // gridx++ puts the three buttons in columns 0, 1 and 2 of a single row, each with 15
        // pixels of space above and below and 5 on either side.
        panel.add(openContigsButton, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));
        panel.add(openConsensusButton, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));
        panel.add(extractSubsetButton, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));

        // Gives the actions their initial context from the current selection before the panel is
        // shown.
        setContextOnActions();
        return panel;
    }

    @Override
    public int getPreferredLocation() {
        return 1;
    }

    @Override
    protected void handleDoubleClick(final int row, final int column) {
        ((Action) openContigsAction).actionPerformed(null);
    }

    @Override
    protected TransferHandler getTransferHandler() {
        return new ClusterListTransferHandler(table);
    }

    /**
     * The row must be a model index; it selects the cluster at that position in the list's full
     * cluster list.
     */
    protected ClcObject getObjectForRow(final int row) {
        return (ClcObject) clusterList.getAllClusters().get(row);
    }

    private final class ClusterListTransferHandler extends PersistenceStructureTransferHandler {

        private static final long serialVersionUID = 5575L;
        private final JTable table;

        public ClusterListTransferHandler(final ClcTable table) {
            this.table = table;

        }

        /**
         * Rows can only be copied out of the table; canImport always refuses drops.
         */
        @Override
        public int getSourceActions(final JComponent c) {
            return COPY;
        }

        @Override
        public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
            return false;
        }

        @Override
        public void exportAsDrag(final JComponent comp, final InputEvent e, final int action) {
            super.exportAsDrag(comp, e, action);
        }

        @Override
        protected Transferable createTransferable(final JComponent c) {
            // The cluster objects are captured once, when the transferable is created at the start
            // of the drag, while the text flavor is built from the table only when it is
            // requested.
            final Transferable trans = new Transferable() {

                private final PersistenceStructure[] persistenceStructures = getPersistenceStructures();

                @Override
                public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                    if (flavor == ClcDataFlavors.PersistenceStructureFlavor) {
                        return persistenceStructures;
                    } else if (flavor == DataFlavor.stringFlavor) {
                        // Produces a tab-separated text rendering of the table for plain-text drop
                        // targets.
                        return TableUtil.createSeparatedValuesString(table, "\t", true, true, true);
                    } else {
                        // Any flavor other than the two advertised ones is refused with
                        // UnsupportedFlavorException.
                        throw new UnsupportedFlavorException(flavor);
                    }
                }

                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] { ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor };
                }

                @Override
                public boolean isDataFlavorSupported(final DataFlavor flavor) {
                    return ClcDataFlavors.PersistenceStructureFlavor == flavor || DataFlavor.stringFlavor == flavor;
                }
            };
            return trans;
        }

        protected void doImport(final PersistenceStructure[] structures) {

        }

        /**
         * For each selected view row, converts it to a model row and looks up its cluster, keeping
         * the order of the selection; with no selection the result is an empty array.
         */
        protected PersistenceStructure[] getPersistenceStructures() {
            final int[] viewSelection = table.getSelectedRows();
            final ClcObject[] draggedContigs = new ClcObject[viewSelection.length];
            for (int i = 0; i < viewSelection.length; i++) {
                draggedContigs[i] = getObjectForRow(getModelRow(viewSelection[i]));
            }
            return draggedContigs;
        }
    }

}

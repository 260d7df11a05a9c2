/*
 * Table editor for sequence cluster lists of one configured class, with a row of three action
 * buttons under the table and drag-out of selected rows. initEditorInstance creates the three
 * actions from the first input object, so it must run before createModelView, whose button panel
 * wraps those actions and pushes the current selection into them. Each table selection change
 * converts view rows to model rows and sends every action its own copy. The saved settings of the
 * consensus and subset actions round-trip through the editor state under two keys. Dragging copies
 * the selected clusters either as persistence structures or as tab-separated table text.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.util.State;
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

public abstract class AbstractSequenceClusterListEditor<T extends SequenceClusterList> extends GeneralTableEditor {

    public static final String PLUGIN_GROUP = "free";

    private final Class<T> clusterClass;
    private final NumberFormat numberFormat =  NumberFormat.getNumberInstance();
    /**
     * These fields are typed by interface but are cast to Action for the buttons and the double
     * click, so each object assigned must also be an Action.
     */
    private IntArrayListener openMappingsAction;
    private ClusterSettingsStateable consensusAction;
    private ClusterSettingsStateable subsetAction;
    protected T clusterList;

    public AbstractSequenceClusterListEditor(Class<T> clsss) {
        super();
        // Two fraction digits are set only when the locale's number format is a DecimalFormat;
        // otherwise the format is left as the locale gives it.
        if (numberFormat instanceof DecimalFormat) {
            ((DecimalFormat) numberFormat).setMinimumFractionDigits(2);
            ((DecimalFormat) numberFormat).setMaximumFractionDigits(2);
        }
        clusterClass = clsss;
    }

    @Override
    public boolean canEdit(Class<?>[] clazz) {
        // Accepts exactly one object whose class is the configured cluster class or a subclass;
        // null, empty or multi-object input returns false.
        if ((clazz != null) && (clazz.length == 1) && clusterClass.isAssignableFrom(clazz[0])) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    public void initEditorInstance(WorkbenchManager manager, ClcObject[] clusters, Workspace wrk) {
        super.initEditorInstance(manager, clusters, wrk);
        // Only the first object is used, and the cast throws ClassCastException if it is not of
        // the configured class.
        this.clusterList = clusterClass.cast(clusters[0]);
        // The actions are created here, so the state methods, createModelView and double-click
        // handling need this to have run first.
        this.openMappingsAction = new OpenMappingsAction(manager, clusterList);
        this.consensusAction = new ExtractConsensusSequenceClusterListAction(manager, clusterList);
        this.subsetAction = new ExtractSubsetAction(manager, clusterList);
    }

    @Override
    protected void setEditorState(State state) {
        super.setEditorState(state);
        // The keys match those written by getEditorState, so each action's last settings survive a
        // save and restore of the editor.
        consensusAction.setUserState((Serializable) state.get("openconsensusstate", Serializable.class));
        subsetAction.setUserState((Serializable) state.get("extractsubsetstate", Serializable.class));
    }

    @Override
    protected State getEditorState() {
        State st = super.getEditorState();
        st.put("openconsensusstate", consensusAction.getUserState());
        st.put("extractsubsetstate", subsetAction.getUserState());
        return st;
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
        JPanel jPanel = new JPanel(new BorderLayout());
        jPanel.add(BorderLayout.CENTER, super.createModelView());
        jPanel.add(BorderLayout.SOUTH, createButtonPanel());
        // The drag and selection wiring is added only when the inherited table exists.
        if (table != null) {
            table.setDragEnabled(true);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent arg0) {
                    // Selection events are ignored while isValid() is false.
                    if (isValid()) {
                        updateSelectionActions();
                    }
                }
            });
        }
        return jPanel;
    }

    private void updateSelectionActions() {
        // View indices become model indices so a sorted table still maps to the right clusters;
        // each action gets its own clone because an action may reorder its array, as
        // ExtractConsensusSequencesAction sorts it in place.
        int[] selectedRows = getModelRows(table.getSelectedRows());
        openMappingsAction.onIndicesChanged(selectedRows.clone());
        consensusAction.onIndicesChanged(selectedRows.clone());
        subsetAction.onIndicesChanged(selectedRows.clone());
    }

    private JPanel createButtonPanel() {
        // buttons
        int counter = 0;
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        JButton openMappingsButton = new JButton((Action) openMappingsAction);
        JButton consensusButton = new JButton((Action) consensusAction);
        JButton subsetButton = new JButton((Action) subsetAction);
        // counter gives the grid column, so the three buttons sit left to right in columns 0, 1
        // and 2 with 15-pixel top and bottom insets.
        buttonPanel.add(openMappingsButton, new GridBagConstraints(counter++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));
        buttonPanel.add(consensusButton, new GridBagConstraints(counter++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));
        buttonPanel.add(subsetButton, new GridBagConstraints(counter++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 5, 15, 5), 0, 0));
        // Seeds the actions with the current selection, so with no rows selected they start
        // disabled.
        updateSelectionActions();
        return buttonPanel;
    }

    @Override
    public int getPreferredLocation() {
        return 1;
    }

    /**
     * The clicked row is not used; the open-mappings action works on the selection last sent to
     * it.
     */
    @Override
    protected void handleDoubleClick(int modelRow) {
        ((Action) openMappingsAction).actionPerformed(null);
    }

    @Override
    protected TransferHandler getTransferHandler() {
        return new ClusterTransferHandler(table);
    }

    /**
     * row is a model index into the full cluster list, not a table view index.
     */
    protected ClcObject getClusterAt(int row) {
        return clusterList.getAllClusters().get(row);
    }

    /**
     * Export-only handler: it offers copy as its only source action and refuses every import.
     */
    private final class ClusterTransferHandler extends PersistenceStructureTransferHandler {

        private static final long serialVersionUID = 5575L;
        private final JTable table;

        public ClusterTransferHandler(ClcTable table) {
            this.table = table;
        }

        @Override
        public int getSourceActions(JComponent c) {
            return COPY;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
            return false;
        }

        @Override
        public void exportAsDrag(JComponent comp, InputEvent e, int action) {
            super.exportAsDrag(comp, e, action);
        }

        protected void doImport(PersistenceStructure[] childDeps) {
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            return new Transferable() {

                // Captured when the transferable is created, so the dragged clusters are fixed at
                // drag start; the string flavor instead reads the table when the data is
                // requested.
                private final PersistenceStructure[] selectedStructures = getPersistenceStructures();

                @Override
                public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
                    // Flavors are matched by identity with the shared flavor instances, not by
                    // equals.
                    if (dataFlavor == ClcDataFlavors.PersistenceStructureFlavor) {
                        return selectedStructures;
                    } else if (dataFlavor == DataFlavor.stringFlavor) {
                        return TableUtil.createSeparatedValuesString(table, "\t", true, true, true);
                    }
                    throw new UnsupportedFlavorException(dataFlavor);
                }

                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[]{ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor};
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
                    return ClcDataFlavors.PersistenceStructureFlavor == dataFlavor || DataFlavor.stringFlavor == dataFlavor;
                }
            };
        }

        protected PersistenceStructure[] getPersistenceStructures() {
            // Each selected view row is mapped to its model row before the cluster lookup.
            int[] selectedRows = table.getSelectedRows();
            ClcObject[] structures = new ClcObject[selectedRows.length];
            for (int index = 0; index < selectedRows.length; index++) {
                structures[index] = getClusterAt(getModelRow(selectedRows[index]));
            }
            return (PersistenceStructure[]) structures;
        }
    }
}

/*
 * Lets the user edit the label of one tree node through a modal dialog. The editor's current node
 * annotation picks which property is written: the sequence name, description, Latin name or a
 * metadata field. The dialog constructor fills the text field, remembers the old label in the
 * outer field and blocks while the dialog is shown. On confirm, the change, its undo record and a
 * history entry are made inside one undo and event block.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.actions;

import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util.SequenceNameUndo;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.gui.dialog.ClcDialog;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edit Label
 * 
 * 
 */
public class EditLabelAction extends DefaultClcAction {

    private static final long serialVersionUID = -8720902528869474209L;
    private final TreeEditorIF editor;
    private final PhyloNode node;
    /**
     * Written by the dialog constructor and read in confirmPressed for the history entry, so it
     * holds the label shown when the dialog opened.
     */
    private String oldLabel;

    /**
     * A selection of any size other than one disables the action; the first node in the list is
     * the one edited.
     */
    public EditLabelAction(TreeEditorIF editor, List<PhyloNode> nodes) {
        this.editor = editor;
        if (nodes.size() != 1) {
            setEnabled(false);
        }
        this.node = nodes.get(0);
    }

    @Override
    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/rename");
    }

    @Override
    public String getName() {
        return "Edit Label";
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "EditLabelAction";
    }

    @Override
    public boolean isInMenu() {
        return true;
    }

    @Override
    public int getPreferredMenuLocation() {
        return 999;
    }

    protected void execute(ActionEvent e) {
        // The dialog is modal and its constructor calls setVisible(true), so this line returns
        // only after the user has pressed Set or Cancel; dispose then frees it.
        BootLabelDialog bootLabelDialog = new BootLabelDialog();
        bootLabelDialog.dispose();
    }

    private class BootLabelDialog extends ClcDialog {

        private static final long serialVersionUID = -1155018941604311833L;
        protected JTextField nodeLabelField;

        public BootLabelDialog() {
            super(editor.getGraphicsEditor().getManager().getCurrentMainFrame(), "Set", "Cancel", null);
            setTitle("Set node label");
            JPanel nodeLabelPanel = new JPanel();
            nodeLabelPanel.setLayout(new GridBagLayout());

            // The annotation name doubles as the field caption; "None" is shown and treated as
            // "Name", the same mapping used on confirm.
            String label = editor.getNodeLayoutModel().getNodeAnnotation();
            if (label.equals("None")) {
                label = "Name";
            }
            JLabel lbl = new JLabel(label);
            nodeLabelField = new JTextField();
            nodeLabelField.setPreferredSize(new Dimension(400, 20));

            // Caption in column 0 and the text field in column 1, both on row 1; the field fills
            // its cell.
            nodeLabelPanel.add(lbl, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            nodeLabelPanel.add(nodeLabelField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

            setComponent(nodeLabelPanel);

            nodeLabelField.setText(editor.getNodeLabel(node.getId()));
            // The label is kept before any edit so the history entry can record the old and new
            // values.
            oldLabel = editor.getNodeLabel(node.getId());
            // Enter in the text field triggers Set.
            getRootPane().setDefaultButton(getConfirmButton());
            pack();
            // Made modal before it is shown, so setVisible blocks the caller until the dialog
            // closes.
            setModal(true);
            setLocationRelativeTo(editor.getGraphicsEditor().getScrollPane());
            setVisible(true);
        }

        @Override
        protected void confirmPressed() {
            super.confirmPressed();
            final PhyloTree tree = editor.getTree();

            // The property to write is chosen again here with the same "None" to "Name" mapping as
            // in the constructor.
            String label = editor.getNodeLayoutModel().getNodeAnnotation();
            if (label.equals("None")) {
                label = "Name";
            }
            String newLabel = nodeLabelField.getText();
            // The block groups the edit and its undo under "Edit label"; it is closed before the
            // final event is fired.
            tree.startUndoAndEventBlock("Edit label");
            HistoryEntry entry = new HistoryEntry("Edit label", EditLabelAction.this.getManager());

            entry.addParameterEntry("Old label", oldLabel);
            entry.addParameterEntry("New label", newLabel);

            // Fires a tree event with a null argument; it is handed to the undo helpers for the
            // Name and metadata branches.
            ActionListener list = new ActionListener() {

                public void actionPerformed(ActionEvent arg0) {
                    tree.firePhyloEvent(null);
                }
            };
            if (label.equals("Name")) {
                // The undo record is built before the name changes and is posted after it.
                SequenceNameUndo undo = new SequenceNameUndo(tree, node.getSeq(), newLabel, list);
                node.setSeqName(newLabel);
                tree.postEdit(undo);
                tree.addHistory(entry);

            } else if (label.equals("Description")) {
                // Description and Latin name are written straight onto the sequence; only the Name
                // and metadata branches post an undo and add the history entry.
                node.getSeq().setDescription(newLabel);
            } else if (label.equals("Latin name")) {
                node.getSeq().setLatinName(newLabel);
            } else {
                // Any other annotation is treated as a metadata key, and TreeMetadataTools writes
                // the value with its own undo.
                TreeMetadataTools.setMetaDataWithUndo(tree, node.getSeq(), label, newLabel, list);
                tree.addHistory(entry);
            }
            // An inner node's new label would stay hidden unless internal node labels are on, so
            // they are turned on for it.
            if (node.getChildCount() > 0) {
                editor.getNodeLayoutModel().setShowInternalNodeLabels(true);
            }
            tree.endUndoAndEventBlock();
            // Fired after the block is closed, so listeners get one refresh after the whole edit.
            tree.firePhyloEvent(null);

        }

        @Override
        protected void cancelPressed() {
            // Closing the dialog here ends the modal wait in execute.
            super.cancelPressed();
            dispose();
        }
    }
}

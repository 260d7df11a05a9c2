/*
 * Lets the user type a new label for one selected tree node in a modal dialog, then writes it to
 * whichever property the node layout currently shows as its annotation. Execute builds the dialog;
 * because the dialog is modal, its constructor returns only after the dialog closes, and execute
 * then disposes it. On confirm, the text goes to the sequence name, description, Latin name or a
 * named metadata field, all inside one undo and event block. Internal nodes also get their labels
 * switched on.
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

public class EditLabelAction extends DefaultClcAction {

	private static final long serialVersionUID = -8720902528869474209L;

	private final PhyloNode node;

	private final TreeEditorIF editor;

	/**
	 * The label read when the dialog opens, recorded in the history entry as the old label.
	 */
	private String oldLabel;

	/**
	 * Only a selection of exactly one node keeps the action enabled, while the first node is
	 * stored in every case.
	 */
	public EditLabelAction(TreeEditorIF editor, List<PhyloNode> selection) {
		this.editor = editor;
		if (selection.size() != 1) {
			setEnabled(false);
		}
		this.node = selection.get(0);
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

	@Override
	protected void execute(ActionEvent e) {
		BootLabelDialog dialog = new BootLabelDialog();
		dialog.dispose();
	}

	private class BootLabelDialog extends ClcDialog {

		private static final long serialVersionUID = -1155018941604311833L;

		protected JTextField nodeLabelField;

		public BootLabelDialog() {
			super(editor.getGraphicsEditor().getManager().getCurrentMainFrame(), "Set", "Cancel", null);
			setTitle("Set node label");
			JPanel content = new JPanel();
			content.setLayout(new GridBagLayout());

			// An annotation of "None" is treated as "Name", so the field edits the sequence name;
			// confirmPressed applies the same mapping, so the caption and the property written
			// always match.
			String nodeAnnotation = editor.getNodeLayoutModel().getNodeAnnotation();
			if (nodeAnnotation.equals("None")) {
				nodeAnnotation = "Name";
			}

			JLabel title = new JLabel(nodeAnnotation);
			nodeLabelField = new JTextField();
			nodeLabelField.setPreferredSize(new Dimension(400, 20));

			content.add(title, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
			content.add(nodeLabelField, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

			setComponent(content);

			// The field is prefilled with the current label, and the same value is kept as
			// oldLabel for the history entry.
			nodeLabelField.setText(editor.getNodeLabel(node.getId()));
			oldLabel = editor.getNodeLabel(node.getId());

			// Pressing Enter in the text field triggers Set.
			getRootPane().setDefaultButton(getConfirmButton());

			pack();
			// Setting the dialog modal before setVisible makes setVisible block until the dialog
			// closes, so the dispose call in execute only runs afterwards.
			setModal(true);
			setLocationRelativeTo(editor.getGraphicsEditor().getScrollPane());
			setVisible(true);

		}

		@Override
		protected void confirmPressed() {
			super.confirmPressed();
			final PhyloTree tree = editor.getTree();
			String nodeAnnotation = editor.getNodeLayoutModel().getNodeAnnotation();
			if (nodeAnnotation.equals("None")) {
				nodeAnnotation = "Name";
			}
			String nodeLabelText = nodeLabelField.getText();
			// Every change below, with its history entry and undo, falls inside this block, which
			// is closed near the end of the method.
			tree.startUndoAndEventBlock("Edit label");
			final HistoryEntry entry = new HistoryEntry("Edit label", EditLabelAction.this.getManager());
			entry.addParameterEntry("Old label", oldLabel);
			entry.addParameterEntry("New label", nodeLabelText);
			// Callback given to SequenceNameUndo and setMetaDataWithUndo; when it runs, it fires a
			// tree event so the view refreshes.
			ActionListener action = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					tree.firePhyloEvent(null);
				}
			};
			if (nodeAnnotation.equals("Name")) {
				// Name edits are posted as an undo object and logged in history, with the undo
				// object built before setSeqName changes the name.
				SequenceNameUndo undo = new SequenceNameUndo(tree, node.getSeq(), nodeLabelText, action);
				node.setSeqName(nodeLabelText);
				tree.postEdit(undo);
				tree.addHistory(entry);
			} else if (nodeAnnotation.equals("Description")) {
				// Description and Latin name are set directly on the sequence, with no undo object
				// or history entry posted here.
				node.getSeq().setDescription(nodeLabelText);
			} else if (nodeAnnotation.equals("Latin name")) {
				node.getSeq().setLatinName(nodeLabelText);
			} else {
				TreeMetadataTools.setMetaDataWithUndo(tree, node.getSeq(), nodeAnnotation, nodeLabelText, action);
				tree.addHistory(entry);
			}
			// Editing a node that has children turns on internal node labels, so the new label is
			// shown.
			if (EditLabelAction.this.node.getChildCount() > 0) {
				editor.getNodeLayoutModel().setShowInternalNodeLabels(true);
			}
			tree.endUndoAndEventBlock();
			// A final tree event after the block closes forces a redraw.
			tree.firePhyloEvent(null);
		}

		@Override
		protected void cancelPressed() {
			super.cancelPressed();
			dispose();
		}
	}
}

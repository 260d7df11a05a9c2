/*
 * Collects a metadata name from a combo box and a value from a text field, then applies the pair
 * to every node the action selected. On confirm it rejects the placeholder and empty names. It
 * then parses the value with StringTools.bestFitNumber and writes it to each selected sequence
 * inside a no-undo block. Finally it posts one TreeMetadataUndo to the tree and notifies the
 * action's listener.
 */
package com.zalvevio.api.clc.editors.graphics.tree;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataUndo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.Serializable;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

class TreeMetadataDialog extends ClcDialog {
	
	private static final long serialVersionUID = 6157139470520595253L;
	final JComboBox metadataNamesComboBox;
	final JTextField valueTextField;
	/**
	 * Supplies the tree, the selected nodes and the optional listener; the dialog reads them only
	 * when confirm is pressed.
	 */
	final TreeMetadataWorkbenchTools.TreeMetadataAction action;
	
	TreeMetadataDialog(TreeMetadataWorkbenchTools.TreeMetadataAction action, Frame parent, String title, String okTitle, String cancelTitle, JComboBox metadataNamesComboBox, JTextField valueTextField){
		super(parent, title, okTitle, cancelTitle);
		this.action = action;
		this.metadataNamesComboBox = metadataNamesComboBox;
		this.valueTextField = valueTextField;
	}
	
	@Override
	protected void confirmPressed() {
		// set the metadata value on the selected nodes
		String metadataName = metadataNamesComboBox.getSelectedItem().toString().trim();
		String metadataValue = valueTextField.getText().trim();

		// Both error branches skip super.confirmPressed, so the dialog stays open and the user can
		// correct the name.
		if( metadataName.equals("<New Metadata>")){
			JOptionPane.showMessageDialog(TreeMetadataDialog.this, "No new metadata name entered or no old metadata name selected.", "Error", JOptionPane.ERROR_MESSAGE);
		} else if (metadataName.equals("")){
			JOptionPane.showMessageDialog(TreeMetadataDialog.this, "Cannot add metadata with an empty name", "Error", JOptionPane.ERROR_MESSAGE);
		} else {
			// The value is stored as whatever bestFitNumber returns for the trimmed text, cast to
			// Serializable, so the undo object and the nodes get the same instance.
			Serializable parsedMetadataValue = (Serializable) StringTools.bestFitNumber(metadataValue);
			TreeMetadataUndo undo =	new TreeMetadataUndo(action.phyloTree, action.selectedNodes, metadataName, parsedMetadataValue, action.actionListener);
			
			// Per-node writes are wrapped in a no-undo block and followed by a single postEdit of
			// the undo object, so the change is posted as one edit.
			action.phyloTree.startNoUndoBlock();
			for(Sequence sequence : action.selectedNodes)
				TreeMetadataTools.setMetaData(sequence, metadataName, parsedMetadataValue);
			action.phyloTree.endNoUndoBlock();
			action.phyloTree.postEdit(undo);
			// The listener may be null; it is only told after the edit has been posted.
			if (null != action.actionListener) {
				action.actionListener.actionPerformed(new ActionEvent(TreeMetadataDialog.this, 0, "Added metadata name"));
			}

			super.confirmPressed();
		}
	}
}

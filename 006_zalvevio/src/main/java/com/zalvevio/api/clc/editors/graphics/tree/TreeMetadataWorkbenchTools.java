/*
 * Provides workbench pieces for per-sequence tree metadata: a table model with one row per
 * sequence and one column per metadata name, plus menu actions that add or edit a named value on a
 * set of sequences, or delete a name from every node that has it. The table model infers column
 * types by feeding every non-null metadata entry into a HeaderStructure, and it orders columns by
 * TreeMetadataTools.getMetadataNames. The add/edit and delete actions build a TreeMetadataUndo
 * first and change values inside a no-undo block, so the tree keeps only that one undo. They then
 * post it and notify the optional listener.
 */
package com.zalvevio.api.clc.editors.graphics.tree;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.tree.TreeMetadataUndo;
import com.zalvevio.api.clc.datatypes.tabular.HeaderStructure;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.dialog.ClcDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TreeMetadataWorkbenchTools {

	private TreeMetadataWorkbenchTools() { }
	
	public static RepaintableTableModel getMetadataRepaintableTableModel(final List<Sequence> sequences) {
		return new PhyloTreeMetadataRepaintableTableModel(sequences);
	}
	
	private static class PhyloTreeMetadataRepaintableTableModel extends RepaintableTableModel {

		private static final long serialVersionUID = 3004795605226757959L;

		private final List<Sequence> sequences;
		private HeaderStructure headerStructure;
		/**
		 * Maps the table column index, which follows the getMetadataNames order, to the column
		 * index inside headerStructure. Both are rebuilt together in updateColumns.
		 */
		private Map<Integer, Integer> realColumnIndexToHeaderStructureIndex;
		
		public PhyloTreeMetadataRepaintableTableModel(List<Sequence> sequences) {
			this.sequences = sequences;
			updateColumns();
		}
		
		@Override
		public Object getValueAt(int row, int column) {
			// Values stored as strings are converted when the header structure typed the column.
			// For example, "42" in an Integer column becomes 42, while "n/a" stays a string
			// because parsing fails.
			int headerStructureColumn = realColumnIndexToHeaderStructureIndex.get(column);
			Object value = TreeMetadataTools.getMetadata(
					sequences.get(row),
					headerStructure.getColumnName(headerStructureColumn));
			if (value instanceof String) {
				Class<?> columnClass = getColumnClass(column);
				String valueStr = value.toString();
				try {
					if (columnClass == Integer.class) {
						value = Integer.valueOf(valueStr);
					} else if (columnClass == Double.class) {
						value = Double.valueOf(valueStr);
					}
				} catch (NumberFormatException e) {
					// keep the unparsed string value
				}
			}
			return value;
		}
	
		@Override
		public int getRowCount() {
			return sequences.size();
		}

		@Override
		public int getColumnCount() {
			// The count comes from the header structure while indexes are resolved through the
			// name map, so both are expected to cover the same names.
			return headerStructure.size();
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			int headerStructureColumn = realColumnIndexToHeaderStructureIndex.get(columnIndex);
			return headerStructure.getColumnClass(headerStructureColumn);
		}
		
		@Override
		public String getColumnName(int column) {
			int headerStructureColumn = realColumnIndexToHeaderStructureIndex.get(column);
			return headerStructure.getColumnName(headerStructureColumn);
		}

		@Override
		public String getToolTip(int columnIndex) {
			return String.format("Tree metadata: %s", getColumnName(columnIndex));
		}
		
		@Override
		public void fireTableStructureChanged() {
			// Columns are rebuilt before listeners are notified, so they read the new column
			// count, names and classes.
			updateColumns();
			super.fireTableStructureChanged();
		}

		private void updateColumns() {
			// A fresh HeaderStructure on each rebuild means names that no longer occur in the
			// sequences drop out.
			headerStructure = new HeaderStructure(true);
			
			// Create a joint HeaderStructure from all metadata values in sequences
			
			Set<String> columnNamesSet = new HashSet<String>();
			
			for (Sequence sequence : sequences) {
				for (Map.Entry<String, Serializable> entry : TreeMetadataTools.getMetadataEntrySet(sequence)) {
					// Null values are skipped, so they add no type evidence to any column.
					if (entry.getValue() == null) {
						continue;
					}
					
					columnNamesSet.add(entry.getKey());
					
					headerStructure.parseAnnotation(
							new ClcKeyValue(
									entry.getKey(),
									entry.getValue()));
				}
				// finishRow runs once for each sequence, so a sequence without metadata still
				// counts as a row.
				headerStructure.finishRow();
			}
			headerStructure.finish();
			
			// Set up mapping from "real" column index in the table model 
			// to actual column index in the headerStructure 
			
			List<String> metadataNamesOrder = TreeMetadataTools.getMetadataNames(sequences);
			
			Map<String, Integer>nameToHeaderStructureI = new HashMap<String, Integer>();
			for (int headerStructureI=0; headerStructureI < headerStructure.size(); headerStructureI++) {
				nameToHeaderStructureI.put(headerStructure.getColumnName(headerStructureI), headerStructureI);
			}
			
			realColumnIndexToHeaderStructureIndex = new HashMap<Integer, Integer>();
			for (int realColumnIndex = 0; realColumnIndex < metadataNamesOrder.size(); realColumnIndex++) {
				String columnName = metadataNamesOrder.get(realColumnIndex);
				// Every name returned above is expected to have a header column, because the
				// lookup is unboxed to int.
				int headerStructureI = nameToHeaderStructureI.get(columnName);
				
				realColumnIndexToHeaderStructureIndex.put(realColumnIndex, headerStructureI);
			}
		}
	}
	
	public static ClcAction getNewMetadataAction(PhyloTree tree, List<Sequence> sequences, ActionListener listener) {
		return new TreeMetadataAction(tree, sequences, null, listener);
	}
	
	public static ClcAction getEditMetadataAction(PhyloTree tree, List<Sequence> sequences, String metadataName, ActionListener listener) {
		return new TreeMetadataAction(tree, sequences, metadataName, listener) {

			private static final long serialVersionUID = -7440056810566706426L;

			@Override
			public String getName() {
				return String.format("Edit %s", metadataName);
			}

			@Override
			public int getPreferredMenuLocation() {
				return 1000;
			}
		};
	}
	
	private static class TreeMetadataAction extends ClcAction {
		
		private static final long serialVersionUID = -6544744793319812836L;
		/**
		 * A marker shown first in the name box. Confirming it is rejected as "no name chosen".
		 */
		private final static String NEW_METADATA_TEXT = "<New Metadata>";

		final private PhyloTree tree;
		private final List<Sequence> sequences;
		private final String metadataName; // For "edit" cases, metadataName != null, otherwise it is a "new" case.
		private final ActionListener listener;
		
		public TreeMetadataAction(PhyloTree tree, List<Sequence> sequences, String metadataName, ActionListener listener) {
			this.tree = tree;
			this.sequences = sequences;
			this.metadataName = metadataName;
			this.listener = listener;
			
	        // With no sequences the action starts disabled, because there is nothing to assign to.
	        if (sequences.size()==0) {
	            setEnabled(false);
	        }
	    }
		
		public double getVersion() {
			return 1.0;
		}

		@Override
		public String getClassKey() {
			return "NewMetadataAction";
		}

		@Override
		public boolean appliesTo(Class<?>[] typeList) {
			return true;
		}

		@Override
		public String getName() {
			return "Assign Metadata";
		}

		@Override
		public int getPreferredMenuLocation() {
			return 998;
		}

		public boolean isInToolBar() {
			return false;
		}

		@Override
		public boolean isInMenu() {
			return true;
		}
		
		protected void execute(ActionEvent e) throws Exception {
				
			JPanel panel = new JPanel(new BorderLayout());

			List<String> metadataNames = TreeMetadataTools.getMetadataNames(tree);
			metadataNames.add(0, NEW_METADATA_TEXT);

			final JComboBox<String> metadataNamesComboBox = new JComboBox<String>(metadataNames.toArray(new String[metadataNames.size()]));
	        metadataNamesComboBox.setEditable(true);
	        // The combo box initially selects the first entry, the marker. Selecting the editor
	        // text lets a typed name replace it at once.
	        metadataNamesComboBox.getEditor().selectAll();
	        
			final JTextField valueTextField = new JTextField(10);
			
			StandardLayout typeView = new StandardLayout(); 
			typeView.addComps(new JLabel("Name:"), metadataNamesComboBox, StandardLayout.FILL_ACROSS);	
			typeView.addComps(new JLabel("Value:"), valueTextField, StandardLayout.FILL_ACROSS);	
	        panel.add(typeView);
	        
	        // Edit case: the name is fixed and the box is locked. The value is prefilled from the
	        // first sequence with a non-null value, so when sequences differ, only that first
	        // value is shown.
	        if (metadataName != null && !metadataName.equals("")) {
		        metadataNamesComboBox.setSelectedItem(metadataName);
		        metadataNamesComboBox.setEditable(false);
		        
				for (Sequence sequence : sequences) {
					Object metadata = TreeMetadataTools.getMetadata(sequence, metadataName);
					if (metadata != null) {
						valueTextField.setText(metadata.toString());
						break; 
					}
				}
	        }
			
			final ClcDialog clcDialog = new ClcDialog(
					getManager().getCurrentMainFrame(),
					metadataName != null ? "Edit" : "Add" , "Cancel", null) {
				private static final long serialVersionUID = 6157139470520595253L;

				@Override
				protected void confirmPressed() {
					// The name and value are trimmed, so "  Host " is stored as "Host".
					final String name = metadataNamesComboBox.getSelectedItem().toString().trim();
					final String valueText = valueTextField.getText().trim(); // The value might be a number
					if (name.equals(NEW_METADATA_TEXT)) {
						JOptionPane.showMessageDialog(this, "No new metadata name entered or no old metadata name selected.", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (name.equals("")) {
						JOptionPane.showMessageDialog(this, "Cannot add metadata with an empty name", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// The trimmed text goes through StringTools.bestFitNumber. The result, cast to
					// Serializable, is what the undo and every sequence receive.
					Serializable value = (Serializable) StringTools.bestFitNumber(valueText);
					
					// The undo is built before any value is written. The writes then run in a
					// no-undo block, and this undo is posted afterwards as the single entry.
					TreeMetadataUndo undo = new TreeMetadataUndo(
							tree,
							sequences,
							name,
							value,
							listener);
	
					tree.startNoUndoBlock();
					for (Sequence sequence : sequences) {
						TreeMetadataTools.setMetaData(sequence, name, value);
					}
					tree.endNoUndoBlock();
					
					tree.postEdit(undo);
					if (listener != null) {
						listener.actionPerformed(new ActionEvent(this, 0, "Added metadata name"));
					}
					
					// Reached only after the values are written; both error paths show a message
					// and return before this call.
					super.confirmPressed();
				}
			};
			clcDialog.setComponent(panel);
			clcDialog.setTitle(getName());
			clcDialog.pack();
			clcDialog.setModal(true);
			clcDialog.setLocationRelativeTo(getManager().getCurrentMainFrame());
			
			if (metadataName != null && !metadataName.equals("")) {
				// Focus is requested before the dialog is shown, so editing starts in the value
				// field.
				valueTextField.requestFocus();
			}

			clcDialog.setVisible(true);
		}
	}
	
	public static ClcAction getDeleteMetadataAction(PhyloTree tree, String metadataToDelete, ActionListener updateTreeActionListener) {
		return new DeleteMetadataAction(tree, metadataToDelete, updateTreeActionListener);
	}
	
	private static class DeleteMetadataAction extends DefaultClcAction {
    	
		private static final long serialVersionUID = 1L;
		private final PhyloTree tree;
	    private final String metadataToDelete;
	    private final ActionListener listener;
	
		public DeleteMetadataAction(PhyloTree tree, String metadataToDelete, ActionListener listener) {
			this.tree = tree;
			this.metadataToDelete = metadataToDelete;
			this.listener = listener;
		}
		
		/**
		 * Always reports enabled, whatever the base class would decide.
		 */
		@Override
		public boolean isEnabled() {
			return true;
		}
		
		@Override
		public String getName() {
			return String.format("Delete Metadata %s", metadataToDelete);
		}
		
		@Override
		public int getPreferredMenuLocation() {
			// Sits between the assign action (998) and the edit actions (1000).
			return 999;
		}
		
		protected void execute(ActionEvent e) throws Exception {
			
			List<Sequence> sequences = new ArrayList<Sequence>();
			// Collects only the sequences of nodes that hold a non-null value for the name, so the
			// undo covers exactly the values being cleared.
			for (int i = 0; i < tree.getNodeCount(); i++) {
				PhyloNode node = tree.getNode(i);
				if (TreeMetadataTools.getMetadata(node, metadataToDelete) != null) {
					sequences.add(node.getSeq());
				}
			}
			
			// A null value in the undo stands for removal, matching the null written to each
			// sequence below.
			TreeMetadataUndo undo = new TreeMetadataUndo(tree, sequences,metadataToDelete, null, listener);
			
			tree.startNoUndoBlock();
			for (Sequence sequence : sequences) {
				TreeMetadataTools.setMetaData(sequence, metadataToDelete, null);
			}
			tree.endNoUndoBlock();
			
			tree.postEdit(undo);
			if (listener != null) {
				// The listener receives the same command string as in the add path.
				listener.actionPerformed(new ActionEvent(this, 0, "Added metadata name"));
			}
		}
	}
	
}

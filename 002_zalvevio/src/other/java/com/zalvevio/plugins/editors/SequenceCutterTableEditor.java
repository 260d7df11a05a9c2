/*
 * Table editor for a single SequenceCutterList. It lets the user delete rows, copy rows out by
 * drag or clipboard, build a new list from the selected rows, and add or remove enzymes through a
 * one-step wizard. The Add/Remove handler relies on the list and name stored by
 * initEditorInstance. After the wizard closes, the old and new cutters are compared by name to
 * fill a history entry. The change is then posted as an undoable edit inside one undo block, and
 * the table model is updated and refreshed.
 */
package com.zalvevio.plugins.editors;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.CutterListTableModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterListTableModel;
import com.zalvevio.api.clc.plugins.actions.CreateCutterListFromSelectionAction;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.free.datatypes.ClcImportExportTabular;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcUndoableEdit;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.framework.datatransfer.PersistenceStructureTransferHandler;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.util.TableUtil;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.actions.RestrictionSitesStep1;
import com.zalvevio.plugins.actions.RestrictionSitesStepView1;
import com.zalvevio.plugins.actions.wizards.restrictionsites.RestrictionWizardModel;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

public final class SequenceCutterTableEditor extends GeneralTableEditor {
	public static final String PLUGIN_GROUP = "free";
	private JButton addRemoveButton = null;
	private JButton createListButton = null;
	private String listName = null;
	/**
	 * The edited list, taken from the first opened object; both the wizard and the undo edit act
	 * on it.
	 */
	private SequenceCutterList cutterList = null;

	/**
	 * Requires objs to hold at least one object, and the first must be a SequenceCutterList or the
	 * cast fails.
	 */
	public void initEditorInstance(WorkbenchManager manager, ClcObject[] objs, Workspace aWorkspace) {
		super.initEditorInstance(manager, objs, aWorkspace);

		this.listName = objs[0].getName();
		cutterList = (SequenceCutterList)objs[0];
	}

	public boolean isDefaultEditor() {
		return true;
	}

	public String getClassKey() {
		return "com.zalvevio.plugins.editors.SequenceCutterTableEditor";
	}

	/**
	 * The match is on the exact class, so subclasses of SequenceCutterList are rejected, as are a
	 * null array and arrays with more than one type.
	 */
	public boolean canEdit(Class<?>[] objectTypes) {
		return objectTypes != null && objectTypes.length == 1 && SequenceCutterList.class.equals(objectTypes[0]);
	}

	/**
	 * Deletion is allowed for any non-empty selection.
	 */
	protected boolean canDeleteModelRows(int[] selectedRows) {
		return selectedRows.length > 0;
	}

	/**
	 * Rows can't be added in the table; new cutters come only from the wizard.
	 */
	protected boolean canAddRows() {
		return false;
	}

	/**
	 * Export-only handler: canImport always refuses and doImport does nothing, so drops onto the
	 * table are ignored while drags and copies still produce data.
	 */
	protected TransferHandler getTransferHandler() {
		return new PersistenceStructureTransferHandler() {
			private static final long serialVersionUID = 5575104627L;

			protected void doImport(PersistenceStructure[] objs) {
			}

			protected PersistenceStructure[] getPersistenceStructures() {
				return null;
			}
			public boolean canImport(JComponent comp, DataFlavor[] flavors) {
				return false;
			}

			protected Transferable createTransferable(final JComponent comp) {
				Transferable res = new Transferable() {
					// Captured once, when the transferable is created, not at each data request.
					final PersistenceStructure[] structures = getPersistenceStructures();
					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						if (flavor == ClcDataFlavors.PersistenceStructureFlavor)
							return structures;
						// Text requests get the table as tab-separated values.
						if (flavor == DataFlavor.stringFlavor)
							return TableUtil.createSeparatedValuesString(SequenceCutterTableEditor.this.table, "\t", true, true, true);

						throw new UnsupportedFlavorException(flavor);
					}
					public DataFlavor[] getTransferDataFlavors() {
						// The structure flavor is offered only when the tabular object supports
						// import and export; otherwise text is the only flavor.
						// isDataFlavorSupported below repeats the same check.
						if (clcTabular instanceof ClcImportExportTabular)
							return new DataFlavor[] {ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor};
						return new DataFlavor[] { DataFlavor.stringFlavor };
					}
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						if (clcTabular instanceof ClcImportExportTabular)
							return ClcDataFlavors.PersistenceStructureFlavor == flavor || DataFlavor.stringFlavor == flavor;
						return DataFlavor.stringFlavor == flavor;
					}
				};

				return res;
			}

			public int getSourceActions(JComponent comp) {
				int res = super.getSourceActions(comp);
				// Removes MOVE from the allowed actions when the selected rows cannot be cut, so
				// the drag can only copy; for example, COPY|MOVE becomes COPY.
				if ((res & DnDConstants.ACTION_MOVE) != 0 && !SequenceCutterTableEditor.this.canCutModelRows(SequenceCutterTableEditor.this.getSelectedModelRows()))
					res &= ~DnDConstants.ACTION_MOVE;
				return res;
			}
		};
	}

	protected JComponent createModelView() {
		JComponent modelComp = super.createModelView();
		
		// Any mouse press on the table enables the button, and nothing here disables it again.
		table.addMouseListener(new MouseAdapter() 
		{
			public void mousePressed(MouseEvent e) 
			{
				createListButton.setEnabled(true);
			}
		});
		
		createListButton = new JButton("Create New Enzyme List from Selection");
		createListButton.setEnabled(false);
		createListButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// The action runs only when the model reports a non-null selection.
				if (((SequenceCutterListTableModel) getTableModel()).getSelectedRows() != null) 
				{
					CreateCutterListFromSelectionAction action = new CreateCutterListFromSelectionAction((SequenceCutterListTableModel) getTableModel());
					action.init(manager);
					action.startExecution(e);
				}
			}
		});
		
		addRemoveButton = new JButton("Add/Remove Enzymes");
		addRemoveButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				SequenceCutterList list = new SequenceCutterList(((CutterListTableModel) getTableModel()).getAllCutters());
				list.setName(SequenceCutterTableEditor.this.listName);

				// The wizard step starts from the stored cutterList as its source.
				RestrictionSitesStep1 step = new RestrictionSitesStep1(getManager(),null,null,3);
				step.setView(new RestrictionSitesStepView1(step));
				step.setSourceList(cutterList);

				ClcWizardDialog dialog = new ClcWizardDialog(SequenceCutterTableEditor.this.getManager().getCurrentMainFrame(), new RestrictionWizardModel(SequenceCutterTableEditor.this.getManager(),null,step,"Add/remove enzymes","AddOrRemoveEnzymes"));            
				dialog.setSingleStep(true);
				dialog.setSize(850,530);
				dialog.enableHelp(HelpFetcher.fetchHelpBrooker("ZalveVioHelp"),HelpFetcher.fetchHelpReference("AddOrRemoveEnzymes"));
				dialog.setVisible(true);

				// A null enzyme list from the step leaves the list, its history and the undo stack
				// untouched.
				if (step.getEnzymeList() != null) 
				{
					HistoryEntry entry = new HistoryEntry("Enzyme list modified", SequenceCutterTableEditor.this.manager);

					// Opens the undo block closed below, so the history, edit, event and model
					// update form one undo step.
					cutterList.startUndoBlock("modified list");

					List<SequenceCutter> oldCutters = cutterList.getCutters();
					List<SequenceCutter> newCutters = step.getEnzymeList().getCutters();

					// Cutters are matched by name. Old [A,B] and new [B,C] log "Enzyme removed: A"
					// and then "Enzyme added: C", while a name present in both logs nothing. Each
					// pass compares every pair, so the cost grows with the product of the two list
					// sizes.
					for (SequenceCutter cutter : oldCutters) 
					{
						// Check if removed
						boolean found = false;
						for (int i=0;i<newCutters.size();i++) 
						{
							if (newCutters.get(i).getName().equals(cutter.getName())) 
							{
								// Cutter found in new list
								found = true;
								break;
							}
						}
						if (!found) 
						{
							// Cutter removed
							entry.addParameterEntry("Enzyme removed: ", cutter.getName());
						}
					}
					for (SequenceCutter cutter : newCutters) 
					{
						// Check if added
						boolean found = false;
						for (int i=0;i<oldCutters.size();i++) 
						{
							if (oldCutters.get(i).getName().equals(cutter.getName())) 
							{
								// Cutter found in old list
								found = true;
								break;
							}
						}
						if (!found) 
						{
							// Cutter added
							entry.addParameterEntry("Enzyme added: ", cutter.getName());
						}
					}

					// History is added before the edit is posted, and both fall inside the open
					// undo block.
					cutterList.addHistory(entry);
					// The edit keeps both lists, so undo and redo can put either set back into the
					// table model.
					cutterList.postEdit(new UndoableCutterListEdit(newCutters, oldCutters, cutterList));

					// Updating the cutterlist
					cutterList.fireEvent(new SequenceCutterList.CutterListChangedEvent(cutterList));
					((CutterListTableModel)getTableModel()).setCutters(newCutters);

					// Pairs with startUndoBlock above; the table refresh comes after the block is
					// closed.
					cutterList.endUndoBlock();
					((SequenceCutterListTableModel) getTableModel()).fireTableDataChanged();
				}
			}
		});
		// Table in the center, with the two buttons in a row beneath it.
		JPanel modelPanel = new JPanel();
		modelPanel.setLayout(new BorderLayout());
		modelPanel.add(modelComp, BorderLayout.CENTER);
		JPanel southPanel = new JPanel();
		southPanel.add(createListButton, BorderLayout.EAST);
		southPanel.add(addRemoveButton, BorderLayout.WEST);
		modelPanel.add(southPanel, BorderLayout.SOUTH);	
		return modelPanel;
	}

	/**
	 * Undo entry that swaps cutter lists in the list's table model: undo installs the old cutters
	 * and redo installs the new ones.
	 */
	private class UndoableCutterListEdit extends ClcUndoableEdit
	{
		
		private static final long serialVersionUID = 9050353520874603617L;

		private final List<SequenceCutter> newCutters;
		private final List<SequenceCutter> oldCutters;
		private final SequenceCutterList cutterList;

		public UndoableCutterListEdit(List<SequenceCutter> aNewCutters, List<SequenceCutter> aOldCutters, SequenceCutterList aList)
		{
			super(aList);
			newCutters = aNewCutters;
			oldCutters = aOldCutters;
			cutterList = aList;
		}

		protected void performUndo()
		{
			// Failures are logged at SEVERE and swallowed, so they never reach the caller.
			try
			{
				((CutterListTableModel) cutterList.getTableModel_2()).setCutters(oldCutters);
			}
			catch (Exception exc)
			{
				Logger.getLogger("com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter").log(Level.SEVERE, "Could not undo modifying enyzme list", exc);
			}
		}

		protected void performRedo()
		{
			try
			{
				((CutterListTableModel) cutterList.getTableModel_2()).setCutters(newCutters);
			}
			catch (Exception exc)
			{
				Logger.getLogger("com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter").log(Level.SEVERE, "Could not redo modifying enyzme list", exc);
			}
		}

		protected Permissions getPermissionsForRedo() {
			return Permissions.ALL_PERMISSIONS;
		}
	}
}

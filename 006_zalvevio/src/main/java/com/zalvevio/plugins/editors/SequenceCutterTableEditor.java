/*
 * Shows a single enzyme (cutter) list as a table and adds two buttons beneath it. "Add/Remove
 * Enzymes" opens a one-step wizard seeded with the list. If the wizard returns output, the editor
 * records each added and removed enzyme name in a history entry and posts an undoable edit holding
 * the old and new cutters. It then swaps the table model's cutters, all inside one undo block.
 * "Create New Enzyme List from Selection" hands the table model to an action that works on the
 * selected rows. initEditorInstance must run before either button is used, since it stores the
 * list object and its name; the transfer handler only exports, as tab-separated text or
 * structures, and refuses every import.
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
import com.zalvevio.plugins.actions.RestrictionSitesAlgorithmStep1;
import com.zalvevio.plugins.actions.RestrictionSitesStepView1;
import com.zalvevio.plugins.actions.wizards.restrictionsites.RestrictionSitesUniversalWizardModel;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.TransferHandler;

/**
 * SequenceCutterTableEditor
 */
public final class SequenceCutterTableEditor extends GeneralTableEditor {

	/**
	 * Used both as the wizard's help property and to look up the help reference shown in the
	 * dialog.
	 */
	private static final String HELP_PROPERTY_ID = "AddOrRemoveEnzymes";
	
    public static final String PLUGIN_GROUP = "free";
        
    private JButton addRemoveEnzymes = null;
    private JButton createNewListFromSelection = null;
    /**
     * Both fields are filled from the first model in initEditorInstance and read by the button
     * handlers.
     */
    private String sequenceCutterListName = null;
    private SequenceCutterList listObject = null;
    
    @Override
    public void initEditorInstance(final WorkbenchManager manager, final ClcObject[] models, final Workspace ws) {
        super.initEditorInstance(manager, models, ws);
        // Only the first model is used; canEdit admits exactly one type, so one list is expected.
        sequenceCutterListName = models[0].getName(); 
        listObject = (SequenceCutterList) models[0]; 
    }

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.plugins.editors.SequenceCutterTableEditor";
    }

    @Override
    public boolean canEdit(final Class<?>[] types) {
        // Uses equals rather than isAssignableFrom, so only the exact SequenceCutterList class
        // qualifies and subclasses are rejected.
        if (types != null && types.length == 1 && SequenceCutterList.class.equals(types[0])) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected TransferHandler getTransferHandler() {
        return new PersistenceStructureTransferHandler() {

			private static final long serialVersionUID = 5575104627L;

            @Override
            public int getSourceActions(final JComponent c) {
                int result = super.getSourceActions(c);
                // Clears the MOVE bit when the selected rows cannot be cut; for example
                // COPY_OR_MOVE (3) & ~MOVE (2) leaves COPY (1).
                if ((result & TransferHandler.MOVE) != 0 && !canCutModelRows(getSelectedModelRows())) {
                    result &= ~TransferHandler.MOVE;
                }
                return result;
            }

            protected void doImport(PersistenceStructure[] structures) {
            }

            @Override
			protected Transferable createTransferable(final JComponent c) {
                Transferable trans = new Transferable() {

                    // Captured once, when the transferable is created, from
                    // getPersistenceStructures below.
                    final PersistenceStructure[] persistenceStructures = getPersistenceStructures();

                    public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                        if (flavor == ClcDataFlavors.PersistenceStructureFlavor) {
                            return persistenceStructures;
                        } else if (flavor == DataFlavor.stringFlavor) {
                            // The text form is built from the table's state at the moment the data
                            // is requested, with tab as the separator.
                            return TableUtil.createSeparatedValuesString(table, "\t", true, true, true);
                        } else {
                            throw new UnsupportedFlavorException(flavor);
                        }
                    }

                    public DataFlavor[] getTransferDataFlavors() {
                        // The structure flavor is offered only when the underlying tabular object
                        // supports import/export; plain text is always offered.
                        if (clcTabular instanceof ClcImportExportTabular) {
                            return new DataFlavor[]{ClcDataFlavors.PersistenceStructureFlavor, DataFlavor.stringFlavor};
                        } else {
                            return new DataFlavor[]{DataFlavor.stringFlavor};
                        }
                    }

                    // Mirrors getTransferDataFlavors; flavors are compared by identity.
                    public boolean isDataFlavorSupported(final DataFlavor flavor) {
                        if (clcTabular instanceof ClcImportExportTabular) {
                            return ClcDataFlavors.PersistenceStructureFlavor == flavor || DataFlavor.stringFlavor == flavor;
                        } else {
                            return DataFlavor.stringFlavor == flavor;
                        }
                    }
                };
                return trans;
            }

            @Override
			public boolean canImport(final JComponent comp, final DataFlavor[] transferFlavors) {
                // Drops are refused whatever the flavors.
                return false;
            }
            
            protected PersistenceStructure[] getPersistenceStructures() {
                return null;
            }


        };
    }
    
    @Override
	protected JComponent createModelView() {
		JComponent superModelView = super.createModelView();
		// Any mouse press in the table enables the button; the shown code only disables it when
		// the button is created.
		table.addMouseListener(new MouseAdapter() {
            @Override
			public void mousePressed(MouseEvent e){
	            	createNewListFromSelection.setEnabled(true);
            }
		});
		
		createNewListFromSelection = new JButton("Create New Enzyme List from Selection");
		createNewListFromSelection.setEnabled(false);
		createNewListFromSelection.addActionListener(new ActionListener(){
			public void actionPerformed(final ActionEvent e){
				// The action runs only when the model reports a non-null selection.
				if(((SequenceCutterListTableModel) getTableModel()).getSelectedRows()!=null){
				CreateCutterListFromSelectionAction createaction = new CreateCutterListFromSelectionAction((SequenceCutterListTableModel) getTableModel());
				createaction.init(manager);
				createaction.startExecution(e);
				}	
					
		}});
		
		addRemoveEnzymes = new JButton("Add/Remove Enzymes");
		addRemoveEnzymes.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				final SequenceCutterList list = new SequenceCutterList(((CutterListTableModel) getTableModel()).getAllCutters());
				list.setName(sequenceCutterListName);

				// The wizard step takes the current list object as its input enzymes.
				RestrictionSitesAlgorithmStep1 model1 = new RestrictionSitesAlgorithmStep1(getManager(), null, null, 3);
				model1.setView(new RestrictionSitesStepView1(model1));
				model1.setInputEnzymes(listObject);
				ClcWizardDialog dialog = new ClcWizardDialog(getManager().getCurrentMainFrame(),
					new RestrictionSitesUniversalWizardModel(getManager(), null, model1, "Add/remove enzymes", HELP_PROPERTY_ID));
				dialog.setSingleStep(true);
				dialog.setSize(850, 530);
				dialog.enableHelp(HelpFetcher.fetchHelpBrooker("ZalveVioHelp"), HelpFetcher.fetchHelpReference(HELP_PROPERTY_ID));
				dialog.setVisible(true);

				// Output is read right after setVisible returns; a null result leaves the list,
				// its history and the undo stack untouched.
				if (model1.getOutputEnzymes() != null) {
					HistoryEntry entry = new HistoryEntry("Enzyme list modified", manager);

					// Groups the history entry, the undoable edit and the model change into one
					// undo block, which is closed further down.
					listObject.startUndoBlock("modified list");
					
					List<SequenceCutter> oldCutters = listObject.getCutters();
					List<SequenceCutter> newCutters = model1.getOutputEnzymes().getCutters(); 

					//Record which enzymes have been removed and added
					Iterator<SequenceCutter> iter = oldCutters.iterator();
					// Matches on enzyme name, not object identity; with old [A,B] and new [B,C],
					// this pass records A as removed.
					while (iter.hasNext()) {
						final SequenceCutter element = iter.next();
						boolean found = false;
						for (int i = 0; i < newCutters.size(); i++) {
							if (newCutters.get(i).getName().equals(element.getName())) {
								found = true;
								break;
							}
						}
						if (!found)
							entry.addParameterEntry("Enzyme removed: ", element.getName());
					}

					// Reverse pass over the same name match; with the example above it records C
					// as added.
					Iterator<SequenceCutter> iter1 = newCutters.iterator();
					while (iter1.hasNext()) {
						final SequenceCutter element = iter1.next();
						boolean found = false;
						for (int i = 0; i < oldCutters.size(); i++) {
							if (oldCutters.get(i).getName().equals(element.getName())) {
								found = true;
								break;
							}
						}
						if (!found)
							entry.addParameterEntry("Enzyme added: ", element.getName());
					}

					listObject.addHistory(entry);
					// The edit keeps both lists, so undo restores oldCutters and redo restores
					// newCutters through the list's table model.
					listObject.postEdit(new ModifyListUndo(newCutters, oldCutters, listObject));
					listObject.fireEvent(new SequenceCutterList.CutterListChangedEvent(listObject));
					((CutterListTableModel) getTableModel()).setCutters(newCutters);
					listObject.endUndoBlock();
					((SequenceCutterListTableModel) getTableModel()).fireTableDataChanged();
				}	
			}
		});
		JPanel allPanel = new JPanel();
		allPanel.setLayout(new BorderLayout());
		allPanel.add(superModelView, BorderLayout.CENTER);
		JPanel lowPanel = new JPanel();
		// Both buttons sit in a strip under the table, which fills the centre.
		lowPanel.add(createNewListFromSelection,BorderLayout.EAST);
		lowPanel.add(addRemoveEnzymes, BorderLayout.WEST);
		allPanel.add(lowPanel, BorderLayout.SOUTH);
        return allPanel;
    }
    
    @Override
    protected boolean canDeleteModelRows(final int[] rows) {
        // Deletion is allowed for any non-empty selection.
        return rows.length > 0;
    }

    /**
     * Returns whether or not it is allowed to add more rows to this table.
     * @return <code>true</code> if rows can be added, <code>false</code>
     * otherwise.
     */
    @Override
    protected boolean canAddRows() {
        // Rows change only through the Add/Remove wizard or by deletion.
        return false;
    }

    /**
     * For making undo-functionality when modifying enzyme list
     */
    private class ModifyListUndo extends ClcUndoableEdit {
    	
		private static final long serialVersionUID = 9050353520874603617L;
		
		/**
		 * Lists captured at edit time; undo and redo set them again rather than replaying
		 * individual changes.
		 */
		private final List<SequenceCutter> newCutters;
    	private final List<SequenceCutter> oldCutters;
    	private final SequenceCutterList enzymeList;
		public ModifyListUndo(List<SequenceCutter> newCutters, List<SequenceCutter> oldCutters, SequenceCutterList modifiedList) {
			super(modifiedList);
			this.newCutters = newCutters;
			this.oldCutters = oldCutters;
			this.enzymeList = modifiedList;
		}

    	/**
    	 * Writes the old cutters back into the list's table model; any exception is logged at
    	 * SEVERE and not rethrown, so the undo call still returns normally.
    	 */
    	protected void performUndo() {
			try {
				((CutterListTableModel) enzymeList.getTableModel_2()).setCutters(oldCutters);
			} catch (Exception e) {
				Logger.getLogger("com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter").log(
				                     Level.SEVERE, "Could not undo modifying enyzme list", e);
			}
    	}

    	/**
    	 * Writes the new cutters back into the list's table model, with the same log-and-continue
    	 * handling as undo.
    	 */
    	protected void performRedo() {
			try {
				((CutterListTableModel) enzymeList.getTableModel_2()).setCutters(newCutters);
			} catch (Exception e) {
				Logger.getLogger("scom.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter").log(
				                     Level.SEVERE, "Could not redo modifying enyzme list", e);
			}
    	}

        @Override
		protected Permissions getPermissionsForRedo() {
            // Redo requires no restriction and reports all permissions.
            return Permissions.ALL_PERMISSIONS;
        }

    }
}

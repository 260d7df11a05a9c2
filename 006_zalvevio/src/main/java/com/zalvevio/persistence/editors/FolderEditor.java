/*
 * Shows a folder object's contents as a sortable table with Refresh, Restore and remove buttons
 * below it. initEditorInstance stores the folder before the superclass setup runs.
 * createTableModel builds one model lazily: a recycle-bin model or a folder model that disables
 * Refresh while it updates. The buttons pass the selection to DeleteFromTableAction or
 * RestoreFromTableAction. A double click or Enter opens the row in a bottom split. The transfer
 * handler copies dropped structures into the folder's container and also exports the selection as
 * tab-separated text.
 */
package com.zalvevio.persistence.editors;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.persistence.model.RecycleBin;
import com.zalvevio.api.base.persistence.model.RecycleBinRestoreSupport;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.GeneralActivity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.plugins.editors.table.GeneralTableEditor;
import com.zalvevio.api.clc.plugins.editors.table.TableSorter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.project.FolderObject;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.framework.currentobject.CurrentObjectsContainer;
import com.zalvevio.api.free.framework.datatransfer.PersistenceStructureTransferHandler;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.framework.workspace.Workspace;
import com.zalvevio.api.free.gui.dialog.BusyDialog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.TableUtil;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.List;

import javax.help.HelpBroker;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;

import org.slf4j.Logger;

/**
 * Displays folders in the workbench.
 * Displays ClcObjects in the format: [Icon] [name]
 * in a table format with support to sort objects.
 * 
 */
public class FolderEditor extends GeneralTableEditor 
implements FocusListener{

	private static final Logger LOGGER =
		ClcLogger.getLogger(ClcLogger.Core, "FolderEditor");
	
	/** the button initializing the removal of the selected rows */
	private JButton removeSelection= null;
	
	/** the button initializing restoration of the selection */
	private JButton restoreSelection = null;
	
	/** the folder object displayed */
	private FolderObject folderObject;
	/** the model for the table */
	private FolderTableModel folderModel;
	/**
	 * Refresh button, created in createModelView; the folder model's notifyUpdating disables it
	 * while the model is updating.
	 */
	private JButton refreshBut;
	

	public void initEditorInstance(
			WorkbenchManager manager, 
			ClcObject[] models, 
			Workspace ws) {
		// Precondition: models is non-empty and its first element is a FolderObject, matching the
		// single-type check in canEdit.
		this.folderObject = (FolderObject)models[0];
		this.manager = manager;
		// The folder and manager are assigned before the superclass initialisation, so they are
		// already set if that code calls back into this editor.
		super.initEditorInstance(manager, models, ws);
	}

	protected void selectionMade() {
		super.selectionMade();
		int selectionCount = folderModel.getSelectedRows().length;
		// Inside a recycle bin any non-empty selection enables removal. Elsewhere the selection
		// must also not contain a recycle bin. For example, two rows where one is the recycle bin
		// leave the button disabled.
		if(folderObject.getPersistenceContainer() instanceof RecycleBin) {
			removeSelection.setEnabled(selectionCount>0);
		}else {
			removeSelection.setEnabled(
				!folderModel.selectionContainsRecycleBin() && selectionCount>0
			);	
		}
	}



	public boolean isDefaultEditor() {
		return true;
	}

	protected RepaintableTableModel createTableModel() {
		// The model is created on the first call and the same instance is returned on every later
		// call.
		if(folderModel==null) {
			// A container that PersistenceUtil reports as recycled gets a RecycleBinTableModel;
			// any other gets the anonymous FolderTableModel subclass below.
			if(PersistenceUtil.isRecycled(folderObject.getPersistenceContainer())) {
				folderModel = new RecycleBinTableModel(manager, folderObject, this);
			}else {
				folderModel = new FolderTableModel(manager, folderObject, this) {
					private static final long serialVersionUID = 1842123221639877142L;


					@Override
					protected void notifyUpdating(final boolean isUpdating) {
						super.notifyUpdating(isUpdating);
						// The button and panel changes are queued on the Swing event thread.
						// isUpdating is final so the runnable can read it later.
						SwingUtilities.invokeLater(new Runnable() {
							
							public void run() {
								// Refresh is disabled while an update runs and re-enabled when
								// notifyUpdating(false) arrives.
								refreshBut.setEnabled(!isUpdating);
								if(panel!=null) {
									panel.repaint();
								}
							}
						});
					}
					
				};
			}
		}
		return folderModel;
	}

	public boolean canEdit(Class<?>[] types) {
		// True only for exactly one type that is FolderObject or a subclass of it; null, empty or
		// multi-type arrays give false.
		if(types!=null && types.length==1 && FolderObject.class.isAssignableFrom(types[0])) {
			return true;
		}else {
			return false;
		}
	}

	public String getSideTitle() {
		return "Folder View";
	}

	public String getName() {
		return "Contents";
	}

	public ClcIcon getMenuIcon() {
		return new DefaultClcIcon("navigator/folder_open_flat");
	}

	public ClcObject[] getEditingObjects(boolean isDragging) {
		// Always returns the displayed folder, whatever isDragging is.
		return new ClcObject[] {folderObject};

	}
	
	protected JComponent createModelView() {
		JComponent view = super.createModelView();
		table.setDragEnabled(true);
		HelpBroker hb = manager.getHelpBroker();
		hb.enableHelpKey(view,HelpFetcher.fetchHelpReference("folder_editor"),hb.getHelpSet());

		try{
			restoreSelection = new JButton("Restore");
			restoreSelection.setToolTipText("Show the recycle bin in the folder editor to be able to restore deleted elements");
			
			// Restore is enabled once, here, and only when the folder's container implements
			// RecycleBinRestoreSupport.
			restoreSelection.setEnabled(folderObject.getPersistenceContainer() instanceof RecycleBinRestoreSupport);
			
			restoreSelection.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(folderModel.getSelectedRows()!=null) {
						// A new action is built and initialised on every click, bound to the
						// current table and model.
						RestoreFromTableAction action = 
							new RestoreFromTableAction(table, folderModel);
						action.init(manager);
						action.startExecution(e);
					}
				}
			});
			String deleteString = "Move to Recycle Bin";
			
			// The label depends on the container: "Delete" inside a recycle bin, "Move to Recycle
			// Bin" elsewhere. Both labels run the same DeleteFromTableAction.
			if(folderObject.getPersistenceContainer() instanceof RecycleBin) {
				deleteString = "Delete";
			}
			removeSelection = new JButton(deleteString);
			// Starts disabled; selectionMade enables it once rows are selected.
			removeSelection.setEnabled(false);
			removeSelection.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(folderModel.getSelectedRows()!=null) {
						DeleteFromTableAction action = new DeleteFromTableAction(folderModel);
						action.init(manager);
						action.startExecution(e);
					}
				}
			});
			MouseListener rightClickListener = new MouseAdapter(){
				@Override
				public void mousePressed(MouseEvent event) {
					event.getComponent().requestFocusInWindow();
					// Pressing on the table focuses it and makes this editor the workspace's
					// current editor area.
					manager.getWorkspaceManager().getCurrentWorkspace().setCurrentEditorArea(FolderEditor.this);
				}
			};
			
			// createPanel can throw PersistenceException, which the catch below turns into a
			// logged error and a null view.
			createPanel(rightClickListener);
			JPanel lowPanel = new JPanel();
			refreshBut = new JButton("Refresh");
			refreshBut.addActionListener(new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					// Reloads the model; the model's notifyUpdating override toggles this button
					// during the reload.
					folderModel.updateModel();
				}
			});
			lowPanel.add(refreshBut, BorderLayout.EAST);
			lowPanel.add(restoreSelection, BorderLayout.CENTER);
			lowPanel.add(removeSelection,BorderLayout.WEST);
			
			addBelowTable(lowPanel);
		}catch (PersistenceException e) {
			String errorMsg = "Could not open folder view";
			LOGGER.error(errorMsg, e);
			// On failure this returns null instead of the view, and any buttons already built are
			// not added below the table.
			return null;
		}

		return view;
	}





	protected TransferHandler getTransferHandler() {
		return new PersistenceStructureTransferHandler() {
			private static final long serialVersionUID = 8739663701009607688L;

			protected void doImport(final PersistenceStructure[] structures) {
				final Activity activity = new GeneralActivity();
				
				BusyDialog.showBusyMessageWithProgress(
						"Copying...", 
						manager.getCurrentMainFrame(), 
						activity, 
						new Runnable() {
					
					public void run() {
						try {
						// Copies each dropped structure into the displayed folder's container with
						// insertBefore, updating progress and checking for a stop request after
						// each one.
						int structuresCopied = 0;
						for (PersistenceStructure ps : structures) {
							folderObject.getPersistenceContainer().insertBefore(ps, null, null);
							// The post-increment reports the count before the current item. With 4
							// structures the reported progress is 0, 0.25, 0.5 and 0.75.
							activity.setProgress(((double)structuresCopied++)/structures.length);
							// If the user stops the activity this throws InterruptedException and
							// ends the loop; structures already inserted stay in place.
							activity.checkStop();
						}
						} catch (PersistenceException e) {
							// A persistence failure stops the remaining copies and shows one
							// warning for the whole batch.
							ClcMessages.showWarning(FolderEditor.this.getManager().getCurrentMainFrame(), "Could not copy objects", "Copy error");
							LOGGER.warn("Could not copy objects",e);
						} catch (InterruptedException e) {
							//User has decided to interrupt process, just return from run()
							return;
						}
					}					
				});				
			}


			protected PersistenceStructure[] getPersistenceStructures() {
				// The structures exported for drag or copy are the rows currently selected in the
				// folder model.
				return folderModel.getSelectedStructures().toArray(new PersistenceStructure[0]);
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				// Wraps the superclass transferable so the selection is offered as plain text as
				// well as in its own flavours.
				final Transferable fileTransferable = super.createTransferable(c);

				return new Transferable() {

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return(
								flavor == DataFlavor.stringFlavor || 
								fileTransferable.isDataFlavorSupported(flavor)
						);
					}

					public DataFlavor[] getTransferDataFlavors() {
						// Returns the wrapped flavours with stringFlavor appended last.
						return (DataFlavor[])ArrayTools.concatenate(
								DataFlavor.class, 
								new DataFlavor[][] {
										fileTransferable.getTransferDataFlavors(),
										{DataFlavor.stringFlavor}
								}
						);
					}

					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						if (flavor == DataFlavor.stringFlavor) {
							// Text requests get the table contents as tab-separated values; every
							// other flavour goes to the wrapped transferable.
							return TableUtil.createSeparatedValuesString(
									table, 
									"\t", 
									true,
									true,
									true
							);
						}
						else {
							return fileTransferable.getTransferData(flavor);
						}
					}
				};
			}

		};
	}
	private void createPanel(MouseListener editorMouseListener) throws PersistenceException{
		// The focusing listener is added first, then the edit listeners. All of them act on the
		// same table.
		table.addMouseListener(editorMouseListener);

		//To edit on double click
		MouseAdapter editMouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {

				// Left button with a click count above one counts as a double click. A point below
				// the last row gives -1 and is ignored.
				if (event.getButton() == 1 && event.getClickCount() > 1) {
					int row = table.rowAtPoint(event.getPoint());
					if (row >= 0) {
						editObjectAt(row);
					}
				}
			}
		};
		table.addMouseListener(editMouseAdapter);

		//To edit on pressing enter
		KeyAdapter editKeyAdapter = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					//if the user has pressed enter for editing, 
					//the enter should not be used as default for 
					//some buttons etc.
					e.consume();
					// JTable.getSelectedRow gives the lowest selected view index, so with several
					// rows selected only that one is opened.
					int row = table.getSelectedRow();
					if (row >= 0) {
						editObjectAt(row);
					}
				}
			}
		};
		table.addKeyListener(editKeyAdapter);

		
		//Support tooltips
		ToolTipManager.sharedInstance().registerComponent(table);
	}


	private int getActualRow(int viewSelection) {
		// Converts a view row to a folder-model row in two steps: first through the TableSorter,
		// then through searchTableModel.
		return searchTableModel.modelIndex(((TableSorter)table.getModel()).modelIndex(viewSelection));
	}

	private void editObjectAt(int row) {
		ClcObject obj = folderModel.getObject(getActualRow(row));
		// Recycled objects are not opened.
		if(PersistenceUtil.isRecycled(obj)) {
			return;
		}
		EditorArea ea = 
			getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
		// If the workspace has no current editor area, nothing opens.
		if (ea != null) {
			ea.doBottomSplit(new ClcObject[] { obj });
		}	
	}


	public ClcObject[] getCurrentObjects(CurrentObjectsContainer.Modifier modifier) {
		switch (modifier) {
		case SELECTED:
			if(folderModel!=null) {
				// For SELECTED, returns the selected objects or an empty array, never null. Other
				// modifiers go to the superclass.
				final int[] selRows = folderModel.getSelectedRows();
				if(selRows!=null && selRows.length>0) {
					return folderModel.getSelectedClcObjects();
				}
			}
			return new ClcObject[0];
		default:
			return super.getCurrentObjects(modifier);
		}
	}

	public Class<?>[] getCurrentObjectTypes(CurrentObjectsContainer.Modifier modifier) {
		switch (modifier) {
		case SELECTED:
			if(folderModel!=null) {
				final int[] selRows = folderModel.getSelectedRows();
				if(selRows!=null && selRows.length>0) {
					List<PersistenceStructure> psStructures = folderModel.getSelectedStructures();
					// Returns one type per selected structure, in the order getSelectedStructures
					// returns them.
					Class[] ans = new Class[psStructures.size()];
					for (int i=0; i<psStructures.size(); i++ ) {
						ans[i] = psStructures.get(i).getType();
					}
					return ans; 
				}
			}
			return new Class[0];
		default:
			return super.getCurrentObjectTypes(modifier);
		}
	}


	@Override
	protected void cleanupInner() {
		super.cleanupInner();
		// The null check covers an editor cleaned up before createTableModel ever ran.
		if(folderModel!=null) {
			folderModel.cleanup();
		}
	}

	
	public void focusGained(FocusEvent e) {
		// Focus gained and focus lost both repaint the selected rows, so their look can follow the
		// table's focus state.
		repaintSelectedRows();
	}

	private void repaintSelectedRows() {
		int[] rows = table.getSelectedRows();
		int[] modelRows = new int[rows.length];
		for(int i = 0; i<rows.length;i++) {
			// Selected view rows are converted through the sorter before folderModel repaints them
			// by model index.
			modelRows[i] = sorter.modelIndex(rows[i]);
		}

		if(folderModel!=null) {
			folderModel.repaint(modelRows);
		}
	}

	
	public void focusLost(FocusEvent e) {
		repaintSelectedRows();
	}

	
	public double getVersion() {
		return 1.0;
	}

	
	public String getClassKey() {
		// The class key is this class's fully qualified name.
		return "com.zalvevio.persistence.editors.FolderEditor";
	}
	
	public String getClcHelpId() {
		return "folder_editor";
	}

	public int getPreferredLocation() {
		return 28;
	}

}

package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.AreaSplitType;
import com.zalvevio.api.free.editors.framework.ClcTableCellObject;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.framework.datatransfer.PersistenceStructureTransferHandler;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

/**
 * Table for showing PersistenceStructures
 *
 */
public class ClcPersistenceStructureTable extends ClcTable {

	

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 2840258324827371661L;

	/**
	 * Creates an instance
	 */
	public ClcPersistenceStructureTable(TableModel dm) {
		super(dm);
		// Installing the handler here lets selected rows be dragged out and structures be dropped
		// in; both paths go through the overridable methods below.
		setTransferHandler(createTransferHandler());
	}


	public ClcPersistenceStructureTable(final WorkbenchManager manager, TableModel dm, boolean openOnDoubleClick)
	{
		super(manager, dm);
		setTransferHandler(createTransferHandler());
		// Opening on double-click needs the manager to reach the current workspace, so only this
		// constructor can offer it.
		if( openOnDoubleClick ){
			addDoubleClickListener(manager);
		}
	}

	private void addDoubleClickListener(final WorkbenchManager manager) {
		addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// Any click count above one opens; single clicks only change the selection.
				if (e.getClickCount()>1) {
					int row = getSelectedRow();
					if (row>=0) {
						PersistenceStructure ps[] = getSelectedPersistenceStructures();
						ClcObject co[] = new ClcObject[1];
						// Only the first selected structure is opened, even when several rows are
						// selected.
						co[0] = (ClcObject)ps[0];
						Editor ed = manager.getWorkspaceManager().getCurrentWorkspace().edit(co);
						// The opened editor goes into a new area split below the current one.
						manager.getWorkspaceManager().getCurrentWorkspace().splitCurrentArea(ed, AreaSplitType.BOTTOMSPLIT);
					}
				}
			}
		});
	}


	/**
	 * Creates and returns transfer handler, that enables drag and drop of selected
	 * persistence structures to/from this component.
	 */
	private TransferHandler createTransferHandler() {
		return new PersistenceStructureTransferHandler() {

			/**
			 * serialVersionUID
			 */
			private static final long serialVersionUID = -6323586179468194469L;

			@Override
			protected void doImport(PersistenceStructure[] structures) {
				importStructures(structures);
			}

			@Override
			public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
				// Delegates to the table so subclasses can refuse drops by overriding canImport,
				// without replacing the handler.
				return ClcPersistenceStructureTable.this.canImport(comp, transferFlavors);
			}

			@Override
			protected PersistenceStructure[] getPersistenceStructures() {
				// The dragged data is the current selection passed through processForExport, so
				// subclasses can filter or replace it first.
				return processForExport(getSelectedPersistenceStructures());
			}
			
		};

	}

	/**
	 * Should be overridden by sub classes that intend to accept imports of some 
	 * specific type. Returns by default <tt>true</tt>. If returning 
	 * <tt>false</tt> this component cannot be drop on.
	 */
	protected boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		return true;
	}

	/**
	 * Process the given <tt>structures</tt> before exporting these from the component.
	 * <br>
	 * Default implementation does not process anything. Override if needed.
	 */
	@SuppressWarnings("unused")
	protected PersistenceStructure[] processForExport(PersistenceStructure[] structures) {
		return structures;
	}

	/**
	 * Import the given <tt>structures</tt> into the component.
	 * <br>
	 * Default implementation does not do anything. Override if needed.
	 */
	@SuppressWarnings("unused")
	protected void importStructures(PersistenceStructure[] structures) {
	}

	/**
	 * Reads column 0 of each selected row in selection order; rows whose first cell is not a
	 * ClcTableCellObject are skipped, so the result can be shorter than the selection or empty.
	 */
	private PersistenceStructure[] getSelectedPersistenceStructures() {
		List<PersistenceStructure> list = new ArrayList<PersistenceStructure>();
		int[] rows = getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			int r = rows[i];
			Object o = getValueAt(r, 0);
			if (o instanceof ClcTableCellObject) {
				PersistenceStructure ps = ((ClcTableCellObject)o).getRowObject();
				list.add(ps);
			}
		}
		return list.toArray(new PersistenceStructure[list.size()]);
	}



}

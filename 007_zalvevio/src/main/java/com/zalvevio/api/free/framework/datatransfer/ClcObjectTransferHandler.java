/*
 * Handles drag-and-drop and clipboard transfer of ClcObjects, editor tabs and action-tree plugins
 * between Swing components. createTransferable builds a ModelTransferable, and its constructor
 * chooses the export path by component type and records the exported data in static fields that
 * every handler instance shares. importData later reads those fields back. It sends each import to
 * the abstract importCLCObjects or importFileList hooks or to an editor-area move. exportDone then
 * tells the subclass whether the action was a move.
 */
package com.zalvevio.api.free.framework.datatransfer;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.framework.action.tree.ActionTree;
import com.zalvevio.api.free.datatypes.BusyClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.ClcTabbedPane;
import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors.ClcObjectDragSpot;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors.EditorDragSpot;
import com.zalvevio.api.free.framework.navigation.NavigatorInfo;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;

public abstract class ClcObjectTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 2326154531491758506L;

	private Logger logger = Logger.getLogger("com.zalvevio.api.free.datatransfer.CLCObjectTransferHandler");

	/**
	 * Set when a tab pane export starts and read by importSpot; because it is static, every drag
	 * from any handler instance overwrites it.
	 */
	static EditorArea transferredArea = null;


	/**
	 * Last exported objects, shared statically and read by importData, the string flavor and
	 * canPaste.
	 */
	static ClcObject[] transferredCLCObjects = null;


	public abstract void cleanup(JComponent exportComponent, boolean isMovedOut);

	protected abstract ClcObject[] exportCLCObjects(JComponent c);

	protected abstract void importCLCObjects(JComponent importComponent, ClcObject[] objects, boolean isMovedOut);

	protected abstract void importFileList(JComponent c, List<File> files);

	/**
	 * Does nothing when the spot is null or nothing was exported; the objects come from the shared
	 * field, not from the spot.
	 */
	private void importCLCObjectSpot(JComponent c, ClcObjectDragSpot spot)
	{
		if (spot != null && transferredCLCObjects != null && transferredCLCObjects.length > 0) {
			importCLCObjects(c, transferredCLCObjects, false);
		}
	}

	/**
	 * Stores the subclass's exported objects in the shared field and wraps them in a spot typed
	 * "gmodel". If the first object is a BusyClcObject, only that object is published to BusyClips
	 * and the type becomes "busy_object". Returns null for a null export, but an empty array still
	 * yields a spot.
	 */
	private ClcObjectDragSpot exportCLCObjectSpot(JComponent c) 
	{
		ClcObject[] models = exportCLCObjects(c);
	
		String type = "gmodel";
		if (models != null && models.length > 0) {
			if(models[0] instanceof BusyClcObject) {
				BusyClips.setObjects(new BusyClcObject[]{(BusyClcObject)models[0]});
				type = "busy_object";
			}
		}
		transferredCLCObjects = models;
		if (models == null) {
			return null;
		}
		ClcObject[] sendCopy = transferredCLCObjects;
		return new ClcObjectDragSpot(type, sendCopy);
	}

	/**
	 * Acts only on an AREASPOT drop after a tab-pane export. A drop on another tab pane moves the
	 * source area's current editor into it, and a drop elsewhere imports that editor's objects as
	 * a move.
	 */
	protected void importSpot(JComponent c, EditorDragSpot spot) 
	{
		if (spot.equals(EditorDragSpot.AREASPOT) && transferredArea != null)
		{
			if (c instanceof ClcTabbedPane)
			{
				Editor curEditor = (transferredArea.getCurrentEditor());

				EditorArea thisArea = (EditorArea)((ClcTabbedPane)c).getUserObject();

				if (thisArea==transferredArea) // disallow dropping on itself
					return;

				if (curEditor!=null) {
					WorkbenchManager manager = transferredArea.getManager();
					if (transferredArea.getFrame() == manager.getMainFrame()) { // unzoom the workspace if the last editor in the main frame area is moved out
						if (transferredArea.getEditorList().size() == 1) {
							manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().unZoom();
						}
					}
					thisArea.transferEditorFromArea(transferredArea, curEditor);
					// When the source area has a parent, the parent may merge if it is now empty
					// and takes the editor as current; otherwise the target area selects it.
					if(transferredArea.getParentArea() != null){
						transferredArea.getParentArea().fusionateIfEmpty();
						transferredArea.getParentArea().setCurrentEditor(curEditor);
					}
					else thisArea.setCurrentEditor(curEditor);
				}
			} else
			{
				// Drag over a non ClcTabbedPane
				ClcObject[] models = transferredArea.getCurrentEditor().getEditingObjects(true);
				// Null or empty editing objects import nothing; otherwise the import is flagged as
				// a move.
				if (models != null && models.length > 0) {
					importCLCObjects(c, models, true);
				}
			}
		}
	}

	/**
	 * Every path returns AREASPOT; a tab drag differs only in transferredArea, which is set to the
	 * pane's EditorArea user object, or to null for other components.
	 */
	private EditorDragSpot exportDragSpot(JComponent c) 
	{

	
		if (c instanceof ClcTabbedPane) {
			final ClcTabbedPane clcTabbedPane = (ClcTabbedPane)c;

			if (Platform.getCurrentPlatform()==Platform.MAC) {  // on Mac the dragged tab is selected explicitly when the drag starts
				clcTabbedPane.selectDraggedTab();
			}

			transferredArea = (EditorArea) clcTabbedPane.getUserObject();
			return EditorDragSpot.AREASPOT;

		}
		transferredArea = null;	
		return EditorDragSpot.AREASPOT;

	}

	/**
	 * The payload is captured in the constructor, so the export side effects on the static fields
	 * happen when the transferable is created, before any drop.
	 */
	protected class ModelTransferable implements Transferable {

		private JComponent component;
		protected Object transferdata; 

		public ModelTransferable(JComponent component) {
			this.component = component;

			if (this.component instanceof ClcTabbedPane) 
			{
				transferdata = exportDragSpot(this.component);
			} else if (this.component instanceof ActionTree) 
			{
				transferdata = exportCLCPlugins(this.component);
			} else {
				transferdata = exportCLCObjectSpot(this.component);
			}
		}

		private Object exportCLCPlugins(JComponent c) {
			ActionTree actionTree = (ActionTree)c;
			return actionTree.getSelectedActions();
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			if (component instanceof ClcTabbedPane)
			{
				return new DataFlavor[]{ClcDataFlavors.EditorFlavor};
			}
			if (component instanceof ActionTree) {
				return new DataFlavor[]{ClcDataFlavors.ClcPluginFlavor};
			}
			return new DataFlavor[]{ClcDataFlavors.CLCObjectFlavor, DataFlavor.stringFlavor};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			if (component instanceof ActionTree) {
				return ClcDataFlavors.ClcPluginFlavor.equals(flavor);
			}
			return flavor == ClcDataFlavors.CLCObjectFlavor || flavor == ClcDataFlavors.EditorFlavor;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			// Text is the toString of the exported object when exactly one was exported, otherwise
			// empty; any other flavor returns the stored payload without checking it.
			if (flavor == DataFlavor.stringFlavor) {
				if (transferredCLCObjects != null && transferredCLCObjects.length == 1) {
					return transferredCLCObjects[0].toString();
				}
				return "";
			}
			return transferdata;
		}
	}

	@Override
	public Transferable createTransferable(JComponent c)
	{
		return new ModelTransferable(c);
	}

	@Override
	public int getSourceActions(JComponent c) 
	{
		return COPY_OR_MOVE;
	}

	@Override
	public boolean importData(JComponent c, Transferable t)
	{
		// After this check, the flavors are scanned in the order the transferable lists them, and
		// the first recognised one decides the import.
		if(!canImport(c, t.getTransferDataFlavors())) {
			return false;
		}

		try {
			for (int i=0; i<t.getTransferDataFlavors().length; i++)
			{
				DataFlavor td = t.getTransferDataFlavors()[i];
				if (td.equals(ClcDataFlavors.CLCObjectFlavor))
				{
					Object o = null;
					o = t.getTransferData(ClcDataFlavors.CLCObjectFlavor);
					// An array payload makes the import read the shared field; any other payload
					// is treated as a ClcObjectDragSpot.
					if (o instanceof ClcObject[])
					{ // We use transferredCLCObject
						importCLCObjects(c, (ClcObject[])transferredCLCObjects, false);
						return true;
					}
					else // import clc object
					{
						importCLCObjectSpot(c, (ClcObjectDragSpot)o);
						return true;
					}
				}
				else if (td.equals(DataFlavor.javaFileListFlavor))
				{
					// import files 
					List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
					importFileList(c, files);
					return true;
				}
				else if (td.equals(ClcDataFlavors.EditorFlavor)) 
				{
					EditorDragSpot spot = (EditorDragSpot)t.getTransferData(ClcDataFlavors.EditorFlavor);
					importSpot(c, spot);
					return true;
				}
				else if (td == ClcDataFlavors.NavigatorFlavor) 
				{
					NavigatorInfo info = (NavigatorInfo) t.getTransferData(ClcDataFlavors.NavigatorFlavor);
					if (info != null) {
						try {
							// Imports the navigator's current objects and then tells the navigator
							// the export is done; an exception goes to the handler registered for
							// its class.
							ClcObject[] currentObjects = info.getNavigator(WorkbenchManager.getSharedInstance()).getCurrentObjects();
							importCLCObjects(c, currentObjects, false );
							info.getNavigator(WorkbenchManager.getSharedInstance()).transferExportDone();
							return true;

						} catch (Exception e){
							WorkbenchManager.getSharedInstance().getExceptionHandlerRegister().getHandler(e.getClass()).handleException(e);
							return false;
						}
					}
					return true;
				}

				else if (td.equals(ClcDataFlavors.PersistenceStructureFlavor)) {
					PersistenceStructure[] structs = (PersistenceStructure[])t.getTransferData(ClcDataFlavors.PersistenceStructureFlavor);
					List<ClcObject> l = new ArrayList<ClcObject>();
					for(int j = 0;j<structs.length;j++){
						PersistenceStructure ps = structs[j];
						l.add(ps.getObject());
					}
					// This branch does not return, so the loop goes on to later flavors, and
					// unless one of them returns, importData reports false after importing.
					importCLCObjects(c, l.toArray(new ClcObject[0]), false);
				}
			}
			return false;
		}
		catch (Exception e)		
		{
			// Any exception is logged as severe and shown in an error dialog over the target
			// component, then false is returned.
			String errorMsg = "Couldn't import data";
			logger.log(Level.SEVERE, errorMsg, e);
			JOptionPane.showMessageDialog(c, errorMsg, "Error", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#exportDone(javax.swing.JComponent, java.awt.datatransfer.Transferable, int)
	 * 
	 * exportDone will do cleanup for the transferred objects
	 */
	@Override
	protected void exportDone(JComponent c, Transferable data, int action)
	{
		// Only a MOVE action tells the subclass that the objects left the source.
		cleanup(c, action == MOVE);
	}

	@Override
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
	    for (int i=0; i<flavors.length; i++)
	    {
		    // Accepts when any flavor matches; NavigatorFlavor is compared by identity, the others
		    // with equals.
		    if(ClcDataFlavors.CLCObjectFlavor.equals(flavors[i]) 
		    		|| DataFlavor.javaFileListFlavor.equals(flavors[i])
		    		|| ClcDataFlavors.EditorFlavor.equals(flavors[i]) 
		    		|| ClcDataFlavors.NavigatorFlavor == flavors[i]
		    		|| DataFlavor.stringFlavor.equals(flavors[i]) 
		    		|| ClcDataFlavors.PersistenceStructureFlavor.equals(flavors[i])
		    		)
		    {
			    return true;
		    }
			
		}
	
	    return false;
	}

	/**
	 * True once any handler instance has exported at least one object into the shared field.
	 */
	public boolean canPaste()
	{
		if (this.transferredCLCObjects != null && this.transferredCLCObjects.length > 0)
			return true;
		else return false;  
	}

}

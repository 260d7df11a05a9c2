/*
 * Provides a Swing TransferHandler that moves PersistenceStructure arrays between components under
 * one flavor. On export, the anonymous Transferable asks the subclass for its structures once, at
 * creation, and returns that array for every request. On import, structures are read from the
 * incoming Transferable, filtered by an optional restrictor and passed to doImport, and then the
 * base handler's importData gives the result.
 */
package com.zalvevio.api.free.framework.datatransfer;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public abstract class PersistenceStructureTransferHandler extends TransferHandler {

	private static final long serialVersionUID = -782849035357803893L;

	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
	 */
	@Override
	public int getSourceActions(JComponent c) {
		return COPY_OR_MOVE;
	}

	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
	 */
	@Override
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		// iterate through array of flavors:
		for (int i=0; i<transferFlavors.length; i++)
		{
			DataFlavor flavor = transferFlavors[i];
			// Compared by reference, so only the exact flavor instance from ClcDataFlavors is
			// accepted.
			if(flavor == ClcDataFlavors.PersistenceStructureFlavor) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		Transferable trans =  new Transferable() {

			// Evaluated once when the Transferable is built, so later changes in the subclass
			// don't alter what a drop receives.
			private PersistenceStructure[] structs = getPersistenceStructures();
			
			@Override
			public Object getTransferData(DataFlavor flavor)
					throws UnsupportedFlavorException, IOException {
				if(flavor == ClcDataFlavors.PersistenceStructureFlavor){
					return structs;
				}
				throw new UnsupportedFlavorException(flavor);
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[]{ClcDataFlavors.PersistenceStructureFlavor};
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return ClcDataFlavors.PersistenceStructureFlavor == flavor;
			}
			
		};
		return trans;
	
	}
	
	@Override
	public boolean importData(JComponent comp, Transferable t) {
		try {
			PersistenceStructure[] structures = ClcTransferDataTools.getPersistenceStructureFlavorData(t);
			List<PersistenceStructure> objects = new ArrayList<PersistenceStructure>();
			MultiSelectRestrictor restrictor = getRestrictor();
			if (restrictor!=null) {
				for(int i = 0; i<structures.length;i++){
					PersistenceStructure structure = structures[i];
					// Passes null as the first argument; structures the restrictor rejects are
					// left out, so doImport can receive an empty array.
					if (restrictor.canAddObject(null, structure.getObject()))
						objects.add(structure);
				}
				doImport(objects.toArray(new PersistenceStructure[objects.size()]));

			}else{
				doImport(structures);
			}
		} catch (UnsupportedFlavorException e) {
		} catch (IOException e) {
		}
		// The result comes from the base TransferHandler, not from doImport; an unsupported flavor
		// or I/O error skips doImport and still reaches this call.
		return super.importData(comp, t);
	}

	protected abstract void doImport(PersistenceStructure[] structures);
	
	/**
	 * Returning null turns off filtering in importData; a subclass overrides it to limit which
	 * objects are accepted.
	 */
	protected MultiSelectRestrictor getRestrictor() {
		return null;
	}


	protected abstract PersistenceStructure[] getPersistenceStructures();

}

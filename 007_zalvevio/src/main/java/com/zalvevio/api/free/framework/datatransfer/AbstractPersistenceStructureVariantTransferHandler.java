package com.zalvevio.api.free.framework.datatransfer;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;

public abstract class AbstractPersistenceStructureVariantTransferHandler extends PersistenceStructureTransferHandler {

	private static final long serialVersionUID = -8498551119235028623L;

	private final DataFlavor[] variantFlavors;
	/**
	 * @param variantFlavors an AbstractPersistenceStructureVariantTransferHandler adds new
	 * data flavors to the standard list of flavors associated with the 
	 * PersistenceStructureTransferHandler class (currently - PersistenceStructureFlavor only). 
	 */
	public AbstractPersistenceStructureVariantTransferHandler(DataFlavor[] variantFlavors) {
		// Cloned so that later changes to the caller's array do not change the flavors this
		// handler offers.
		this.variantFlavors = variantFlavors.clone();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.framework.datatransfer.PersistenceStructureTransferHandler#createTransferable(javax.swing.JComponent)
	 * 
	 * createTransferable uses facilitator methods to get a transferable state object and generate transfer data on demand.
	 */
	@Override
	protected Transferable createTransferable(JComponent c) {
		final Transferable superTransferable = super.createTransferable(c);
		// Taken once, when the transferable is created, and handed unchanged to every later
		// getVariantTransferData call for this transfer.
		final Object transferableState = getVariantTransferableState(c);
		return new Transferable() {
			
			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				// Flavors of the base transferable take precedence, so a variant flavor equal to
				// one of them never reaches getVariantTransferData.
				if (superTransferable.isDataFlavorSupported(flavor))
					return superTransferable.getTransferData(flavor);
				for (int i=0; i<variantFlavors.length; i++ ) {
					// Matched by identity: the request must use the very instance passed to the
					// constructor, and an equal but distinct DataFlavor ends in
					// UnsupportedFlavorException.
					if (flavor == variantFlavors[i]) {
						// Variant data is rebuilt from the base structures on each request and is
						// not cached.
						PersistenceStructure[] structures = ClcTransferDataTools.getPersistenceStructureFlavorData(superTransferable);
						return getVariantTransferData(transferableState, flavor, structures);
					}
				}
				throw new UnsupportedFlavorException(flavor);
			}

			@Override
			public DataFlavor[] getTransferDataFlavors() {
				DataFlavor[] mainFlavors = superTransferable.getTransferDataFlavors();
				// Base flavors come first, then variant flavors in constructor order. For example,
				// 1 base flavor and 2 variants give an array of 3.
				DataFlavor[] allFlavors = new DataFlavor[mainFlavors.length+variantFlavors.length];
				System.arraycopy(mainFlavors, 0, allFlavors, 0, mainFlavors.length);
				System.arraycopy(variantFlavors, 0, allFlavors, mainFlavors.length, variantFlavors.length);
				return allFlavors;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				if (superTransferable.isDataFlavorSupported(flavor))
					return true;
				for (int i=0; i<variantFlavors.length; i++ ) 
					if (flavor == variantFlavors[i])
						return true;
				return false;
			}
			
		};
	}

	/**
	 * Called by createTransferable. The returned state object is passed unmodified to
	 * getVariantTransferData when variant transfer data is requested.
	 * 
	 * @param c the component from where data is coming
	 * @return a transferable state object. 
	 */
	protected abstract Object getVariantTransferableState(JComponent c);

	/**
	 * @param transferableState the state object received from getVariantTransferableState
	 * @param flavor the requested data flavor. This will be one of the provided variant flavors.
	 * @param structures the persistence structures that represent the basic objects transferred.
	 * @return An object representing data of the variant type
	 * @throws UnsupportedFlavorException if the implementation can not comply with this data flavor
	 */
	protected abstract Object getVariantTransferData(Object transferableState, DataFlavor flavor, PersistenceStructure[] structures) throws UnsupportedFlavorException;

}

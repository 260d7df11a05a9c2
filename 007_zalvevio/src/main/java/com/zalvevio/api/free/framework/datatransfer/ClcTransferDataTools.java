/*
 * Reads the PersistenceStructureFlavor data from a Transferable and casts it to a
 * PersistenceStructure array; flavor and I/O exceptions pass through to the caller.
 */
package com.zalvevio.api.free.framework.datatransfer;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClcTransferDataTools {
	public static PersistenceStructure[] getPersistenceStructureFlavorData(Transferable transferable) throws UnsupportedFlavorException, IOException {
		return (PersistenceStructure[])transferable.getTransferData(ClcDataFlavors.PersistenceStructureFlavor);
	}

}

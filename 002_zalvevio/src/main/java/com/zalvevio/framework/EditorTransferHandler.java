/*
 * Swing drag-and-drop support for editors that carries a single custom flavor, the editor drag
 * spot. Subclasses supply three hooks. getDragSpot builds the payload when the receiver asks for
 * data, importDragSpot consumes it on drop, and finishExport runs on the source once the transfer
 * ends. A drop is accepted only when the offered flavors include the editor flavor. Any failure
 * while reading or applying the payload is logged, shown in an error dialog and reported as a
 * failed drop.
 */
package com.zalvevio.framework;

import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.free.editors.framework.EditorArea;
import com.zalvevio.api.free.framework.datatransfer.ClcDataFlavors;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.TransferHandler;

public abstract class EditorTransferHandler extends TransferHandler {

    private static final long serialVersionUID = -7632947504938820057L;
    private Logger logger = Logger.getLogger("com.zalvevio.framework.P");

    protected static EditorArea editorArea = null;

    protected static Editor editor = null;

    protected abstract ClcDataFlavors.EditorDragSpot getDragSpot(JComponent comp);

    protected abstract void finishExport(JComponent comp, boolean moveOnly);

    protected abstract void importDragSpot(JComponent comp, ClcDataFlavors.EditorDragSpot spot);

    @Override
    protected Transferable createTransferable(final JComponent comp) {
        return new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{ClcDataFlavors.EditorFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                // Identity comparison, so only the shared flavor instance matches, whereas
                // canImport uses equals.
                return flavor == ClcDataFlavors.EditorFlavor;
            }

            @Override
            public Object getTransferData(DataFlavor flavor)
                    throws UnsupportedFlavorException {
                if (flavor != ClcDataFlavors.EditorFlavor) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return getDragSpot(comp);
            }
        };
    }

    @Override
    public int getSourceActions(JComponent c) {
        return TransferHandler.COPY_OR_MOVE;
    }

    @Override
    public boolean importData(JComponent comp, Transferable t) {
        if (!canImport(comp, t.getTransferDataFlavors())) {
            return false;
        }
        try {
            ClcDataFlavors.EditorDragSpot spot = (ClcDataFlavors.EditorDragSpot) t
                    .getTransferData(ClcDataFlavors.EditorFlavor);
            importDragSpot(comp, spot);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Couldn't import data", e);
            ClcMessages.showError((JFrame) null, "Drop Error",
                    "Couldn't import data", e, BugSubmission.CLC_URL);
            return false;
        }
        return true;
    }

    @Override
    protected void exportDone(JComponent comp, Transferable transferable,
                              int action) {
        // Any action other than MOVE passes false, including COPY and NONE for a cancelled drag.
        finishExport(comp, (action == TransferHandler.MOVE));
    }

    @Override
    public boolean canImport(JComponent comp, DataFlavor[] flavors) {
        for (int a = 0; a < flavors.length; a++) {
            if (ClcDataFlavors.EditorFlavor.equals(flavors[a])) {
                return true;
            }
        }
        return false;
    }
}

package com.zalvevio.api.clc.gui.palette;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transferable that handles dragging and dropping of Palette.
 */
class PaletteTransferable implements Transferable {

    /**
     * Palette Data flavor used for dragging and dropping of Palette.
     */
    private final DataFlavor paletteDataFlavor;

    /**
     * The Palette that are to be transferred.
     */
    private final Palette palette;

    /**
     * Create this transferable for the provided palette.
     *
     * @param palette Palette to transfer.
     */
    public PaletteTransferable(final Palette palette) {
        // Each transferable gets its own flavor instance. Support is decided by DataFlavor.equals,
        // not by identity.
        this.paletteDataFlavor = new PaletteDataFlavor();
        this.palette = palette;
    }

    /**
     * Returns the palette data flavor for this transferable.
     *
     * @return The palette data flavor for this transferable.
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {this.paletteDataFlavor};
    }

    /**
     * Returns true if the provided flavor is supported by this transferable.
     *
     * @param flavor Flavor to test.
     * @return True if the provided flavor is supported by this transferable.
     */
    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
        return this.paletteDataFlavor.equals(flavor);
    }

    /**
     * Returns the Palette to transfer, whatever the flavor.
     *
     * @param flavor Flavor of transfer.
     * @return The Palette to transfer.
     * @throws UnsupportedFlavorException Not thrown.
     * @throws IOException Not thrown.
     */
    @Override
    public Object getTransferData(final DataFlavor flavor) 
            throws UnsupportedFlavorException, IOException { 
        // Returns the live Palette object for any flavor, unsupported ones included. This method
        // never throws.
        return this.palette;        
    }
}

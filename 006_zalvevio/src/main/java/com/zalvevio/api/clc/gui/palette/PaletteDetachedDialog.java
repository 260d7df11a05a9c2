package com.zalvevio.api.clc.gui.palette;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * The dialog holding a detached palette.
 */
class PaletteDetachedDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * MaxHeightWhenDockedPanel treats being inside this dialog as detached.
     */
    public PaletteDetachedDialog(Window owner) {
        super(owner);
    }
}

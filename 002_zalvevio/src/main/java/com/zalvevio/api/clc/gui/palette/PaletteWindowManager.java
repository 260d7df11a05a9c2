package com.zalvevio.api.clc.gui.palette;

import java.awt.Window;

import javax.swing.JComponent;

/**
 * Interface for a palette window manager.
 */
public interface PaletteWindowManager {

    /**
     * Window showing the palettes of this manager.
     */
    public Window getParentWindow();

    public void registerTopLevelContainer(JComponent topLevelContainerComponent);
}

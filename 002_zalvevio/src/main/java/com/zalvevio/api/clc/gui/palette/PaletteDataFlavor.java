/*
 * Defines a data flavor for transferring Palette objects, with one shared instance.
 */
package com.zalvevio.api.clc.gui.palette;

import java.awt.datatransfer.DataFlavor;

/**
 * A data flavor for palettes.
 */
public class PaletteDataFlavor extends DataFlavor {
	public static final PaletteDataFlavor INSTANCE = new PaletteDataFlavor();
	public PaletteDataFlavor() {
		super(Palette.class, "Palette");
	}
}

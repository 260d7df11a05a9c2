/*
 * A color table per symbol: an id, a display name, a color for each symbol byte, and the symbol
 * count that bounds those bytes.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import java.awt.Color;

public interface SymbolColorProvider {

    public String getId();
    public String getName();
    public Color getColor(byte symbol);
    public byte getMaxSymbol();
}

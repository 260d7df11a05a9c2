package com.zalvevio.api.clc.gui.palette;

/**
 * Interface for a palette type.
 */
public interface PaletteType {

    /**
     * Returns true if the other type is compatible with this type.
     *
     * @param other Other type to test for compatibility.
     * @return True if the other type is compatible with this type.
     */
    public boolean isCompatibleWith(PaletteType other);
}

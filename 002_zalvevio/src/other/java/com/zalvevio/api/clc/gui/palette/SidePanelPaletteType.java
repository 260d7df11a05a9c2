package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.free.editors.framework.Editor;

/**
 * Simple implementation of a PaletteType. Only manages a single editor.
 */
public final class SidePanelPaletteType implements PaletteType {

    /**
     * Editor associated with this palette type.
     */
    private final Editor editor;
    
    /**
     * Each call makes a new instance. Compare types with isCompatibleWith, not ==.
     */
    public static SidePanelPaletteType create(final Editor e) {
        return new SidePanelPaletteType(e);
    }

    /**
     * Create a palette type of the provided editor.
     *
     * @param editor Editor to use.
     */
    private SidePanelPaletteType(final Editor editor) {
        this.editor = editor;
    }

    /**
     * Returns true if the other palette type is a side panel palette type and
     * manages the same editor.
     *
     * @param other Other palette type to test for compatibility.
     * @return True if the other palette type is a side panel palette type and
     * manages the same editor.
     */
    @Override
    public boolean isCompatibleWith(final PaletteType other) {
        // Compatibility depends on editor identity, so two separately created types wrapping the
        // same editor are compatible.
        return other instanceof SidePanelPaletteType && ((SidePanelPaletteType) other).editor == this.editor;
    }


    @Override
    public String toString() {
        // The identity hash tells apart editors whose toString output is the same.
        return String.format("SidePanelPaletteType[%s;%d]", editor.toString(), System.identityHashCode(editor));
    }
}

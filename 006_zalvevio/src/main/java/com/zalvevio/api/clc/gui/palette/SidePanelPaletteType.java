/*
 * A palette type that ties side panel palettes to one editor: two such types are compatible only
 * when they refer to the very same editor instance.
 */
package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.free.editors.framework.Editor;

public final class SidePanelPaletteType implements PaletteType {
  
  private final Editor editor; 
  
  public static SidePanelPaletteType create(Editor editor) {
    return new SidePanelPaletteType(editor);
  }
  
  private SidePanelPaletteType(Editor editor) {
    this.editor = editor;
  }
  
  public boolean isCompatibleWith(PaletteType paletteType) {
    return paletteType instanceof SidePanelPaletteType 
      && ((SidePanelPaletteType)paletteType).editor == editor;
  }

  public String toString() {
    // The identity hash tells apart editors whose toString values are equal.
    return String.format("SidePanelPaletteType[%s;%d]", editor.toString(), System.identityHashCode(editor));
  }
  
}

/*
 * Shared helpers for the palette package: drawing constants, a parent-change precondition check,
 * and a check that a drag or drop carries a palette of a compatible type. Drag and drop events are
 * wrapped in a small adapter so both event kinds share one check.
 */
package com.zalvevio.api.clc.gui.palette;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.clc.util.ColorToolsInternal;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;

public class PaletteTools {
  /**
   * Derived from the generic inactive background color with -40 passed for each of the three
   * adjustments.
   */
  public static final Color BORDER_COLOR = ColorTools.deriveColor(ColorToolsInternal.GENERIC_INACTIVE_BACKGROUND_COLOR, -40, -40, -40);
  public static final Color DROP_LOCATION_COLOR = Color.RED;
  public static final int DROP_LOCATION_MARKER_SIZE = 3;
  
  private PaletteTools() {}
  
  /**
   * Rule for re-parenting: a child must first be removed (old parent null) before it gets a new
   * parent. Clearing the parent is always allowed, and the type check applies only when a new
   * parent is given.
   */
  static void checkSetParent(Object oldParent, Object newParent, PaletteType childType, PaletteType parentType){
    if (oldParent != null && newParent != null){
      throw new IllegalArgumentException("Cannot change a childs parent without first being removing the child from their previous parent.");
    }
    if (newParent != null && !childType.isCompatibleWith(parentType)){
      throw new InvalidPaletteTypeException("Child and parent must be the same PaletteType.");
    }
  }

  /**
   * Wraps the drop event so the shared private check can read its flavor and data.
   */
  static boolean isDragAndDropSupported(final DropTargetDropEvent dtde, PaletteType type) {
    PaletteTools.IsDragAndDropSupportedHelper helper = new IsDragAndDropSupportedHelper() {
      public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        return dtde.isDataFlavorSupported(dataFlavor);
      }
      public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
        return dtde.getTransferable().getTransferData(dataFlavor);
      }
    };
    return isDragAndDropSupported(helper, type);
  }

  /**
   * Same adapter for drag-over events, whose data is read the same way.
   */
  static boolean isDragAndDropSupported(final DropTargetDragEvent dtde, PaletteType type) {
    PaletteTools.IsDragAndDropSupportedHelper helper = new IsDragAndDropSupportedHelper() {
      public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        return dtde.isDataFlavorSupported(dataFlavor);
      }
      public Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException {
        return dtde.getTransferable().getTransferData(dataFlavor);
      }
    };
    return isDragAndDropSupported(helper, type);
  }

  /**
   * Returns false for an unknown flavor, for data that is not a Palette, and for an
   * UnsupportedFlavorException. An IOException is rethrown as IllegalStateException.
   */
  private static boolean isDragAndDropSupported(PaletteTools.IsDragAndDropSupportedHelper helper, PaletteType type) {
    boolean isSupported = helper.isDataFlavorSupported(PaletteDataFlavor.INSTANCE);
    if (isSupported == false) {
      return false; // unknown flavor
    }
    try {
      
      Object transferData = helper.getTransferData(PaletteDataFlavor.INSTANCE);
      
      // only palettes of a compatible type are supported
      if (!(transferData instanceof Palette)) {
        return false;
      }
      Palette palette = (Palette) transferData;
      return palette.getType().isCompatibleWith(type);
    
    } catch (UnsupportedFlavorException e) {
      return false;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * Abstracts the two accessors that drag and drop events both offer.
   */
  private interface IsDragAndDropSupportedHelper {
    boolean isDataFlavorSupported(DataFlavor dataFlavor);
    Object getTransferData(DataFlavor dataFlavor) throws UnsupportedFlavorException, IOException ;
  }
  
}

/*
 * Supplies the non-interactive renderer context for track list export, registered under the class
 * key that the export plugin uses to look it up.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist;

import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.ChromosomeNonInteractiveCanvasRendererContext;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetListener;

public class TrackListNonInteractiveCanvasRendererContext extends ChromosomeNonInteractiveCanvasRendererContext implements TrackListCanvasRendererContext {
   public static final String PLUGIN_GROUP = "free";
   public static final String ID = "TrackListNonInteractiveCanvasRendererContext";
   private static final String NAME = "TrackListNonInteractiveCanvasRendererContext";
   private static final double VERSION = 1.0D;

   public double getVersion() {
      return 1.0D;
   }

   public String getClassKey() {
      return "TrackListNonInteractiveCanvasRendererContext";
   }

   public String getName() {
      return "TrackListNonInteractiveCanvasRendererContext";
   }

   /**
    * Returns null rather than wrapping the given listener, so this context produces no
    * vertical-pan drop listener.
    */
   public DropTargetListener decorateWithVerticalPan(DropTargetListener interactiveListener, DataFlavor flavor) {
      return null;
   }
}

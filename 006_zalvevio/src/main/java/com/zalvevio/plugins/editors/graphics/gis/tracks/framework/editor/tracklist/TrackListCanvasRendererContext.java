/*
 * Declares the renderer context contract for track list canvases, which adds vertical-pan
 * decoration of drop listeners to the chromosome renderer context.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.tracklist;

import com.zalvevio.plugins.editors.graphics.gis.tracks.framework.editor.ChromosomeCanvasRendererContext;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetListener;

public interface TrackListCanvasRendererContext extends ChromosomeCanvasRendererContext {
   DropTargetListener decorateWithVerticalPan(DropTargetListener dropTargetListener, DataFlavor dataFlavor);
}

/*
 * Callback for showing a popup over an alignment view; it receives the renderer context, the
 * alignment's multi-indexer and the mouse event.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.awt.event.MouseEvent;

public interface AlignmentPopupListener
{
    public void popup( final SequenceTypeCanvasRendererContext canvasRendererContext,
                       final MultiIndexer multiIndexer,
                       final MouseEvent mouseEvent );
}

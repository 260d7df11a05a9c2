package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;

/**
 * An alignment editor.
 * <p>
 * Extends {@link MultiSequenceEditor} with {@link AlignmentCanvasRendererContext}.
 * 
 */
public interface AlignmentEditor extends MultiSequenceEditor, AlignmentCanvasRendererContext {

}

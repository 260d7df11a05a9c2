package com.zalvevio.api.clc.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceCanvasRendererContext;

/** Contains information for the renderers.
 */
public interface AlignmentCanvasRendererContext extends MultiSequenceCanvasRendererContext {

  /** @return the model holding the alignment */
  public AlignmentEditorModel getEditorModel();
}

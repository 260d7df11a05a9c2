package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;

/**
 * An editor for sequence clusters.
 *
 */
public interface SequenceClusterEditor extends SequenceTypeEditor, SequenceClusterCanvasRendererContext {
}

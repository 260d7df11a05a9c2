/*
 * Abstracts how the consensus model gets a mouse listener for an alignment canvas, so interactive
 * and non-interactive setups can plug in different behavior.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import javax.swing.event.MouseInputListener;

public interface ConsensusInfoProviderFactory {
  public MouseInputListener createMouseInputListener(SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer);
}

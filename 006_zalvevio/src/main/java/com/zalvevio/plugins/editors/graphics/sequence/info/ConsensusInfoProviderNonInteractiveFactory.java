/*
 * Supplies no mouse listener for consensus tracks outside an interactive editor; callers of
 * createMouseInputListener receive null and must allow for it.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import javax.swing.event.MouseInputListener;

/**
 * Dummy consensus factory for non-interactive
 * context.
 */
public class ConsensusInfoProviderNonInteractiveFactory implements ConsensusInfoProviderFactory {

  @Override
  public MouseInputListener createMouseInputListener(SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer multiIndexer) {
    return null;
  }
}
